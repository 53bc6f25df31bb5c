/*
 * Adjusts the first-person camera after alignWithEntity has placed it. One hook adds a body slide
 * from a player animation or dance pose to the vanilla position. The other rebuilds the eye
 * position for riders of a deco vehicle and, when the vehicle leans or pitches, rotates the view
 * with it. That path offsets the eye height by a neck shift from the rider's torso lean or a rig
 * head shift, rotates the result by the vehicle's tilt around the entity position, and updates the
 * rotation, basis vectors and dirty flags.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.music.DancePose;
import com.lanvorio.decocraft.client.music.PlayerAnimPose;
import com.lanvorio.decocraft.client.render.vehicle.RiderPose;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.RiderRig;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two camera deviations stacked here (both end in setPosition):
 * 1. A player or dance animation that slides the body moves the first-person camera by the same offset.
 * 2. While riding a deco vehicle, the camera is re-based onto the eye point rotated with the vehicle's
 * tilt and rolls/pitches with it, scaled by the config's camera roll factor.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    /**
     * The shadowed camera state below is written directly so the tilt can be applied after vanilla
     * has set position and rotation.
     */
    @Shadow
    private Entity entity;
    @Shadow
    private boolean detached;
    @Shadow
    private float eyeHeight;
    @Shadow
    private float eyeHeightOld;
    @Shadow
    private int matrixPropertiesDirty;
    @Shadow
    @Final
    private Quaternionf rotation;
    @Shadow
    @Final
    private Vector3f forwards;
    @Shadow
    @Final
    private Vector3f up;
    @Shadow
    @Final
    private Vector3f left;

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Inject(method = "alignWithEntity", at = @At("TAIL"), require = 0)
    private void decocraft$slideWithPose(float partialTicks, CallbackInfo ci) {
        // A detached camera is third person; only the first-person view follows the slide.
        if (this.detached || !(this.entity instanceof LivingEntity living)) {
            return;
        }
        // A player animation slide takes priority; the dance slide is only consulted when it
        // returns null.
        Vec3 slide = PlayerAnimPose.slide(living, partialTicks);
        if (slide == null) {
            slide = DancePose.slide(living, partialTicks);
        }
        if (slide == null) {
            return;
        }
        // The slide is added to the position vanilla just set, so it is a pure offset from the
        // normal eye point.
        this.setPosition(((Camera) (Object) this).position().add(slide));
    }

    @Inject(method = "alignWithEntity", at = @At("TAIL"), require = 0)
    private void decocraft$rideWithVehicle(float partialTicks, CallbackInfo ci) {
        if (this.detached || this.entity == null) {
            return;
        }
        if (!(this.entity.getVehicle() instanceof DecoVehicleEntity vehicle) || vehicle.profile() == null) {
            return;
        }
        // Lean and pitch are both scaled by the config factor. Example: a 10 degree lean with a
        // factor of 0.5 tilts the camera 5 degrees, and a factor of 0 leaves only the positional
        // offsets.
        float lean = vehicle.state.lean(partialTicks) * Config.vehicleCameraRoll;
        float pitch = vehicle.getXRot(partialTicks) * Config.vehicleCameraRoll;
        float vehicleYaw = vehicle.getYRot(partialTicks);
        int seat = vehicle.seatOf(this.entity);
        // Seat 0 is treated as the driver's seat.
        boolean driver = seat == 0;
        float bodyRot = vehicleYaw;
        // Players and other entities pass different scales into the rider pose math; nothing else
        // here depends on the value.
        float playerScale = this.entity instanceof Player ? 0.9375f : 1.0f;
        float torso = 0;
        Vec3 headShift = Vec3.ZERO;
        VehicleProfile profile = vehicle.profile();
        RiderRig rig = profile.rigFor(seat);
        if (Config.vehicleCameraFollowTorso) {
            // The rig path also needs the seat index to be within the profile's seat list;
            // otherwise a driver falls back to the limb-target torso lean.
            if (rig != null && seat < profile.seats.size()) {
                // Seats with a rider rig: follow the rig's head shift, turned into the vehicle's frame.
                float steer = vehicle.steerFraction(partialTicks);
                Vec3 shift = rig.headShift(this.entity.getUUID(), RiderPose.clock(this.entity, partialTicks), steer, profile.scale);
                headShift = DecoVehicleEntity.seatOffset(shift, vehicleYaw, 0, 0, profile.modelYaw);
            } else if (driver) {
                // Driver without a rig: the torso lean comes from the rider's limb targets.
                float[][] rest = RiderPose.limbTargets(vehicle, this.entity, bodyRot, partialTicks, playerScale, true);
                torso = RiderPose.torsoLean(rest[0], rest[1]);
            }
        }
        // A zero or negative torso lean counts as none. With no tilt and no head shift, the
        // vanilla position and rotation are kept.
        if (lean == 0 && pitch == 0 && torso <= 0 && headShift.equals(Vec3.ZERO)) {
            return;
        }
        // Eye offset above the entity's position, shifted by the neck and head offsets, then rotated with the tilt.
        Vec3 base = entity.getPosition(partialTicks);
        // The eye height is blended between old and current values, as vanilla does, so crouching
        // stays smooth. The offsets are added before rotating so they tilt with the vehicle.
        Vec3 eye = new Vec3(0, Mth.lerp(partialTicks, this.eyeHeightOld, this.eyeHeight), 0)
                .add(RiderPose.neckShift(torso, bodyRot, playerScale)).add(headShift);
        Quaternionf roll = RiderPose.tiltRotation(lean, pitch, vehicleYaw);
        // Rotating the eye offset, not the absolute position, swings the eye around the entity's
        // interpolated position.
        Vector3f e = roll.transform(new Vector3f((float) eye.x, (float) eye.y, (float) eye.z));
        this.setPosition(base.add(e.x, e.y, e.z));
        // With only a torso lean or head shift, the position moves but the orientation stays
        // vanilla.
        if (lean == 0 && pitch == 0) {
            return;
        }
        // Premultiplying applies the tilt in world space on top of the player's look rotation. The
        // basis vectors are then rebuilt from the new rotation, and the dirty flags are raised so
        // state derived from them is recomputed.
        this.rotation.premul(roll);
        new Vector3f(0, 0, -1).rotate(this.rotation, this.forwards);
        new Vector3f(0, 1, 0).rotate(this.rotation, this.up);
        new Vector3f(-1, 0, 0).rotate(this.rotation, this.left);
        this.matrixPropertiesDirty |= 0x1 | 0x2;
    }
}
