/*
 * Adds rider fields to every living render state and exposes them through the VehicleRiderState
 * getters and setters. The renderer mixin resets and refills them at the end of each extraction,
 * and HumanoidModelMixin reads them in setupAnim. Setters store the arrays they are given by
 * reference, without copying.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Implement the {@link VehicleRiderState} extension on the living render
 * state, backed by plain unique fields.
 */
@Mixin(LivingEntityRenderState.class)
public abstract class LivingEntityRenderStateMixin implements VehicleRiderState {
	@Unique private float decocraft$vehicleLean;

	@Unique private float decocraft$vehicleYaw;

	@Unique private float decocraft$vehiclePitch;

	/**
	 * Slots are 0 left hand, 1 right hand, 2 left foot, 3 right foot. The array is final and only
	 * its slots change, so an index outside 0–3 throws ArrayIndexOutOfBoundsException.
	 */
	@Unique private final float[][] decocraft$limbTargets = new float[4][];

	/**
	 * In radians. The model setup applies it only when it is above zero.
	 */
	@Unique private float decocraft$torsoLean;

	/**
	 * One row per body part. When non-null, setupAnim drives the parts from it and ignores the
	 * limb targets.
	 */
	@Unique private float[][] decocraft$rigPose;

	@Unique private boolean decocraft$hideHead;

	/**
	 * Starts at −1, the same value the renderer mixin resets it to, so a state that has never been
	 * extracted reads as not snipping.
	 */
	@Unique private float decocraft$snip = -1f;

	@Unique private float[] decocraft$danceSway;

	@Override
	public void decocraft$setDanceSway(float[] sway) {
		decocraft$danceSway = sway;
	}

	@Override
	public float[] decocraft$danceSway() {
		return decocraft$danceSway;
	}

	@Override
	public void decocraft$setSnip(float open) {
		decocraft$snip = open;
	}

	@Override
	public float decocraft$snip() {
		return decocraft$snip;
	}

	@Override
	public void decocraft$setVehicleTilt(float lean, float pitch, float yaw) {
		decocraft$vehicleLean = lean;
		decocraft$vehiclePitch = pitch;
		decocraft$vehicleYaw = yaw;
	}

	@Override
	public float decocraft$vehiclePitch() {
		return decocraft$vehiclePitch;
	}

	@Override
	public float decocraft$vehicleLean() {
		return decocraft$vehicleLean;
	}

	@Override
	public float decocraft$vehicleYaw() {
		return decocraft$vehicleYaw;
	}

	@Override
	public void decocraft$setLimbTarget(int limb, float[] modelUnits) {
		// No bounds or null check is made here; null clears the slot.
		decocraft$limbTargets[limb] = modelUnits;
	}

	@Override
	public float[] decocraft$limbTarget(int limb) {
		return decocraft$limbTargets[limb];
	}

	@Override
	public void decocraft$setTorsoLean(float radians) {
		decocraft$torsoLean = radians;
	}

	@Override
	public float decocraft$torsoLean() {
		return decocraft$torsoLean;
	}

	@Override
	public void decocraft$setRigPose(float[][] pose) {
		decocraft$rigPose = pose;
	}

	@Override
	public float[][] decocraft$rigPose() {
		return decocraft$rigPose;
	}

	@Override
	public void decocraft$setHideHead(boolean hide) {
		decocraft$hideHead = hide;
	}

	@Override
	public boolean decocraft$hideHead() {
		return decocraft$hideHead;
	}
}
