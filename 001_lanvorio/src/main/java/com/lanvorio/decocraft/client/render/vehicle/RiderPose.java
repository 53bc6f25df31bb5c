/*
 * Computes client-side rider poses for vehicles. kindPose builds six-part transforms from a
 * VehicleKind's rider settings, and aimArms/aimAngles can then overwrite the arm rotations so the
 * arms point at targets. limbTargets turns the vehicle's world-space limb targets into the rider's
 * model space by undoing the tilt built by tiltRotation and the rider's body yaw. torsoLean
 * searches for the smallest forward lean that puts those targets within reach, and neckShift
 * converts that lean into a world offset. Everything here is stateless: callers pass in the pose
 * arrays and own them, and aimArms and twist edit those arrays in place.
 */
package com.lanvorio.decocraft.client.render.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side rider posing math for vehicles: per-kind rider part transforms, limb targets,
 * torso lean and the rider tilt.
 */
public final class RiderPose {
    /**
     * Upper bound and step for torsoLean's search; with 70° and 2° it runs at most 35 iterations.
     */
    private static final float MAX_LEAN = (float) Math.toRadians(70.0);
    private static final float LEAN_STEP = (float) Math.toRadians(2.0);
    /**
     * Default seated leg rotations in radians; part 4 uses them as is, part 5 negates Y and Z to
     * mirror them, and a walking kind zeroes Y and Z.
     */
    private static final float LEG_X = -1.4137167F;
    private static final float LEG_Y = 0.31415927F;
    private static final float LEG_Z = 0.07853982F;
    private static final float RIDING_ARMS = -36.0F;

    private RiderPose() {}

    /**
     * The kind-opted rider pose: six part transforms {x, y, z, xRot, yRot, zRot} (index 0 unused,
     * then torso, the two arms and the two legs) in the kind's model space, built from its rider
     * knobs ("a" values in degrees, arms vanilla-style). {@code null} when the kind doesn't pose riders.
     */
    public static float[][] kindPose(VehicleKind kind, Entity rider,
            float vehiclePitch, VehicleState vs, float partial) {
        // A null kind or a kind without rider_pose gets null, so callers must fall back to their
        // own pose.
        if (kind == null || !kind.rider_pose) return null;
        final float D = Mth.DEG_TO_RAD;
        // Vehicle pitch only bends the rider when rider_pitch is set, and never by more than 45°
        // either way.
        float vp = kind.rider_pitch ? Mth.clamp(vehiclePitch, -45f, 45f) : 0f;
        // Waist bend = the kind's waist angle plus the clamped vehicle pitch.
        float wx = (kind.rider_waist + vp) * D, s = Mth.cos(wx), q = Mth.sin(wx);
        // The neck sits 12 units above the waist pivot. Bending by wx moves it to (12 − 12cos,
        // −12sin): for wx = 0 that is (0, 0), for wx = 90° it is (12, −12).
        float hx = 12f - 12f * s, hy = -12f * q;          // neck pivot after the waist bend
        // Shoulders sit 2 units back down the bent torso from the neck: for wx = 0 sy = 2, sz = 0;
        // for 90° sy = 12, sz = −10.
        float sy = hx + 2f * s, sz = hy + 2f * q;         // shoulder pivot
        // Arms inherit the waist bend, so they stay fixed relative to the torso; rider_arms[0]
        // adds pitch on top of RIDING_ARMS and rider_arms[1] adds roll.
        float armx = wx + (RIDING_ARMS + kind.rider_arms[0]) * D, armz = kind.rider_arms[1] * D;
        // Leg swing driven by the rider clock plus the distance travelled (per-block rate optional).
        float freq = kind.rider_leg_swing.length > 2 ? kind.rider_leg_swing[2] : 0f;
        // rider_leg_swing must hold at least amplitude and clock rate; the optional third entry
        // adds phase per block travelled. The phase is in degrees, as is the amplitude, and only
        // their product is converted to radians.
        float phase = clock(rider, partial) * kind.rider_leg_swing[1]
                + Math.abs(vs.distance(partial)) * freq;
        float swing = kind.rider_leg_swing[0] * D * Mth.sin(phase * D);
        float hx0 = LEG_X, hy0 = LEG_Y, hz0 = LEG_Z;
        if (kind.rider_walk) {
            // Walking gait: legs straight, swinging in time with the vehicle's walk animation.
            swing += Mth.cos(vs.walkPos(partial) * 0.6662f) * 1.4f * vs.walkSpeed(partial);
            // Walking legs drop the default splay, leaving only pitch.
            hy0 = 0f; hz0 = 0f;
        }
        float lx = hx0 + (kind.rider_legs[0] + vp) * D, lz = kind.rider_legs[1] * D;
        float sx = kind.rider_stride * D;   // stride: legs spread apart in opposite directions
        // Index 0 stays null. Parts 4 and 5 get opposite swing and stride, so one leg goes forward
        // while the other goes back.
        float[][] p = new float[6][];
        p[1] = new float[]{0f, hx, hy, wx, 0f, 0f};
        p[2] = new float[]{-5f, sy, sz, armx, 0f, armz};
        p[3] = new float[]{5f, sy, sz, armx, 0f, -armz};
        p[4] = new float[]{-1.9f, 12f, 0f, lx + swing + sx, hy0, hz0 + lz};
        p[5] = new float[]{1.9f, 12f, 0f, lx - swing - sx, -hy0, -hz0 - lz};
        if (kind.rider_twist != 0f) {   // rigidly twist the whole upper body
            float t = kind.rider_twist * D;
            // Only the torso and arms are twisted; the legs keep facing the vehicle.
            for (int i = 1; i <= 3; i++) twist(p[i], t);
        }
        return p;
    }

    /** Rotation angles (radians) turning a part's +Y axis toward the target; null if the target is at the pivot. */
    public static float[] aimAngles(float fx, float fy, float fz, float[] target) {
        float dx = target[0] - fx, dy = target[1] - fy, dz = target[2] - fz;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // A target closer than 1e-4 to the pivot has no usable direction, and normalising it would
        // divide by near zero.
        if (len < 1.0e-4f) return null;
        // Shortest-arc rotation from the part's resting +Y axis to the unit direction, read back
        // as ZYX Euler angles to match the {xRot, yRot, zRot} slots.
        Quaternionf aq = new Quaternionf().rotationTo(0f, 1f, 0f, dx / len, dy / len, dz / len);
        org.joml.Vector3f e = new Matrix3f().rotation(aq).getEulerAnglesZYX(new org.joml.Vector3f());
        return new float[]{e.x, e.y, e.z};
    }

    /** Point the arms at the targets; arms without a target stay untouched. */
    public static void aimArms(float[][] p, float[][] targets) {
        // targets[0] drives part 3 (x = +5) and targets[1] drives part 2 (x = −5); a null part or
        // target, or one at the pivot, leaves that arm as kindPose set it.
        aimPart(p[3], targets[0]);
        aimPart(p[2], targets[1]);
    }

    private static void aimPart(float[] part, float[] target) {
        if (part == null || target == null) return;
        float[] a = aimAngles(part[0], part[1], part[2], target);
        if (a == null) return;
        part[3] = a[0];
        part[4] = a[1];
        part[5] = a[2];
    }

    /** Rigidly twist one part transform about the model Y axis (recomposing its rotation). */
    private static void twist(float[] part, float t) {
        // The pivot is rotated about Y in the XZ plane, and the rotation is pre-multiplied by the
        // same Y turn, so position and orientation move together as one rigid body.
        float c = Mth.cos(t), s = Mth.sin(t), px = part[0], pz = part[2];
        part[0] = px * c + pz * s;
        part[2] = -px * s + pz * c;
        org.joml.Vector3f e = new Matrix3f().rotationY(t)
                .mul(new Matrix3f().rotationZYX(part[5], part[4], part[3]))
                .getEulerAnglesZYX(new org.joml.Vector3f());
        part[3] = e.x; part[4] = e.y; part[5] = e.z;
    }

    /**
     * The rider's animation clock in seconds, offset by a stable per-rider phase so two riders
     * of the same kind don't move in lockstep.
     */
    public static float clock(Entity rider, float partial) {
        // The hash offset adds 0 to 99.9 seconds. For example tickCount 40 at partial 0 gives 2 s
        // plus that rider's fixed offset.
        return (rider.tickCount + partial) / 20f
                + java.lang.Math.floorMod(rider.getUUID().hashCode(), 1000) / 10f;
    }

    /** The rider tilt for the vehicle's lean and pitch, applied in the vehicle's yaw frame. */
    public static org.joml.Quaternionf tiltRotation(float lean, float pitch, float vYaw) {
        // The yaw conjugation −vYaw · pitch · lean · +vYaw applies pitch and lean about the
        // vehicle's own axes while adding no net yaw; with zero pitch and lean it is the identity.
        return new org.joml.Quaternionf(Axis.YN.rotationDegrees(vYaw))
                .mul(Axis.XP.rotationDegrees(pitch))
                .mul(Axis.ZP.rotationDegrees(lean))
                .mul(Axis.YP.rotationDegrees(vYaw));
    }

    /** Applies the vehicle's lean and pitch to the rider's pose stack, if any. */
    public static void tilt(PoseStack pose, VehicleRiderState vr) {
        float lean = vr.decocraft$vehicleLean();
        float pitch = vr.decocraft$vehiclePitch();
        // An untilted vehicle skips building a quaternion at all.
        if (lean == 0f && pitch == 0f) return;
        pose.mulPose(tiltRotation(lean, pitch, vr.decocraft$vehicleYaw()));
    }

    /**
     * Model-space limb targets taken from the vehicle, with the vehicle tilt and the rider's body
     * rotation undone. Each entry is {x, y, z} in model units; null where the vehicle has no target.
     */
    public static float[][] limbTargets(DecoVehicleEntity vehicle, Entity rider,
            float yRot, float partial, float scale, boolean rest) {
        float[][] out = new float[4][];
        float lean = vehicle.state.lean(partial);
        float pitch = vehicle.getXRot(partial);
        float vYaw = vehicle.getYRot(partial);
        // Tilt followed by the body yaw (180 − yRot) maps model space to world; the conjugate of
        // this unit quaternion is its inverse, taking world offsets back to model space.
        Quaternionf inv = tiltRotation(lean, pitch, vYaw)
                .mul(Axis.YP.rotationDegrees(180f - yRot)).conjugate();
        Vec3 vehiclePos = vehicle.getPosition(partial);
        Vec3 r = rider.getPosition(partial);
        for (int i = 0; i < 4; i++) {
            // Entries 0 and 1 ask for the first group (i < 2) and entries 2 and 3 for the second,
            // each with side i & 1; a null target leaves that entry null.
            Vec3 tw = vehicle.limbTarget(i < 2, i & 1, partial, rest);
            if (tw == null) continue;
            Vec3 w = vehiclePos.add(tw).subtract(r);   // world offset relative to the rider
            Vector3f l = inv.transform(new Vector3f((float) w.x, (float) w.y, (float) w.z));
            // Divides by scale and multiplies by 16 to get model units per block. X and Y are
            // negated to match the model's axes, and Y is shifted by 1.501 blocks before scaling.
            out[i] = new float[]{16f * (-l.x / scale),
                    16f * (-l.y / scale + 1.501f), 16f * (l.z / scale)};
        }
        return out;
    }

    /** Torso lean just enough to bring the targets within arm's reach of the shoulders: none without targets. */
    public static float torsoLean(float[] armL, float[] armR) {
        if (armL == null && armR == null) return 0f;
        float lean = 0f;
        while (lean < MAX_LEAN && !reaches(lean, armL, armR)) lean += LEAN_STEP;
        return lean;
    }

    private static boolean reaches(float lean, float[] armL, float[] armR) {
        float s = Mth.cos(lean), q = Mth.sin(lean);
        // The same shoulder height as kindPose with the waist bent by lean: at lean 0 the
        // shoulders are at (±5, 2, 0), so a target at (5, 2, 10) is exactly in reach.
        float sy = 12f - 12f * s + 2f * s, sz = -12f * q + 2f * q;
        return (armL == null || within(5f, sy, sz, armL))
                && (armR == null || within(-5f, sy, sz, armR));
    }

    private static boolean within(float ox, float oy, float oz, float[] t) {
        float dx = t[0] - ox, dy = t[1] - oy, dz = t[2] - oz;
        // Compares squared distances against the 10-unit reach to avoid a square root.
        return dx * dx + dy * dy + dz * dz <= 10f * 10f;
    }

    /** World-space offset of the neck when the torso leans forward by the given angle. */
    public static net.minecraft.world.phys.Vec3 neckShift(float lean, float yRot, float scale) {
        if (lean <= 0f) return net.minecraft.world.phys.Vec3.ZERO;
        // Both terms are converted from model units to blocks (/16 × scale). A 90° lean at scale 1
        // moves the neck 0.75 forward and 0.75 down; yRot 0 gives (0, −0.75, 0.75).
        float fwd = 12f * Mth.sin(lean) / 16f * scale, up = 12f * (1f - Mth.cos(lean)) / 16f * scale;
        // yRot convention: forward vector = (-sin, 0, cos).
        double a = Math.toRadians(yRot);
        return new net.minecraft.world.phys.Vec3(-Math.sin(a) * fwd, -up, Math.cos(a) * fwd);
    }
}
