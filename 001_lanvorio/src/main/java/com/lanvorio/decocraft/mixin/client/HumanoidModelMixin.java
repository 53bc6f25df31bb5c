/*
 * Poses humanoid model parts for riders and posed players by hooking both ends of setupAnim. The
 * head hook shows the head again if the tail hook hid it on an earlier setup, using one flag on
 * the model instance. The tail hook reads the VehicleRiderState extension. A rig pose overrides
 * everything. Otherwise the torso lean and dance sway first move the body, head and shoulder
 * origins, and then each limb with a target is aimed from its moved origin.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.render.vehicle.RiderPose;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.vehicles.RiderRig;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pose a rider's model parts from the extracted {@link VehicleRiderState}.
 *
 * <p>The tail of {@code setupAnim} runs after the vanilla animation, so the
 * values written here replace it. The angles for aimed limbs are derived from
 * the limb's actual pivot (see {@link RiderPose#aimAngles}).
 *
 * <p>Keyed on the render state rather than the entity: only states carrying
 * rider data are posed, every other model keeps its vanilla animation.
 *
 * <p>{@code require = 0} keeps a failed injection from taking the game down.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

	/**
	 * True only between a setup that hid the head and the next setup, so the head is only ever
	 * made visible again when this mixin was the one that hid it.
	 */
	@Unique
	private boolean decocraft$headHidden;

	/**
	 * Show the head again if the previous setup hid it.
	 *
	 * <p>The model is reused between renders, so a head hidden for one rider
	 * is made visible again before the next setup.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V",
			at = @At("HEAD"), require = 0)
	private void decocraft$showHeadAgain(HumanoidRenderState state, CallbackInfo ci) {
		// Visibility set to false by other code is left alone, because the flag is only set by the
		// tail hook below.
		if (decocraft$headHidden) {
			((HumanoidModel<?>) (Object) this).head.visible = true;
			decocraft$headHidden = false;
		}
	}

	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V",
			at = @At("TAIL"), require = 0)
	private void decocraft$poseRider(HumanoidRenderState state, CallbackInfo ci) {
		// States without the extension return here, so the model keeps exactly the vanilla
		// animation.
		if (!(state instanceof VehicleRiderState rider)) {
			return;
		}

		// Hide the head when the state asks for it; shown again on the next setup.
		if (rider.decocraft$hideHead()) {
			((HumanoidModel<?>) (Object) this).head.visible = false;
			decocraft$headHidden = true;
		}

		// A resolved rig pose drives the parts outright.
		float[][] rigPose = rider.decocraft$rigPose();
		// Returning here means the limb targets, lean and sway are ignored whenever a rig pose is
		// present.
		if (rigPose != null) {
			applyRig((HumanoidModel<?>) (Object) this, rigPose, state);
			return;
		}

		// The facing-relative limb targets: left hand, right hand, left foot,
		// right foot. Null when that limb is not posed.
		float[] leftHand = rider.decocraft$limbTarget(0);
		float[] rightHand = rider.decocraft$limbTarget(1);
		float[] leftFoot = rider.decocraft$limbTarget(2);
		float[] rightFoot = rider.decocraft$limbTarget(3);
		// With no limb targets at all, the lean and sway are skipped too, even if a dance sway was
		// stored.
		if (leftHand == null && rightHand == null && leftFoot == null && rightFoot == null) {
			return;
		}

		HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;

		// Lean the torso before aiming the arms: the lean moves the shoulders,
		// and aiming reads the part origins as they now stand.
		float lean = rider.decocraft$torsoLean();
		if (lean > 0f) {
			leanTorso(self, lean);
		}

		// Likewise the sway moves the shoulders before the hands aim.
		float[] sway = rider.decocraft$danceSway();
		if (sway != null) {
			sway(self, sway);
		}

		// Each aim reads the part's current x, y and z. So the origins written by leanTorso and
		// sway above are the ones RiderPose.aimAngles works from.
		aim(self.leftArm, leftHand);
		aim(self.rightArm, rightHand);
		aim(self.leftLeg, leftFoot);
		aim(self.rightLeg, rightFoot);
	}

	/**
	 * Drive the six body parts from a resolved rider pose.
	 *
	 * <p>Each posed part gets its position and rotation assigned absolutely
	 * (x, y, z, xRot, yRot, zRot). Without a head entry the head is placed at
	 * the body's origin; with one, the head adds the camera look on top.
	 */
	@Unique
	private static void applyRig(HumanoidModel<?> self, float[][] pose,
			HumanoidRenderState state) {
		// The rows of pose map to this order: 0 head, 1 body, 2 right arm, 3 left arm, 4 right
		// leg, 5 left leg. The RiderRig.Part HEAD and BODY ordinals below index the same rows.
		ModelPart[] parts = {self.head, self.body, self.rightArm, self.leftArm,
				self.rightLeg, self.leftLeg};
		// Stops at the shorter of the two arrays. A null row leaves that part with the values
		// vanilla setupAnim gave it.
		for (int i = 0; i < parts.length && i < pose.length; i++) {
			float[] p = pose[i];
			if (p == null) {
				continue;
			}
			// Each row is read as x, y, z, xRot, yRot, zRot, so a non-null row needs at least six
			// entries.
			parts[i].x = p[0];
			parts[i].y = p[1];
			parts[i].z = p[2];
			parts[i].xRot = p[3];
			parts[i].yRot = p[4];
			parts[i].zRot = p[5];
		}
		// With a body row but no head row, the head keeps its vanilla rotation but moves to the
		// body's pivot, so it stays on the moved neck.
		if (pose[RiderRig.Part.HEAD.ordinal()] == null
				&& pose[RiderRig.Part.BODY.ordinal()] != null) {
			float[] body = pose[RiderRig.Part.BODY.ordinal()];
			self.head.x = body[0];
			self.head.y = body[1];
			self.head.z = body[2];
		}
		if (pose[RiderRig.Part.HEAD.ordinal()] != null) {
			// The look angles in the render state are degrees, converted here and added to the
			// rig's head rotation. For example, a 30° head yaw adds about 0.524 rad.
			self.head.xRot += state.xRot * Mth.DEG_TO_RAD;
			self.head.yRot += state.yRot * Mth.DEG_TO_RAD;
		}
	}

	/**
	 * Apply a dance sway (twist, roll, dip) to the torso.
	 *
	 * <p>The torso twists and rolls about the hips; the head and arms are
	 * carried along with the neck and shoulders.
	 */
	@Unique
	private static void sway(HumanoidModel<?> self, float[] sway) {
		// Twist and roll are radians, since they go through Mth.cos and Mth.sin. Dip is in model
		// units and is added straight to y.
		float twist = sway[0];
		float roll = sway[1];
		float dip = sway[2];
		float c = Mth.cos(twist);
		float s = Mth.sin(twist);
		float rc = Mth.cos(roll);
		float rs = Mth.sin(roll);
		// Where the roll about the hips moves the neck, plus the dip.
		float neckX = HIP_TO_NECK * rs;
		float neckY = HIP_TO_NECK * (1f - rc) + dip;
		self.body.yRot += twist;
		self.body.zRot += roll;
		self.body.x += neckX;
		self.body.y += neckY;
		self.head.x += neckX;
		self.head.y += neckY;
		for (ModelPart arm : new ModelPart[] {self.leftArm, self.rightArm}) {
			// Twist the arm origin about the vertical axis, then roll it
			// about the hips.
			float x = arm.x * c + arm.z * s;
			float z = -arm.x * s + arm.z * c;
			float up = arm.y - HIP_TO_NECK;
			// This is a rotation in the x–y plane about the y = HIP_TO_NECK point. With roll 0,
			// arm.x stays at the twisted x and arm.y only gains the dip.
			arm.x = x * rc - up * rs;
			arm.y = HIP_TO_NECK + x * rs + up * rc + dip;
			arm.z = z;
			arm.yRot += twist;
		}
	}

	// Distance from the hip joint to the neck, in model units.
	@Unique
	private static final float HIP_TO_NECK = 12f;

	/**
	 * Lean the body forward by {@code lean} radians, pivoting on the hips.
	 *
	 * <p>The body and head move to the leaned neck, and the arms follow the
	 * shoulders on the leaned torso.
	 */
	@Unique
	private static void leanTorso(HumanoidModel<?> self, float lean) {
		// Unlike sway, these assignments are absolute and replace the vanilla positions. Example:
		// lean 0.5 gives cos ≈ 0.878 and sin ≈ 0.479, so neckY ≈ 1.47 and neckZ ≈ −5.75.
		float cos = Mth.cos(lean);
		float sin = Mth.sin(lean);
		float neckY = HIP_TO_NECK - HIP_TO_NECK * cos;
		float neckZ = -HIP_TO_NECK * sin;
		self.body.xRot = lean;
		self.body.y = neckY;
		self.body.z = neckZ;
		self.head.y = neckY;
		self.head.z = neckZ;
		// The shoulders sit 2 units down the leaned torso from the neck. With lean 0.5 the arms
		// land at y ≈ 3.23 and z ≈ −4.79, and their x is untouched.
		self.leftArm.y = neckY + 2f * cos;
		self.leftArm.z = neckZ + 2f * sin;
		self.rightArm.y = self.leftArm.y;
		self.rightArm.z = self.leftArm.z;
	}

	/**
	 * Aim {@code part} at the facing-relative {@code target}.
	 *
	 * <p>A null target, or one no angles can be solved for, leaves the part
	 * as it is.
	 */
	@Unique
	private static void aim(ModelPart part, float[] target) {
		if (target == null) {
			return;
		}
		// The result is read as xRot, yRot, zRot in that order. The target is in facing-relative
		// model units.
		float[] r = RiderPose.aimAngles(part.x, part.y, part.z, target);
		if (r == null) {
			return;
		}
		part.xRot = r[0];
		part.yRot = r[1];
		part.zRot = r[2];
	}
}
