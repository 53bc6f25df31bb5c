/*
 * Client setup that registers the three menu screens and walks the mod's deco blocks to find those
 * that carry a model. A static flag guards setup, so its steps run at most once even if it is
 * called again. registerMenuScreens is separate and needs the mod event bus passed in.
 * registerBBModels looks at every block in ModuleBlocks.DECOBLOCKS and passes the material name,
 * model and meta of each matching kind to registerBBModelForBlock.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.screens.DecoStorageScreen;
import com.lanvorio.decocraft.client.screens.DecobenchScreen;
import com.lanvorio.decocraft.client.screens.DecomposerScreen;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.registries.DeferredClientRegister;

public class ClientHandler {

    /**
     * Set only after all three setup steps have returned. An exception thrown by one of them
     * leaves it false, so a later call to setup runs the steps again.
     */
    private static boolean initialized = false;

    public static void setup() {
        if (!initialized) {
            registerScreens();
            registerBBModels();
            registerPlacementPreview();
            initialized = true;
        }
    }

    /**
     * Each menu type maps to the constructor of its screen. The register is handed to the game
     * only when register(modBus) runs at the end.
     */
    public static void registerMenuScreens(IEventBus modBus) {
        var screens = new DeferredClientRegister.MenuScreen("decocraft");
        screens.registerScreen(ModuleScreenHandlers.DECO_STORAGE, DecoStorageScreen::new);
        screens.registerScreen(ModuleScreenHandlers.DECOBENCH, DecobenchScreen::new);
        // The typed local fixes the menu and screen type arguments of DecomposerScreen::new, so
        // the supplier on the next line can return it as a ScreenConstructor.
        MenuScreens.ScreenConstructor<AbstractContainerMenu, DecomposerScreen> decomposer = DecomposerScreen::new;
        screens.register(ModuleScreenHandlers.DECOMPOSER, () -> decomposer);
        screens.register(modBus);
    }

    private static void registerPlacementPreview() {
    }

    private static void registerScreens() {
    }

    private static void registerBBModels() {
        for (Map.Entry<String, Block> entry : ModuleBlocks.DECOBLOCKS.entrySet()) {
            String materialName = entry.getKey();
            Block block = entry.getValue();
            // Only DecocraftBlock, DecoAnimatedBlock and DecoBedBlock are checked, in that order.
            // Any other block, or one whose model is null, is skipped.
            if (block instanceof DecocraftBlock decoBlock) {
                if (decoBlock.model != null)
                    registerBBModelForBlock(materialName, decoBlock.model, decoBlock.meta);
            } else if (block instanceof DecoAnimatedBlock animatedBlock) {
                if (animatedBlock.model != null)
                    registerBBModelForBlock(materialName, animatedBlock.model, animatedBlock.meta);
            } else if (block instanceof DecoBedBlock bedBlock) {
                if (bedBlock.model != null)
                    registerBBModelForBlock(materialName, bedBlock.model, bedBlock.meta);
            }
        }
    }

    private static void registerBBModelForBlock(String materialName, BBModel model,
                                                JsonContainer.Entry meta) {
        // Any exception is logged with the material name and its message, then swallowed, so the
        // loop in registerBBModels carries on with the next block.
        try {
            float scale = meta.scale != 0 ? meta.scale : 1.0f;
        } catch (Exception e) {
            Decocraft.LOGGER.error("Error registering BBModel for {}: {}",
                    materialName, e.getMessage());
        }
    }
}
