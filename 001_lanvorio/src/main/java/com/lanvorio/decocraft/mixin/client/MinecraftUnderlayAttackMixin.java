/*
 * Redirects an attack-key press that finds nothing solid onto an underlay piece. It runs inside
 * Minecraft.startAttack just before the first HitResult.getType() call and reads the shadowed
 * hitResult, player and level. Only when the crosshair finds nothing solid does it ask
 * UnderlayTargeting.pick for a position, hand that to UnderlayBreaking.start and end vanilla's
 * attack early through the callback's return value.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.UnderlayBreaking;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the attack key target underlay pieces. When the crosshair isn't on a real target (a miss,
 * or a block position that is air), the underlay piece under the crosshair is picked instead,
 * {@link UnderlayBreaking} is started on it, the main hand swings and {@code startAttack}
 * returns {@code true}.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftUnderlayAttackMixin {

    @Shadow @Nullable public HitResult hitResult;
    @Shadow @Nullable public LocalPlayer player;
    @Shadow @Nullable public ClientLevel level;

    /**
     * require = 0 lets the game load even when the getType() call is not found; the hook then
     * never runs.
     */
    @Inject(
            method = "startAttack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/HitResult;getType()Lnet/minecraft/world/phys/HitResult$Type;", ordinal = 0),
            cancellable = true,
            require = 0)
    private void decocraft$attackUnderlay(CallbackInfoReturnable<Boolean> cir) {
        // The field is copied into a local so that the null check below and the later calls use
        // the same reference.
        LocalPlayer player = this.player;
        // With no level or player there is nothing to pick, and spectators are left to vanilla.
        if (this.level == null || player == null || player.isSpectator()) return;

        // Only act when the crosshair isn't already on a real block/entity — otherwise vanilla
        // handles it.
        boolean nothingToAttack = hitResult == null
                || hitResult.getType() == HitResult.Type.MISS
                || (hitResult instanceof BlockHitResult bhr && level.getBlockState(bhr.getBlockPos()).isAir());
        // pick is consulted only when nothingToAttack holds. For example, a BlockHitResult on an
        // air position counts as empty, so pick runs, while a hit on stone leaves pos null and
        // vanilla goes on.
        BlockPos pos = nothingToAttack ? UnderlayTargeting.pick(level, player) : null;
        if (pos == null) return;

        UnderlayBreaking.start(pos); // start breaking the picked piece
        player.swing(InteractionHand.MAIN_HAND);
        // Setting the return value cancels the rest of startAttack and reports that an attack took
        // place.
        cir.setReturnValue(true);
    }
}
