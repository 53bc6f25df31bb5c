/*
 * Fills the VehicleRiderState fields each frame and applies vehicle tilt in setupRotations.
 * Extraction first clears every rider field, because render state objects are reused. It then
 * takes one of two paths. Off a mod vehicle, activity poses are tried in a fixed priority. On one,
 * the tilt is recorded and the seat decides between a profile rig pose, a vehicle-kind pose, or
 * per-limb targets with a torso lean.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.music.DancePose;
import com.lanvorio.decocraft.client.music.HeldPose;
import com.lanvorio.decocraft.client.music.InstrumentPose;
import com.lanvorio.decocraft.client.music.PlayerAnimPose;
import com.lanvorio.decocraft.client.music.SeatPose;
import com.lanvorio.decocraft.client.music.TypingPose;
import com.lanvorio.decocraft.client.render.ShearsPose;
import com.lanvorio.decocraft.client.render.vehicle.RiderPose;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.RiderRig;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Supply the vehicle rider state for every living entity.
 *
 * <p>At the end of {@code extractRenderState} the rider data is reset and then
 * filled in: the vehicle tilt and seat pose for riders of mod vehicles, the
 * dance, instrument, typing, seat, animation and shears poses otherwise.
 * {@code setupRotations} applies the vehicle's tilt to the pose.
 *
 * <p>{@code require = 0} on every injector keeps a failed injection from
 * taking the game down.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;"
			+ "Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("TAIL"), require = 0)
	private void decocraft$extractVehicleRider(LivingEntity entity,
			LivingEntityRenderState state, float partialTicks, CallbackInfo ci) {
		// States without the extension get no rider data and no tilt.
		if (!(state instanceof VehicleRiderState rider)) {
			return;
		}
		rider.decocraft$setTorsoLean(0f);
		rider.decocraft$setRigPose(null);
		rider.decocraft$setHideHead(false);
		rider.decocraft$setSnip(-1f);
		rider.decocraft$setDanceSway(null);
		for (int i = 0; i < 4; i++) {
			rider.decocraft$setLimbTarget(i, null);
		}
		// This covers both riding some other vehicle and riding nothing.
		if (!(entity.getVehicle() instanceof DecoVehicleEntity vehicle)) {
			// Zero tilt is stored so the setupRotations hook never reads a tilt left from an
			// earlier frame.
			rider.decocraft$setVehicleTilt(0f, 0f, 0f);
			// The first pose that applies wins; the player animation pose is
			// tried only when none of the others did.
			if (!DancePose.apply(entity, state, rider, partialTicks)
					&& !HeldPose.apply(entity, state, rider, partialTicks)
					&& !InstrumentPose.apply(entity, state, rider, partialTicks)
					&& !TypingPose.apply(entity, state, rider, partialTicks)
					&& !SeatPose.apply(entity, state, rider, partialTicks)) {
				// The && chain stops at the first apply that returns true, so later poses are not
				// tried. For example, a dancing entity never reaches HeldPose.
				PlayerAnimPose.apply(entity, state, rider, partialTicks);
			}
			// The shears pose only applies when no rig pose was set.
			if (rider.decocraft$rigPose() == null) {
				ShearsPose.apply(entity, state, rider, partialTicks);
			}
			return;
		}
		// Tilt is a property of the vehicle, not the seat. Unmounting clears it.
		rider.decocraft$setVehicleTilt(
				vehicle.state.lean(partialTicks),
				vehicle.getXRot(partialTicks),
				vehicle.getYRot(partialTicks));

		int seat = vehicle.seatOf(entity);
		VehicleProfile prof = vehicle.profile();
		RiderRig rig = prof != null ? prof.rigFor(seat) : null;
		// Both are required because prof.seats.get(seat) below would throw for a seat index past
		// the list.
		boolean rigged = rig != null && seat < prof.seats.size();

		// Only rigged seats and the first seat are posed.
		if (!rigged && seat != 0) {
			return;
		}

		// Face forward, looking ahead across the hood. Normalised, so a camera
		// turn can never wrap across the seam and spin the model.
		state.bodyRot = vehicle.getYRot(partialTicks);
		// Example: vehicle yaw 350 and head yaw 10 gives −340, which wraps to 20, a 20° head turn
		// instead of a near-full spin.
		state.yRot = Mth.wrapDegrees(
				Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot) - state.bodyRot);
		// Player avatars are drawn at a smaller scale.
		float playerScale = state instanceof AvatarRenderState ? 0.9375F : 1f;

		// Returning here means no limb targets or torso lean are set for rigged seats.
		if (rigged) {
			float steer = vehicle.steerFraction(partialTicks);
			rider.decocraft$setRigPose(rig.pose(entity.getUUID(),
					RiderPose.clock(entity, partialTicks),
					steer,
					prof.seats.get(seat),
					prof.modelYaw,
					prof.scale,
					playerScale));
			return;
		}

		// A rider posed by its vehicle kind; the first seat also aims its arms.
		float[][] pose = RiderPose.kindPose(
				vehicle.kind(), entity, vehicle.getXRot(partialTicks), vehicle.state, partialTicks);
		if (pose != null) {
			// Only the first seat aims its arms into the kind pose; other seats use the pose
			// unchanged.
			if (seat == 0) {
				RiderPose.aimArms(pose,
						RiderPose.limbTargets(vehicle, entity, state.bodyRot,
								partialTicks, playerScale, false));
			}
			rider.decocraft$setRigPose(pose);
			return;
		}

		// Otherwise hand each limb its target, aimed in the model setup.
		float[][] targets = RiderPose.limbTargets(vehicle, entity, state.bodyRot, partialTicks, playerScale, false);
		for (int limb = 0; limb < 4; limb++) {
			rider.decocraft$setLimbTarget(limb, targets[limb]);
		}

		// Lean the torso from the hand targets of the rest pose.
		float[][] rest = RiderPose.limbTargets(vehicle, entity, state.bodyRot, partialTicks, playerScale, true);
		rider.decocraft$setTorsoLean(RiderPose.torsoLean(rest[0], rest[1]));
	}

	@Inject(method = "setupRotations(Lnet/minecraft/client/renderer/entity/state/"
			+ "LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;FF)V", at = @At("HEAD"), require = 0)
	private void decocraft$rollWithVehicle(LivingEntityRenderState state, PoseStack poseStack,
			float bodyRot, float scale, CallbackInfo ci) {
		// At the head of setupRotations, so the tilt enters the pose stack before vanilla's body
		// rotation. Non-riders carry zero tilt from extraction.
		if (state instanceof VehicleRiderState rider) {
			RiderPose.tilt(poseStack, rider);
		}
	}
}
