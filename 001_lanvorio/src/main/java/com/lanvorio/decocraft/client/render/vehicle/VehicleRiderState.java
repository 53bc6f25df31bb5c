/*
 * The rider fields every living render state carries, implemented by LivingEntityRenderStateMixin.
 * The renderer mixin resets and fills them at extraction; HumanoidModelMixin and the layers read
 * them when the model is set up. Arrays are stored by reference.
 */
package com.lanvorio.decocraft.client.render.vehicle;

/**
 * Per-frame rider pose of a living render state: vehicle tilt, limb targets, torso lean, a rig
 * pose overriding the parts, head hiding, shears snip and dance sway.
 */
public interface VehicleRiderState {

	/** Lean and pitch of the ridden vehicle, and its yaw, in degrees; all zero off a vehicle. */
	void decocraft$setVehicleTilt(float lean, float pitch, float yaw);

	float decocraft$vehicleLean();

	float decocraft$vehiclePitch();

	float decocraft$vehicleYaw();

	/** Limb 0 left hand, 1 right hand, 2 left foot, 3 right foot; model units, null for none. */
	void decocraft$setLimbTarget(int limb, float[] modelUnits);

	float[] decocraft$limbTarget(int limb);

	/** Forward lean of the torso in radians. */
	void decocraft$setTorsoLean(float radians);

	float decocraft$torsoLean();

	/** Rows {x, y, z, xRot, yRot, zRot}: head, body, right arm, left arm, right leg, left leg. */
	void decocraft$setRigPose(float[][] pose);

	float[][] decocraft$rigPose();

	void decocraft$setHideHead(boolean hide);

	boolean decocraft$hideHead();

	/** How far open the shears are; negative when not snipping. */
	void decocraft$setSnip(float open);

	float decocraft$snip();

	/** Twist, roll (radians) and dip (model units) of a dancing torso, or null. */
	void decocraft$setDanceSway(float[] sway);

	float[] decocraft$danceSway();
}
