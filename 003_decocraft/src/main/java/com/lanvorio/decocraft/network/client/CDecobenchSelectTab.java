/*
 * Client-to-server packet that selects a decobench tab by name together with a scroll offset. Both
 * are applied through selectTab on the server thread when the sender's open screen is a
 * DecobenchScreenHandler.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1703;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record CDecobenchSelectTab(String tabName, float scrollOffset) implements class_8710 {
    public static final class_8710.class_9154<CDecobenchSelectTab> ID = new class_8710.class_9154<>(
            class_2960.method_60655("decocraft", "decobench_select_tab")
    );

    public static final class_9139<class_2540, CDecobenchSelectTab> CODEC = class_9139.method_56438(
            (payload, buf) -> CDecobenchSelectTab.write(payload, buf),
            buf -> CDecobenchSelectTab.read(buf)
    );

    /**
     * On the wire the tab name string comes first, then the float, and read takes them in that
     * same order. Swapping either side would misread the packet.
     */
    public static void write(CDecobenchSelectTab payload, class_2540 buf) {
        buf.method_10814(payload.tabName);
        buf.method_52941(payload.scrollOffset);
    }

    public static CDecobenchSelectTab read(class_2540 buf) {
        String tabName = buf.method_19772();
        float scrollOffset = buf.readFloat();
        return new CDecobenchSelectTab(tabName, scrollOffset);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static void handle(CDecobenchSelectTab payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();

        context.server().execute(() -> {
            if (player == null) {
                return;
            }

            class_1703 screen = player.field_7512;
            if (!(screen instanceof DecobenchScreenHandler decobench)) {
                return;
            }

            // Both values reach selectTab in one call, so the tab change and its offset arrive at
            // the handler together.
            decobench.selectTab(payload.tabName, payload.scrollOffset);
        });
    }
}
