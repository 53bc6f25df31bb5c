/*
 * Returns window widths and heights, plain and scaled, each read through the client Minecraft
 * class anew on every call, with nothing cached.
 */
package com.lanvorio.essentialpartnermod;

import net.minecraft.client.Minecraft;

public class UResolution {
    public static int getWindowWidth() {
        return Minecraft.func_71410_x().func_228018_at_().func_198105_m();
    }

    public static int getWindowHeight() {
        return Minecraft.func_71410_x().func_228018_at_().func_198083_n();
    }

    public static int getScaledWidth() {
        return Minecraft.func_71410_x().func_228018_at_().func_198107_o();
    }

    public static int getScaledHeight() {
        return Minecraft.func_71410_x().func_228018_at_().func_198087_p();
    }
}
