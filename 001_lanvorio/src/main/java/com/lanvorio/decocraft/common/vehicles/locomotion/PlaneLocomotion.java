/*
 * Flies a fixed-wing vehicle. applyThrottle sets airspeed, and a lift fraction fly (speed over
 * takeoff_speed, 0..1) scales pitch authority, yaw rate, gravity relief and bank. Pitch eases
 * toward a target, and velocity follows the nose through pitch and yaw before
 * GroundLocomotion.move resolves collisions. The flying flag written at the end is what wants
 * reads on later ticks, so the plane stays selected while airborne.
 */
package com.lanvorio.decocraft.common.vehicles.locomotion;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleInput;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Fixed-wing flight: moves along the nose, gains lift and turn authority
 *  as speed approaches takeoff speed, and sinks under gravity below it. */
public class PlaneLocomotion implements Locomotion {

    @Override public String id() { return "plane"; }

    /** Airborne, or taking off: jump held with forward throttle at or above
     *  takeoff speed. */
    @Override
    public boolean wants(DecoVehicleEntity vehicle, VehicleState s) {
        VehicleKind kind = vehicle.kind();
        // Without a kind there is no takeoff speed to compare, so the plane is never selected.
        if (kind == null) return false;
        return s.flying || (s.jump && s.throttle > 0f && s.speed >= kind.takeoff_speed);
    }

    @Override
    public void tick(DecoVehicleEntity v, VehicleInput in, VehicleKind kind, VehicleState s) {

        // ── throttle → airspeed ───────────────────────────────────────
        GroundLocomotion.applyThrottle(kind, s);

        // ── steering via the shared primitive ─────────────────────────
        s.steer = Mth.approach(s.steer,
                GroundLocomotion.steerTarget(in, kind) * kind.steer_angle, kind.steer_rate);

        // ── pitch: on the ground, jump lifts the nose by half max_pitch;
        //    in the air, look pitch commands it, scaled by lift. ───────
        float fly = kind.takeoff_speed > 0
                ? Mth.clamp(Math.abs(s.speed) / kind.takeoff_speed, 0f, 1f) : 1f;
        // Example for fly: takeoff_speed 0.6 and speed 0.3 give 0.5. A zero takeoff_speed gives
        // full lift at any speed.
        float wantPitch;
        if (v.onGround()) {
            // Negative pitch raises the nose here, so jump on the ground rotates for takeoff.
            wantPitch = s.jump ? -kind.max_pitch * 0.5f : 0f;
        } else {
            // The dead zone is doubled for pitch compared with steering.
            float d = GroundLocomotion.lookAxis(in.lookPitch(), kind.look_dead_zone * 2f, kind);
            wantPitch = d * kind.max_pitch * fly;
        }
        v.setXRot(Mth.approach(v.getXRot(), wantPitch, kind.pitch_rate));

        // ── yaw: turn rate scales with lift ──
        float steerFrac = s.steer / Math.max(1f, kind.steer_angle);
        // Turn rate scales with fly, so a slow plane barely turns.
        v.setYRot(v.getYRot() + steerFrac * kind.yaw_rate * fly);

        // ── movement vector: along the nose; gravity pulls by the share
        //    of lift still missing.
        float yaw = v.getYRot();
        double pitchRad = Math.toRadians(v.getXRot());
        double horiz = s.speed * Math.cos(pitchRad);
        double dx = -Mth.sin((float) Math.toRadians(yaw)) * horiz;
        double dz =  Mth.cos((float) Math.toRadians(yaw)) * horiz;
        // Example: fly 0.5 removes half of gravity. A nose-up (negative) pitch makes
        // -speed·sin(pitch) positive, which climbs.
        double dy = -s.speed * Math.sin(pitchRad) - kind.gravity * (1f - fly);

        // Grounded and sinking: fall under full gravity from the current
        // vertical velocity instead.
        if (v.onGround() && dy < 0) dy = v.getDeltaMovement().y - kind.gravity;

        Vec3 m = GroundLocomotion.move(v, s, dx, dy, dz);
        // Clears downward leftover while grounded, as the ground drive does.
        if (v.onGround() && m.y < 0) v.setDeltaMovement(m.x, 0, m.z);

        // ── banked lean in the air, level on the ground ──────────────
        s.lean = v.onGround() ? 0f
                : kind.lean * Math.signum(steerFrac) * (float) Math.pow(Math.abs(steerFrac), 1.5f) * fly;
        // Stays true on the ground while jump and forward throttle are held, which keeps wants
        // true through the takeoff roll.
        s.flying = !v.onGround() || (s.jump && s.throttle > 0);
        s.inWater = v.isInWater();
    }
}
