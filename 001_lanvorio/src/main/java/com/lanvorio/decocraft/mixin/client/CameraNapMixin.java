/*
 * Two camera changes are made for sleeping players. While the local player naps, the wrapped
 * setRotation call after the bed-orientation lookup is skipped, so the look angles the player
 * already has are kept. While the camera entity is a sleeping player with a positive sleep lean,
 * the eye is raised and pulled toward the foot of the bed along the bed's direction.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lanvorio.decocraft.client.music.SeatPose;
import com.lanvorio.decocraft.common.entities.DecoSleepEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two napping camera deviations:
 * 1. While the local player is napping, the bed-orientation setRotation call is skipped so the player
 *    can look around freely.
 * 2. While a player is sleeping with a sleep lean, the eye is raised and moved towards the feet along
 *    the bed axis to follow the leaned pose.
 */
@Mixin(Camera.class)
public abstract class CameraNapMixin {

    /** distance from the hips to the eyes, in blocks */
    private static final double HIPS_TO_EYES = 7.0 / 8.0;

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    /** the first setRotation after the bed orientation lookup in alignWithEntity */
    @WrapOperation(method = "alignWithEntity", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setRotation(FF)V", ordinal = 0),
            slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getBedOrientation()Lnet/minecraft/core/Direction;")))
    private void decocraft$freeLookWhileNapping(Camera camera, float yRot, float xRot, Operation<Void> original) {
        // The nap test uses the local player, not the camera's entity; everyone else gets the
        // vanilla bed-facing rotation.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && DecoSleepEntity.isNapping(player)) {
            return;
        }
        original.call(camera, yRot, xRot);
    }

    @Inject(method = "alignWithEntity", at = @At("TAIL"), require = 0)
    private void decocraft$eyesWithSleepPose(float partialTicks, CallbackInfo ci) {
        Camera camera = (Camera) (Object) this;
        // Only a first-person camera on a sleeping player is moved.
        if (camera.isDetached() || !(camera.entity() instanceof Player sleeper) || !sleeper.isSleeping()) {
            return;
        }
        float lean = SeatPose.sleepLean(sleeper, partialTicks);
        // A lean of zero or less leaves the vanilla sleeping eye position untouched.
        if (lean <= 0f) {
            return;
        }
        double rad = Math.toRadians(lean);
        // The raise is 0.15 plus the eye distance times the sine of the lean. Example: 30 degrees
        // gives 0.15 + 0.875 * 0.5 = 0.5875 blocks, and 90 degrees gives 1.025.
        Vec3 eyes = sleeper.getEyePosition(partialTicks).add(0, 0.15 + HIPS_TO_EYES * Math.sin(rad), 0);
        Direction head = sleeper.getBedOrientation();
        if (head != null) {
            // leaning up pulls the eyes back from the head end of the bed towards the feet
            double toFeet = HIPS_TO_EYES * (1 - Math.cos(rad));
            // The bed direction points at the head end, so subtracting its step moves the eyes
            // toward the feet. Example: 30 degrees gives 0.875 * (1 - 0.866), about 0.117 blocks.
            eyes = eyes.subtract(head.getStepX() * toFeet, 0, head.getStepZ() * toFeet);
        }
        // This replaces the position vanilla set, not an offset added to it.
        this.setPosition(eyes);
    }
}
