/*
 * Sends a use-key press to a usable underlay piece in place of vanilla's item use. The hook fires
 * inside startUseItem before the first HitResult.getType() call. It returns early for spectators,
 * or when the main hand holds a placeable block or the model tool. Otherwise it picks a position
 * with UnderlayTargeting, looks up that position's UnderlayData in the level's UnderlayManager and
 * checks it with UnderlayUse. Only a usable piece leads to UnderlayClicks.requestUse and the
 * cancel; every other outcome returns without touching vanilla state.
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
 * Lets the use key act on a usable underlay piece. Unless a {@link BlockItem} or
 * {@link ModelSwitchTool} is held in the main hand, the underlay piece under the crosshair is
 * picked; if {@link UnderlayUse} reports it usable, a use is requested through
 * {@link UnderlayClicks}, the main hand swings, the right-click delay is set to 4 and vanilla's
 * {@code startUseItem} is cancelled.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftUnderlayUseMixin {

    @Shadow @Nullable public LocalPlayer player;
    @Shadow @Nullable public ClientLevel level;
    @Shadow private int rightClickDelay;

    /**
     * The hook is cancellable so that it can stop startUseItem, and require = 0 keeps the game
     * loading when the target call is absent.
     */
    @Inject(
            method = "startUseItem",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/HitResult;getType()Lnet/minecraft/world/phys/HitResult$Type;", ordinal = 0),
            cancellable = true,
            require = 0)
    private void decocraft$useUnderlay(CallbackInfo ci) {
        LocalPlayer player = this.player;
        if (this.level == null || player == null || player.isSpectator()) return;

        // Never hijack a held block item or model tool.
        ItemStack held = player.getMainHandItem();
        // Block items keep placing and the model tool keeps its own use, even when an underlay
        // piece is under the crosshair.
        if (held.getItem() instanceof BlockItem || held.getItem() instanceof ModelSwitchTool) return;

        // Unlike the attack hook, this one never checks vanilla's hit result before picking, so
        // the picked piece decides the outcome on its own.
        BlockPos pos = UnderlayTargeting.pick(level, player);
        if (pos == null) return;

        // Only usable pieces are handled here; everything else falls through to vanilla.
        UnderlayData u = UnderlayManager.get(level).getUnderlay(pos);
        // entryOf turns the stored data into the entry that usable inspects; a piece that is not
        // usable returns here, leaving rightClickDelay and the swing untouched.
        if (!UnderlayUse.usable(UnderlayUse.entryOf(u))) return;

        // No position is passed along with the request.
        UnderlayClicks.requestUse();
        player.swing(InteractionHand.MAIN_HAND);
        rightClickDelay = 4; // small throttle between repeated underlay clicks
        ci.cancel();         // skip vanilla's use handling
    }
}
