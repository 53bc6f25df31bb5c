/*
 * Adds three injections to every container screen, each gated on the runtime type of the screen,
 * so only the creative inventory, or a screen implementing CreativeGridOverlay, is affected. All
 * use require = 0, so a missing target disables only that one behaviour.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.screens.CreativeGridOverlay;
import com.lanvorio.decocraft.client.screens.CreativeSubTabs;
import com.lanvorio.decocraft.client.screens.VariantPanel;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hides slots and tooltips under the variant panel and draws the creative grid overlay. */
@Mixin(AbstractContainerScreen.class)
public abstract class VariantGridTooltipMixin {

    /**
     * While the pointer is inside the variant panel, callers asking for the hovered slot get null,
     * so slots hidden behind the panel cannot be picked.
     */
    @Inject(require = 0, method = "getHoveredSlot", at = @At("HEAD"), cancellable = true)
    private void decocraft$noSlotUnderPanel(double mouseX, double mouseY, CallbackInfoReturnable<Slot> cir) {
        if ((Object) this instanceof CreativeModeInventoryScreen && VariantPanel.inside(mouseX, mouseY)) {
            cir.setReturnValue(null);
        }
    }

    /**
     * Injected just before the carried item is drawn, so the overlay is drawn over the grid but
     * under the stack held on the cursor.
     */
    @Inject(require = 0,
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;extractCarriedItem(Lnet/minecraft/client/gui/GuiGraphicsExtractor;II)V")
    )
    private void decocraft$creativeOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if ((Object) this instanceof CreativeGridOverlay creativeOverlay) {
            creativeOverlay.decocraft$drawOverGrid(g, mouseX, mouseY);
        }
    }

    /**
     * Cancelling at the head drops every tooltip while the panel or the sub-tab list is open,
     * wherever the pointer is.
     */
    @Inject(require = 0, method = "extractTooltip", at = @At("HEAD"), cancellable = true)
    private void decocraft$panelTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY, CallbackInfo ci) {
        if ((Object) this instanceof CreativeModeInventoryScreen) {
            if (VariantPanel.open() || CreativeSubTabs.listOpen()) {
                ci.cancel();
            }
        }
    }
}
