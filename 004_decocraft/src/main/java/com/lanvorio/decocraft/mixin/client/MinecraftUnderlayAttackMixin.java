/*
 * Hooks Minecraft.startAttack just before its first hit-type read. When the crosshair hit is empty
 * or an air block, UnderlayTargeting picks an underlay position from the level and player.
 * UnderlayBreaking then starts on that position, and a return value of true ends startAttack
 * before vanilla acts on the hit.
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
 * Starts breaking an underlay when an attack would otherwise hit nothing or an air block,
 * swinging the main hand and reporting the attack as handled.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftUnderlayAttackMixin {

    @Shadow @Nullable public HitResult hitResult;
    @Shadow @Nullable public LocalPlayer player;
    @Shadow @Nullable public ClientLevel level;

    // runs before vanilla first reads the hit type; a handled underlay attack returns true
    @Inject(method = "startAttack", require = 0,
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lnet/minecraft/world/phys/HitResult;getType()Lnet/minecraft/world/phys/HitResult$Type;"),
            cancellable = true)
    private void decocraft$attackUnderlay(CallbackInfoReturnable<Boolean> cir) {
        LocalPlayer p = player;
        ClientLevel lvl = level;
        // A missing level or player, or a spectator, falls through to vanilla.
        if (lvl == null || p == null || p.isSpectator()) return;
        // A null hit, a MISS or a block hit on air counts as nothing to attack; entity hits and
        // non-air blocks keep vanilla handling.
        boolean nothingToAttack = hitResult == null || hitResult.getType() == HitResult.Type.MISS
                || hitResult instanceof BlockHitResult b && lvl.getBlockState(b.getBlockPos()).isAir();
        // Picking only runs when nothing is hit, and a null pick also leaves the attack to
        // vanilla.
        BlockPos pos = nothingToAttack ? UnderlayTargeting.pick(lvl, p) : null;
        if (pos == null) return;
        UnderlayBreaking.start(pos);
        // The swing uses the held item's attack animation, like a normal attack.
        p.swing(InteractionHand.MAIN_HAND, p.getMainHandItem().getAttackAnimation(), false);
        cir.setReturnValue(true);
    }
}
