/*
 * Cancels the HUD's sleep overlay pass when the local player exists and DecoSleepEntity reports it
 * napping. With no player, or when not napping, the overlay is drawn as usual.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.common.entities.DecoSleepEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the sleep overlay's darkening while the player is napping.
 */
@Mixin(Hud.class)
public abstract class HudNapMixin {
    /**
     * require = 0 lets the mixin apply even if this injection point is not found.
     */
    @Inject(method = "extractSleepOverlay", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$noDarkeningWhileNapping(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && DecoSleepEntity.isNapping(player)) {
            ci.cancel();
        }
    }
}
