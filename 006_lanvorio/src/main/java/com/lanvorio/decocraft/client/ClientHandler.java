/*
 * Binds client-side visuals to common registry entries: the seat entity type gets
 * DecoSeatRenderer, and each of the two container types gets a screen factory. It calls get() on
 * registry objects, so it must run after registration has filled them, as it does when called from
 * client setup.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.client.render.DecoSeatRenderer;
import com.lanvorio.decocraft.client.screens.DecobenchScreen;
import com.lanvorio.decocraft.client.screens.DecomposerScreen;
import com.lanvorio.decocraft.common.ModuleContainers;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.containers.DecobenchContainer;
import com.lanvorio.decocraft.common.containers.DecomposerContainer;

import net.minecraft.client.gui.ScreenManager;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

public class ClientHandler {
    public static void setup() {
        RenderingRegistry.registerEntityRenderingHandler(ModuleEntities.SEAT.get(),
                DecoSeatRenderer::new);

        // The lambda casts the generic container to DecobenchContainer, so any container opened
        // under the DECOBENCH type that is of another class would fail here with a
        // ClassCastException.
        ScreenManager.func_216911_a(ModuleContainers.DECOBENCH.get(),
                (container, playerInventory, title) -> new DecobenchScreen((DecobenchContainer) container, playerInventory, title));

        ScreenManager.func_216911_a(ModuleContainers.DECOMPOSER.get(),
                (container, playerInventory, title) -> new DecomposerScreen((DecomposerContainer) container, playerInventory, title));
    }

}
