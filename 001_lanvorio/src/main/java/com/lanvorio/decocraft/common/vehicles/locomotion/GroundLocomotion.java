/*
 * Drives a wheeled vehicle on land and provides the static helpers that the hover, plane and water
 * locomotions reuse. Each tick, applyThrottle updates the shared speed in VehicleState. Steer then
 * eases toward steerTarget, and yaw turns by a bicycle-model rate. Speed and yaw become a velocity
 * that move passes through plow, collision and the crash check. The helpers read VehicleKind
 * tuning and change VehicleState in place, so s.speed is only current for the tick after
 * applyThrottle has run. tilt runs last, so lean reflects the speed left after turning and any
 * wall hit.
 */
package com.lanvorio.decocraft.common.vehicles.locomotion;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleInput;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/** Wheeled ground drive plus shared primitives (throttle/steer integration,
 *  camber lean, input helpers, collision response). Wants to drive whenever
 *  the vehicle is not in water. */
public class GroundLocomotion implements Locomotion {

    @Override public String id() { return "ground"; }
    /**
     * Only water presence is tested, so this also returns true while airborne or falling.
     */
    @Override public boolean wants(DecoVehicleEntity vehicle, VehicleState s) { return !vehicle.isInWater(); }

    // ════════════════════════════════════════════════════════ primitives

    /** Camber lean: leans into the turn while moving, full-strength at top
     *  speed. */
    static float tilt(VehicleKind kind, VehicleState s) {
        // Speed fraction f runs 0..1 and enters squared: with max_speed 0.5 and speed 0.25, f is
        // 0.5 and lean is a quarter strength. A zero max_speed gives no lean instead of dividing
        // by zero.
        float f = kind.max_speed > 0f ? Math.min(1f, Math.abs(s.speed) / kind.max_speed) : 0f;
        // The 1-degree floor keeps a zero or tiny steer_angle from blowing up the division.
        float gmax = Math.max(1f, kind.steer_angle);
        float g = Mth.clamp(s.steer / gmax, -1f, 1f);
        // Steeper-than-linear curve: small steering barely leans, full lock
        // gives full camber.
        float gc = Math.signum(g) * (float) Math.pow(Math.abs(g), 1.5);
        // Example: half lock (g 0.5) gives gc of about 0.354, so at top speed the lean is about
        // 35% of kind.lean.
        return kind.lean * gc * f * f;
    }

    /** Forward drive shared by every locomotion: throttle toward the
     *  target, brake, coast, drag, the forward speed cap and the reverse
     *  cap. Sprint lifts the forward cap (by each vehicle's
     *  {@code sprint_boost}). Returns the speed delta it applied. */
    static float applyThrottle(VehicleKind kind, VehicleState s) {
        float before = s.speed;
        // Accelerates only from rest or when throttle pushes the same way as the motion. Throttle
        // against the motion (speed 0.3, throttle -1) falls to the brake branch instead of adding
        // reverse thrust.
        if (s.throttle != 0 && (s.speed == 0 || Math.signum(s.throttle) == Math.signum(s.speed))) {
            boolean floor = s.sprint && s.throttle > 0f;
            // Flooring the boost at 1 means a sprint_boost below 1 never slows the vehicle.
            float sp = floor ? Math.max(1f, kind.sprint_boost) : 1f;
            // The surface factor scales both the acceleration and the top
            // speed it can reach.
            sp *= s.surface;
            // The reverse cap ignores surface and sprint, unlike the forward cap.
            float cap = s.throttle > 0f ? kind.max_speed * sp : kind.max_reverse;
            // Headroom is the unused share of the cap. With cap 0.5 and speed 0.4 it is 0.2, so
            // acceleration 0.02 adds 0.004. A zero cap yields 0, and the 0.05 floor below still
            // applies.
            float head = cap > 0 ? 1f - Math.min(1f, Math.abs(s.speed) / cap) : 0f;
            // Near the cap the gain tapers instead of vanishing.
            s.speed += s.throttle * kind.acceleration * sp * Math.max(0.05f, head);
        } else {
            float rate = s.throttle != 0 ? kind.brake : kind.coast;   // braking hits harder
            // Mth.approach stops at zero rather than overshooting into the opposite direction.
            s.speed = Mth.approach(s.speed, 0f, rate);
        }
        if (kind.max_speed > 0) {
            // Drag grows with the speed fraction: drag 0.02 at full speed multiplies speed by 0.98
            // each tick.
            float factor = 1f - kind.drag * Math.min(1f, Math.abs(s.speed) / kind.max_speed);
            s.speed *= factor;
        }
        // Snaps tiny residue to exact zero, so the speed == 0 tests in callers can match.
        if (Math.abs(s.speed) < 0.001f) s.speed = 0f;
        // Above the surface-scaled cap, bleed the excess off at a fixed rate
        // (at least 0.005 per tick) rather than snapping down to the cap.
        float cap = kind.max_speed * s.surface
                * (s.sprint && s.throttle > 0f ? Math.max(1f, kind.sprint_boost) : 1f);
        // Example: cap 0.5, speed 0.6, brake 0.02 gives 0.58 the next tick, then keeps falling
        // until it reaches 0.5.
        if (s.speed > cap) {
            float step = Math.max(kind.brake, 0.005f);
            s.speed = Math.max(cap, s.speed - step);
        }
        // Reverse is clamped hard, with no gradual bleed.
        s.speed = Math.max(s.speed, -kind.max_reverse);
        // The delta covers acceleration, braking, drag and capping together. Hover and water use
        // it as the thrust signal for pitch.
        return s.speed - before;
    }

    /** Map a look-axis reading to a -1..1 steer fraction. {@code d} is the
     *  degrees off centre. Inside {@code dead} → 0; beyond it the value
     *  ramps to full over {@code look_range - dead} degrees. */
    static float lookAxis(float d, float dead, VehicleKind kind) {
        // Example: dead 5, look_range 45, d 25 gives band 40 and a fraction of (25-5)/40 = 0.5. d
        // -25 gives -0.5.
        if (Math.abs(d) <= dead) return 0f;
        // The band is floored at 1 degree, so a dead zone at or beyond look_range still ramps,
        // over one degree.
        float band = Math.max(1f, kind.look_range - dead);
        return Mth.clamp((Math.abs(d) - dead) / band, 0f, 1f) * Math.signum(d);
    }

    /** Steer target as a -1..1 fraction for this tick, merging mouse-look
     *  and keyboard. {@code kind.steer} picks the source: "look" uses only
     *  mouse-look, "keys" only the keys, anything else adds both, then
     *  clamps. */
    static float steerTarget(VehicleInput in, VehicleKind kind) {
        float t = 0f;
        // The comparison is against the literal, so a null steer mode counts as combined.
        if (!"keys".equals(kind.steer))
            t += lookAxis(in.lookYaw(), kind.look_dead_zone, kind);
        if (!"look".equals(kind.steer)) t += in.steerKeys();
        // Look and keys can each reach ±1, so their sum is clamped back to one full lock.
        return Mth.clamp(t, -1f, 1f);
    }

    /** Shared setDeltaMovement → plow → move → crash-on-wall sequence for
     *  every locomotion that drives the body by velocity. A fast wall hit
     *  crashes the vehicle, a slow one halves its speed. Returns the
     *  resolved delta. */
    static Vec3 move(DecoVehicleEntity v, VehicleState s, double vx, double vy, double vz) {
        // The requested velocity is set first, so plow and move both see it.
        v.setDeltaMovement(vx, vy, vz);
        v.plow(v.getDeltaMovement());
        v.move(MoverType.SELF, v.getDeltaMovement());
        if (v.horizontalCollision) {
            // Example: a wall hit at speed 0.5 calls crash(0.5), while one at 0.3 only drops speed
            // to 0.15.
            if (Math.abs(s.speed) > 0.45f) v.crash(Math.abs(s.speed));
            else s.speed *= 0.5f;
        }
        // Returns the delta movement as it stands after move, which callers use to clear leftover
        // vertical velocity.
        return v.getDeltaMovement();
    }

    // ════════════════════════════════════════════════════════ tick

    /** Ground drive: throttle sets speed, steering turns the chassis along
     *  a bicycle-model arc, gravity pulls it down and pitch settles level. */
    @Override
    public void tick(DecoVehicleEntity v, VehicleInput in, VehicleKind kind, VehicleState s) {

        // ── throttle / brake → chassis speed ─────────────────────────
        applyThrottle(kind, s);

        // ── steering: mouse-look + keys → degrees ────────────────────
        s.steer = Mth.approach(s.steer, steerTarget(in, kind) * kind.steer_angle, kind.steer_rate);

        // ── Turn (Y): bicycle model ──────────────────────────────────
        //   ω = v tan(steer_rad) / wheelbase
        // A longer wheelbase turns more slowly; turning also costs speed.
        if (s.speed != 0 && s.steer != 0) {
            // Example: speed 0.4, wheelbase 2, steer 30° gives tan ≈ 0.577, about 0.115 rad or
            // 6.6° of yaw per tick. Negative speed reverses the turn direction, as a reversing car
            // does.
            double omegaRad = s.speed / v.wheelbase() * Math.tan(Math.toRadians(s.steer));
            v.setYRot(v.getYRot() + (float) Math.toDegrees(omegaRad));
            // Example: turn_drag 0.05 at full lock removes 5% of speed per tick. Half lock removes
            // 2.5%.
            float headingLoss = kind.turn_drag * Math.abs(s.steer) / Math.max(1f, kind.steer_angle);
            s.speed *= (1f - headingLoss);
        }

        // ── heading + movement vector ────────────────────────────────
        float yaw = v.getYRot();
        // Forward in this yaw convention is (-sin yaw, cos yaw), matching the other locomotions.
        double vx = -Mth.sin((float) Math.toRadians(yaw)) * s.speed;
        double vz =  Mth.cos((float) Math.toRadians(yaw)) * s.speed;
        // Vertical velocity carries over from the previous tick, so falls accumulate gravity.
        double vy = v.getDeltaMovement().y;
        if (!v.isNoGravity()) vy -= kind.gravity;

        Vec3 m = move(v, s, vx, vy, vz);
        // Stick to the ground: no leftover downward velocity while grounded.
        if (v.onGround() && m.y < 0) v.setDeltaMovement(m.x, 0, m.z);

        // Keep the body flat: settle any pitch back to level.
        if (v.getXRot() != 0f) {
            // Pitch eases by at most pitch_rate degrees per tick.
            v.setXRot(Mth.approach(v.getXRot(), 0f, kind.pitch_rate));
        }

        // Computed after move, so lean reflects any speed halved by a wall hit.
        s.lean = tilt(kind, s);
        s.inWater = v.isInWater();
    }
}
