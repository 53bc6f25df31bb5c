/*
 * Drives a boat by sampling water columns around the hull. waterline returns the highest surface Y
 * under five footprint points, or NaN when none has water, and that value decides both selection
 * in wants and whether tick treats the boat as afloat. Afloat, throttle and rudder act and a
 * damped spring pulls the body toward line minus draft. Out of water, speed decays by 20% a tick
 * and gravity applies. A water-bound kind probes ahead with shoreAhead and zeroes speed before
 * GroundLocomotion.move instead of running aground.
 */
package com.lanvorio.decocraft.common.vehicles.locomotion;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleInput;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/** Boat drive: floats at the waterline with a gentle bob, steers only
 *  with way on (or kind.spin), stops at the shore if it has no land drive,
 *  and falls under gravity when out of water. */
public class WaterLocomotion implements Locomotion {

    /** Share of the speed fraction added to the thrust-driven trim. */
    private static final float CRUISE_TRIM = 0.10f;
    /** Fraction of vertical velocity kept each tick while afloat. */
    private static final double DAMPING = 0.6;
    /** Radians/tick of the wave bob. */
    private static final double BOB_RATE = 0.08;

    @Override public String id() { return "water"; }

    /** Wants the body when the water surface sits above the hull base. */
    @Override
    public boolean wants(DecoVehicleEntity vehicle, VehicleState s) {
        double line = waterline(vehicle);
        // Needs the surface at least 0.05 above the hull base to take over. tick itself counts the
        // boat as afloat whenever any sample finds water.
        return !Double.isNaN(line) && line > vehicle.getY() + 0.05;
    }

    @Override
    public void tick(DecoVehicleEntity v, VehicleInput in, VehicleKind kind, VehicleState s) {
        double line = waterline(v);
        // NaN means no sampled column held water within the scan window.
        boolean afloat = !Double.isNaN(line);

        // ── throttle only works afloat; out of water the speed decays ─────
        float accel = afloat ? GroundLocomotion.applyThrottle(kind, s) : 0f;
        if (!afloat) {
            // Example: 0.3 becomes 0.24, then 0.192, and is cut to 0 once below 0.005.
            s.speed *= 0.80f;
            if (Math.abs(s.speed) < 0.005f) s.speed = 0f;
        }

        // ── steering: mouse-look + keys → rudder degrees ────
        s.steer = Mth.approach(s.steer,
                GroundLocomotion.steerTarget(in, kind) * kind.steer_angle, kind.steer_rate);
        float rudder = s.steer / Math.max(1f, kind.steer_angle);
        // speedFrac is the signed speed fraction, clamped to -1..1.
        float speedFrac = kind.max_speed > 0 ? Mth.clamp(s.speed / kind.max_speed, -1f, 1f) : 0f;

        // ── turn: rudder authority grows with speed; forward it is at
        //    least kind.spin, in reverse the turn is inverted. ──
        if (afloat) {
            // The square root favours low speed: half speed already gives about 0.71 authority.
            float authority = (float) Math.sqrt(Math.abs(speedFrac));
            // Only reverse beyond -0.02 inverts the rudder. Otherwise spin sets a minimum, so a
            // boat with spin > 0 turns at rest.
            float forward = speedFrac < -0.02f ? -authority : Math.max(authority, kind.spin);
            v.setYRot(v.getYRot() + rudder * kind.yaw_rate * forward);
        }

        // ── buoyancy: damped spring toward the waterline minus draft,
        //    plus a bob that fades with speed; gravity when out of water. ──
        double vy = v.getDeltaMovement().y;
        if (afloat) {
            // The bob shrinks with speed: at full speed only 30% of kind.bob remains.
            double bob = kind.bob * Math.sin(v.tickCount * BOB_RATE) * (1.0 - 0.7 * Math.abs(speedFrac));
            vy = Mth.clamp(vy * DAMPING + (line - kind.draft + bob - v.getY()) * kind.buoyancy, -0.5, 0.5);
        } else {
            vy -= kind.gravity;
        }
        double dx = -Mth.sin((float) Math.toRadians(v.getYRot())) * s.speed;
        double dz =  Mth.cos((float) Math.toRadians(v.getYRot())) * s.speed;
        // Probed only while moving, so a stopped boat can still leave the shore under throttle on
        // a later tick.
        if (afloat && waterBound(kind) && s.speed != 0f && shoreAhead(v, s.speed)) {
            s.speed = 0f; dx = 0; dz = 0;            // land ahead: stop
        }
        Vec3 m = GroundLocomotion.move(v, s, dx, vy, dz);
        // Out of water, a vertical collision stops vertical motion.
        if (v.verticalCollision && !afloat) {
            v.setDeltaMovement(m.x, 0, m.z);
        }

        // — trim that answers the throttle, level when out of water —
        float thrustFrac = kind.acceleration > 0 ? Mth.clamp(accel / kind.acceleration, -1f, 1f) : 0f;
        // The sign is the reverse of hover's pitch formula, so thrust trims the bow the opposite
        // way.
        float idle = afloat ? -kind.hover_pitch * (thrustFrac + CRUISE_TRIM * speedFrac) : 0f;
        v.setXRot(Mth.approach(v.getXRot(), idle, kind.pitch_rate));

        s.lean = afloat ? kind.lean * rudder * Math.abs(speedFrac) : 0f;
        s.inWater = afloat;
    }

    /** True when this kind has water in its locomotion list but no ground
     *  drive. */
    public static boolean waterBound(VehicleKind kind) {
        // Checks only the id list, whether or not the ids are registered.
        return kind.locomotion.contains("water") && !kind.locomotion.contains("ground");
    }

    /** Shore probe: checks the centreline and two beam offsets one hull
     *  half-length plus one tick of travel ahead in the direction of
     *  motion; true if any of them has no water. */
    private static boolean shoreAhead(DecoVehicleEntity v, float speed) {
        VehicleProfile p = v.profile();
        // Looks one half-length plus one tick of travel ahead. halfAlong 2 and speed 0.3 give 2.3,
        // with 0.5 used when there is no profile.
        double al = (p != null ? p.halfAlong : 0.5f) + Math.abs(speed);
        double ac = (p != null ? p.halfAcross : 0.5f) * 0.8f;
        float yr = (float) Math.toRadians(v.getYRot());
        double fx = -Mth.sin(yr), fz = Mth.cos(yr);
        // The speed sign flips the probe astern when reversing.
        double dir = Math.signum(speed);
        double x = v.getX() + fx * al * dir, z = v.getZ() + fz * al * dir;
        double hi = v.getY() + v.getBbHeight(), lo = v.getY() - 1.5;
        // (fz, -fx) is perpendicular to heading, so side offsets land on the port and starboard
        // lines.
        for (double side : new double[]{0, ac, -ac}) {
            double s = surface(v.level(), x + fz * side, hi, lo, z - fx * side);
            if (Double.isNaN(s)) return true;     // this point is over land
        }
        return false;
    }

    public static double waterline(DecoVehicleEntity v) {
        VehicleProfile p = v.profile();
        // Scaling by 0.8 keeps the samples inside the hull edges.
        float al = p != null ? p.halfAlong * 0.8f : 0.5f;
        float ac = p != null ? p.halfAcross * 0.8f : 0.5f;
        // Each column is scanned from the top of the bounding box down to 1.5 below the base.
        double hi = v.getY() + v.getBbHeight(), lo = v.getY() - 1.5;
        float yr = (float) Math.toRadians(v.getYRot());
        double fx = -Mth.sin(yr), fz = Mth.cos(yr);
        double top = Double.NaN;
        // 5 samples spanning the hull footprint: centre, fore, aft, and the
        // two beam-ends. The highest water surface under any of them wins.
        double[][] pts = {
                {v.getX(), v.getZ()},
                {v.getX() + fx * al, v.getZ() + fz * al},
                {v.getX() - fx * al, v.getZ() - fz * al},
                {v.getX() + fz * ac, v.getZ() - fx * ac},
                {v.getX() - fz * ac, v.getZ() + fx * ac},
        };
        for (double[] pt : pts) {
            double s = surface(v.level(), pt[0], hi, lo, pt[1]);
            if (!Double.isNaN(s) && (Double.isNaN(top) || s > top)) top = s;
        }
        return top;                          // Y of the highest water surface, or NaN
    }

    /** Water-surface Y at a column between {@code lo} and {@code hi}, or
     *  NaN if no water there. Scans top-down so the first hit is the
     *  surface. */
    private static double surface(Level level, double x, double hi, double lo, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Integer block rows from floor(hi) down to floor(lo), both included.
        for (int y = Mth.floor(hi); y >= Mth.floor(lo); y--) {
            pos.set(Mth.floor(x), y, Mth.floor(z));
            FluidState fs = level.getFluidState(pos);
            // Adds the fluid's fractional height to the block row, so a partial water block
            // reports its true surface.
            if (fs.is(FluidTags.WATER)) return y + fs.getHeight(level, pos);
        }
        return Double.NaN;
    }
}
