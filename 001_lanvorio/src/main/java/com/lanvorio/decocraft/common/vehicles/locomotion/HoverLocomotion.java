/*
 * Flies a hover craft on top of the GroundLocomotion helpers for throttle, steering and
 * collision-aware movement. Yaw changes by a fixed rate times the steer fraction, so the craft
 * turns even at rest. A target vertical speed is chosen from rider absence, jump, sprint, look
 * pitch and ground clearance, then approached at climb_accel, with a bob added on top. Horizontal
 * speed is scaled by the cosine of the climb angle. Pitch mixes the throttle delta from
 * applyThrottle, the speed fraction and the climb angle.
 */
package com.lanvorio.decocraft.common.vehicles.locomotion;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleInput;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Hovering craft: yaws directly from steering, climbs and descends on
 *  input or look pitch, optionally holds a clearance above the ground,
 *  bobs while ridden and pitches with thrust. Always willing to drive. */
public class HoverLocomotion implements Locomotion {

    /** Share of the speed fraction added to the thrust-driven pitch target. */
    private static final float CRUISE_DIP = 0.15f;

    @Override public String id() { return "hover"; }
    /**
     * Always true, so if "hover" is listed before other ids, pick never reaches them.
     */
    @Override public boolean wants(DecoVehicleEntity vehicle, VehicleState s) { return true; }

    @Override
    public void tick(DecoVehicleEntity v, VehicleInput in, VehicleKind kind, VehicleState s) {

        // ── without look-climb, sprint is a descend key, not a speed boost ──
        if (kind.look_climb <= 0f) {
            // Cleared before applyThrottle so sprint gives no speed boost. The raw in.sprint() is
            // still read later as the descend key.
            s.sprint = false;
        }

        // ── throttle / brake → airspeed ─────────────────────────────────
        float dsp = GroundLocomotion.applyThrottle(kind, s);

        // ── yaw: steering sets the turn rate directly ───────────────────
        s.steer = Mth.approach(s.steer, GroundLocomotion.steerTarget(in, kind) * kind.steer_angle,
                kind.steer_rate);
        // Example: steer 15 of steer_angle 30 gives 0.5, so yaw_rate 4 turns 2° per tick at any
        // speed.
        float turnFrac = s.steer / Math.max(1f, kind.steer_angle);
        v.setYRot(v.getYRot() + turnFrac * kind.yaw_rate);

        // ── climb / dive target ──────────────────────────────────────
        // Look pitch beyond look_level tilts the flight path (scaled by
        // look_climb, clamped to ±60°); speed is split into vertical and
        // horizontal parts along it.
        float climb;
        // Example: look_level 10 and look pitch -30 give climbLevel -20. Pitch inside ±10 gives 0.
        float climbLevel = Math.abs(in.lookPitch()) <= kind.look_level
                ? 0 : (Math.abs(in.lookPitch()) - kind.look_level) * Math.signum(in.lookPitch());
        // Example: climbLevel -20 with look_climb 0.5 gives -10°. The -sin below then makes climb
        // positive, so looking up climbs.
        float climbAngle = kind.look_climb > 0
                ? Mth.clamp(climbLevel, -60f, 60f) * kind.look_climb : 0;
        // climb and hfac split speed along the path: sin² + cos² = 1, so total speed is unchanged
        // by the angle.
        climb = -Mth.sin((float) Math.toRadians(climbAngle)) * s.speed;
        float hfac = Mth.cos((float) Math.toRadians(climbAngle));
        // Without a rider the craft slows down and sinks.
        boolean empty = !v.isVehicle();
        if (empty) {
            s.speed = Mth.approach(s.speed, 0f, Math.max(kind.brake, 0.01f));
            // Resetting climbAngle also removes the look term from pitch later in the tick.
            hfac = 1f; climbAngle = 0;
        }
        // Desired vertical speed: jump climbs, sprint descends (without
        // look-climb), else follow the look path; an idle craft without
        // look-climb or hover height drifts slowly down.
        float targetVy;
        // Order sets precedence: no rider, then jump, then sprint, then the look path.
        if (empty) targetVy = -kind.sink;
        else if (in.jump()) targetVy = +kind.climb;
        else if (in.sprint() && kind.look_climb <= 0f) targetVy = -kind.climb;
        else if (climbAngle != 0 && s.speed != 0) targetVy = climb;
        else targetVy = (s.speed == 0 && kind.look_climb <= 0 && kind.hover_height <= 0) ? -0.03f : 0f;

        // Ride the surface at a set clearance height (0 = off). A
        // straight-down ray finds the floor under the hull; if it sits
        // closer than hover_height, climb in proportion to the gap
        // (0.3 per block, capped at full climb).
        if (!empty && kind.hover_height > 0) {
            // The ray starts 0.1 above the body and runs hover_height + 1.1 below that point.
            Vec3 mc = v.position().add(0, 0.1, 0);
            BlockHitResult floor = v.level().clip(new ClipContext(mc,
                    mc.add(0, -kind.hover_height - 1.1, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, v));
            // With Fluid.ANY, a fluid surface also counts as floor, so the craft holds clearance
            // over water too.
            boolean nearFloor = floor.getType() != HitResult.Type.MISS;
            if (nearFloor) {
                // Example: hover_height 2 with the floor 1.2 below gives a gap of 0.8 and a lift
                // of 0.24, unless climb is smaller. A gap ≤ 0 leaves targetVy alone, so nothing
                // pulls the craft down to the set height.
                float gap = kind.hover_height - (float) (v.getY() - floor.getLocation().y);
                if (gap > 0) targetVy = Math.max(targetVy, Math.min(kind.climb, gap * 0.3f));
            }
        }
        // Vertical speed eases toward the target by at most climb_accel per tick.
        double vy = Mth.approach((float) v.getDeltaMovement().y, targetVy, kind.climb_accel);
        // Rhythmic bob while ridden: amplitude hover_bob[0], period hover_bob[1] ticks.
        if (!empty && kind.hover_bob[0] > 0f && kind.hover_bob[1] > 0f) {
            // Adding amplitude·w·cos(w·t) as velocity traces a height offset of
            // amplitude·sin(w·t). Period 40 gives w ≈ 0.157.
            float w = (float) (Math.PI * 2f) / kind.hover_bob[1];
            vy += kind.hover_bob[0] * w * Mth.cos((float) v.tickCount * w);
        }

        // ── move ─────────────────────────────────────────────────────
        double dx, dz, dy;
        {
            float yaw = v.getYRot();
            dx = -Mth.sin((float) Math.toRadians(yaw)) * s.speed * hfac;
            dz =  Mth.cos((float) Math.toRadians(yaw)) * s.speed * hfac;
            dy = vy;
        }
        Vec3 m = GroundLocomotion.move(v, s, dx, dy, dz);    // collision-aware
        if (v.verticalCollision) v.setDeltaMovement(m.x, 0, m.z); // touchdown/ceiling stop

        // ── pitch: follows thrust and speed, plus the look path angle ──
        float thrustFrac = kind.acceleration > 0 ? Mth.clamp(dsp / kind.acceleration, -1f, 1f) : 0f;
        float speedFrac  = kind.max_speed > 0 ? Mth.clamp(s.speed / kind.max_speed, -1f, 1f) : 0f;
        // Example: hover_pitch 10, thrustFrac 1 and speedFrac 0.5 give 10 × 1.075 = 10.75°, plus
        // half of climbAngle.
        float lean = kind.hover_pitch * (thrustFrac + CRUISE_DIP * speedFrac)
                + climbAngle * Math.abs(speedFrac);
        v.setXRot(Mth.approach(v.getXRot(), lean, kind.pitch_rate));

        // ── camber: follows the steering, scaled by speed ──
        float gmax = Math.max(1f, kind.steer_angle);
        // Linear in the steer fraction, unlike the 1.5-power curve in GroundLocomotion.tilt.
        s.lean = kind.lean * (s.steer / gmax) * Math.abs(speedFrac);

        s.inWater = v.isInWater();
    }
}
