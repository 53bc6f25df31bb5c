/*
 * Performs one-time client setup: it binds the three container menu types to their screen
 * constructors and walks the block map for model metadata. The static initialized flag makes later
 * calls do nothing. The flag is set only after every step returns, so if a step throws it stays
 * false and the next call runs all steps again.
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.block.Block;

@Environment(EnvType.CLIENT)
public class ClientHandler {
    /**
     * Shared by all calls to setup; it is false until one full pass of setup has completed.
     */
    private static boolean initialized = false;

    /**
     * Main client setup: registers screens, renderers and models once.
     */
    public static void setup() {
        if (!initialized) {
            registerScreens();
            registerRenderers();
            registerBBModels();

            initialized = true;
        }
    }

    private static void registerRenderers() {
    }

    /**
     * Register menu screen constructors.
     */
    @SuppressWarnings("unchecked")
    private static <M extends net.minecraft.world.inventory.AbstractContainerMenu, U extends net.minecraft.client.gui.screens.Screen & net.minecraft.client.gui.screens.inventory.MenuAccess<M>> void menuScreen(
            net.minecraft.world.inventory.MenuType<? extends M> type,
            net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor<M, U> constructor) {
        // Registers under the menu type's id in BuiltInRegistries.MENU, so the type must already
        // be registered there. The constructor is wrapped in a lambda cast to ScreenConstructor<M,
        // U>, letting a constructor for a supertype menu serve a subtype; that cast is the
        // unchecked step.
        net.minecraft.core.Registry.register(net.minecraft.client.core.registries.BuiltInClientRegistries.MENU_SCREEN, net.minecraft.core.registries.BuiltInRegistries.MENU.getKey(type), (net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor<M, U>) (menu, playerInventory, title) -> constructor.create(menu, playerInventory, title));
    }

    private static void registerScreens() {
        menuScreen(ModuleScreenHandlers.DECO_STORAGE, DecoStorageScreen::new);
        menuScreen(ModuleScreenHandlers.DECOBENCH, DecobenchScreen::new);
        menuScreen(ModuleScreenHandlers.DECOMPOSER, DecomposerScreen::new);
    }

    /**
     * Passes the model of every Decocraft block to {@link #registerBBModelForBlock}.
     */
    private static void registerBBModels() {
        // Unlike the ClientEvents version, DecoAnimatedBlock is handled too. The checks run in
        // order, so a block matching DecocraftBlock never reaches the animated or bed branch.
        for (Map.Entry<String, Block> entry : ModuleBlocks.DECOBLOCKS.entrySet()) {
            String materialName = entry.getKey();
            Block block = entry.getValue();

            if (block instanceof DecocraftBlock decoBlock) {
                if (decoBlock.model != null) {
                    registerBBModelForBlock(materialName, decoBlock.model, decoBlock.meta);
                }
            } else if (block instanceof DecoAnimatedBlock animatedBlock) {
                if (animatedBlock.model != null) {
                    registerBBModelForBlock(materialName, animatedBlock.model, animatedBlock.meta);
                }
            } else if (block instanceof DecoBedBlock bedBlock) {
                if (bedBlock.model != null) {
                    registerBBModelForBlock(materialName, bedBlock.model, bedBlock.meta);
                }
            }
        }
    }

    /**
     * Only reads the block's model scale; no model is registered here.
     */
    private static void registerBBModelForBlock(String materialName, BBModel model, JsonContainer.Entry meta) {
        // Any exception, such as the NullPointerException a null meta would raise, is logged with
        // the material name instead of stopping the loop over the remaining blocks.
        try {
            // A metadata scale of 0 is replaced by 1.0, so 0 becomes 1.0 while 2.0 stays 2.0.
            float scale = meta.scale != 0 ? meta.scale : 1.0f;
        } catch (Exception e) {
            // Only the exception message is logged, not its stack trace.
            Decocraft.LOGGER.error("Error registering BBModel for {}: {}", materialName, e.getMessage());
        }
    }
}
