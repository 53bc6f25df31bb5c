/*
 * Cancels tooltip extraction for creative slots at its head while the creative inventory is the
 * current screen and the variant panel or the sub-tab list is open.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.screens.CreativeSubTabs;
import com.lanvorio.decocraft.client.screens.VariantPanel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.inventory.SlotWidget;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the creative slot tooltip while the variant panel or the sub-tab list is open.
 */
@Mixin(SlotWidget.class)
public abstract class SlotWidgetTooltipMixin {

    /**
     * With require = 0, a missing target leaves tooltips working as usual instead of failing the
     * load.
     */
    @Inject(method = "extractTooltipForNextRenderPass", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$panelTooltip(GuiGraphicsExtractor g, CallbackInfo ci) {
        // On any other screen, or with both overlays closed, the tooltip always proceeds.
        if (Minecraft.getInstance().gui.screen() instanceof CreativeModeInventoryScreen
                && (VariantPanel.open() || CreativeSubTabs.listOpen())) {
            ci.cancel();
        }
    }
}
