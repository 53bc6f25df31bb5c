/*
 * Hooks Minecraft.startUseItem just before its first hit-type read. For a non-spectator whose main
 * hand holds neither a BlockItem nor a ModelSwitchTool, it picks an underlay position and looks up
 * its UnderlayData through UnderlayManager. If UnderlayUse judges the entry usable, it requests a
 * use from UnderlayClicks, swings the hand and sets the click delay. It then cancels before
 * vanilla use handling.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.UnderlayClicks;
import com.lanvorio.decocraft.common.items.ModelSwitchTool;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;
import com.lanvorio.decocraft.common.underlay.UnderlayUse;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Uses the targeted underlay on right click when the main hand holds neither a block item
 * nor a model switch tool and the underlay is usable; vanilla's use handling is skipped then.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftUnderlayUseMixin {

    @Shadow @Nullable public LocalPlayer player;
    @Shadow @Nullable public ClientLevel level;
    @Shadow private int rightClickDelay;

    // runs before vanilla first reads the hit type
    @Inject(method = "startUseItem", require = 0,
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lnet/minecraft/world/phys/HitResult;getType()Lnet/minecraft/world/phys/HitResult$Type;"),
            cancellable = true)
    private void decocraft$useUnderlay(CallbackInfo ci) {
        LocalPlayer p = player;
        ClientLevel lvl = level;
        // A missing level or player, or a spectator, leaves the click to vanilla.
        if (lvl == null || p == null || p.isSpectator()) return;
        ItemStack held = p.getMainHandItem();
        // block items and model tools keep their own use
        if (held.getItem() instanceof BlockItem
                || held.getItem() instanceof ModelSwitchTool) return;
        // No hit-type check comes before the pick here, so it runs whatever the crosshair
        // currently hits.
        BlockPos pos = UnderlayTargeting.pick(lvl, p);
        if (pos == null) return;
        UnderlayData data = UnderlayManager.get(lvl).getUnderlay(pos);
        // An entry that is not usable returns early, so vanilla handles the click as if the hook
        // were absent.
        if (!UnderlayUse.usable(UnderlayUse.entryOf(data))) return;
        UnderlayClicks.requestUse();
        // The swing uses the held item's interact animation rather than its attack animation.
        p.swing(InteractionHand.MAIN_HAND, p.getMainHandItem().getInteractAnimation(), false);
        rightClickDelay = 4; // throttle repeated use
        // Cancelling returns from startUseItem, so vanilla's item and block use do not also run
        // for this click.
        ci.cancel();
    }
}
