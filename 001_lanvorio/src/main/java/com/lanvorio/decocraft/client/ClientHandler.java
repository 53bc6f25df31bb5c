/*
 * Client setup steps that NeoForgeClientSetup hooks onto the mod bus: the menu screens of the three
 * container menus, registered when NeoForge asks for them, and the work queued on client setup.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.client.screens.DecoStorageScreen;
import com.lanvorio.decocraft.client.screens.DecobenchScreen;
import com.lanvorio.decocraft.client.screens.DecomposerScreen;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;

import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public class ClientHandler {

    /**
     * Queued on FMLClientSetupEvent. The menu screens are bound by {@link #onRegisterMenuScreens}
     * and the renderers by ClientEvents, so nothing is left to do here.
     */
    public static void setup() {
    }

    /** Binds each container menu type to the constructor of its screen. */
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        event.register(ModuleScreenHandlers.DECO_STORAGE.get(), DecoStorageScreen::new);
        event.register(ModuleScreenHandlers.DECOBENCH.get(), DecobenchScreen::new);
        event.register(ModuleScreenHandlers.DECOMPOSER.get(), DecomposerScreen::new);
    }
}
