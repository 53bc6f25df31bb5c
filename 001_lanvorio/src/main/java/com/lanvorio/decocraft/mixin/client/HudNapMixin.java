/*
 * Cancels the sleep overlay at its head when DecoSleepEntity.isNapping reports the local player
 * napping, so the overlay is not drawn at all.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.common.entities.DecoSleepEntity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the vanilla sleep overlay while the local player is napping.
 */
@Mixin(Gui.class)
public abstract class HudNapMixin {
    @Inject(method = "extractSleepOverlay", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$noDarkeningWhileNapping(GuiGraphicsExtractor g, DeltaTracker renderTime, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, such as before a world is joined, vanilla draws the overlay as
        // usual.
        if (player != null && DecoSleepEntity.isNapping(player)) {
            ci.cancel();
        }
    }
}
