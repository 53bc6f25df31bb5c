/*
 * Poses a player who is the registered dancer on a dance pad, driven by the pad's chart of beat
 * times, feet and pad names. danceAt gates every public entry point; foot() places each foot over
 * time in the pad's model pixels, shift() derives the hips from both feet, and pulse() gives the
 * beat dip. apply() turns these into body yaw, a render offset, leg and arm targets and sway,
 * while slide() gives a damped camera offset from the same hips and dip. Pad-space points go to
 * world space through DancePlayer.world with the pad's facing and scale.
 */
package com.lanvorio.decocraft.client.music;

import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.music.DancePlayer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DancePose
{
    private static final float IN = 0.16f; // longest time, in seconds, a foot takes to travel onto its pad
    private static final float HOLD = 0.30f; // seconds a foot stays on its pad before heading home
    private static final float LIFT = 3.0f; // arc peak, model pixels
    private static final float STANCE = 2.5f; // hip half-width, model pixels
    private static final double ON_PAD = 0.6d; // reach cap, blocks x scale -- a dancer this far off has left the pad
    // Beat pump: seconds after a beat over which the dip relaxes.
    private static final float PUMP = 0.22f;
    private static final float DIP = 0.8f; // pixels the body dips on a beat

    // --- Step timing.
    private static final float PRE = 0.07f; // the dip starts this much before the beat
    private static final float MIN_IN = 0.06f; // shortest time a foot gets to travel onto its pad

    // --- Hips: who carries the weight.
    private static final float WEIGHT = 0.55f; // how much of the feet's offset the hips follow
    private static final float RISE = 0.35f; // how much of the higher foot's lift the hips follow

    // --- Body.
    private static final float SHOULDER = 5f;
    private static final float SHOULDER_Y = 2f;
    private static final float ARM = 10f;
    private static final double CAMERA_SWAY = 0.6d; // camera strafe as a fraction of the hips'
    private static final double CAMERA_BOB = 0.3d; // camera lift as a fraction of the hips'

    private DancePose()
    {

    }

    /** The dance pad this entity is dancing on right now, or null if it is not the pad's dancer or stands
    off the pad. */
    private static AnimatedTileEntity danceAt(LivingEntity entity, float partial)
    {
        // Only players are ever posed as dancers.
        if (!(entity instanceof Player))
        {
            return null;
        }
        // No entry means this player is not registered as dancing anywhere.
        BlockPos padPos = DancePlayer.DANCERS.get(entity.getUUID());
        if (padPos == null || !(entity.level().getBlockEntity(padPos) instanceof AnimatedTileEntity te))
        {
            return null;
        }
        DancePlayer dance = te.dance();
        // The chart is required because every foot position below is read from its arrays.
        if (dance == null || !dance.playing() || !entity.getUUID().equals(dance.dancer()) || dance.chart() == null)
        {
            return null;
        }
        float[] at = DancePlayer.padCentre(te.getModel());
        if (at == null)
        {
            return null;
        }
        Vec3 world = DancePlayer.world(padPos, facing(te), scale(te), at[0], at[1], at[2]);
        Vec3 pos = entity.getPosition(partial);
        double dx = pos.x - world.x;
        double dz = pos.z - world.z;
        // Reach grows with pad scale: at scale 2 the player must be within 1.2 blocks of the pad
        // centre horizontally, compared squared, and within half a block vertically.
        double reach = ON_PAD * scale(te);
        if (dx * dx + dz * dz > reach * reach || Math.abs(pos.y - world.y) > 0.5d)
        {
            return null;
        }
        return te;
    }

    /** True while {@code entity} should be animated as the dancer on a pad. */
    public static boolean dancing(LivingEntity entity, float partial)
    {
        return danceAt(entity, partial) != null;
    }

    /** The pad's horizontal facing, north if it has none. */
    private static Direction facing(AnimatedTileEntity te)
    {
        return te.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? te.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
    }

    private static float scale(AnimatedTileEntity te)
    {
        // A missing or non-positive scale falls back to 1, so reach and world conversion never
        // collapse to zero.
        return te.getMeta() != null && te.getMeta().scale > 0f ? te.getMeta().scale : 1f;
    }

    /** Camera offset for the dancer at partial tick {@code partial}: a fraction of the hips' world shift,
    lowered by the beat dip. Null when the entity is not dancing. */
    public static Vec3 slide(LivingEntity entity, float partial)
    {
        AnimatedTileEntity et = danceAt(entity, partial);
        if (et == null)
        {
            return null;
        }
        DancePlayer.Chart chart = et.dance().chart();
        BBModel model = et.getModel();
        float[] centre = DancePlayer.padCentre(model);
        float t = et.dance().time(entity.level(), partial);
        Vec3 shift = shift(et, model, chart, centre, t);
        float pump = pulse(chart, t);
        // Same factor apply() uses for avatar render states, so the camera dip matches the
        // rendered dip.
        float scale = entity instanceof Player ? 0.9375f : 1f;
        // At full pump the dip is 0.8 * 0.9375 / 16 = 0.046875 blocks, and CAMERA_BOB cuts it to
        // about 0.014; horizontal sway is 60% of the hips' shift.
        return new Vec3(shift.x * CAMERA_SWAY, (shift.y - pump * DIP * scale / 16f) * CAMERA_BOB, shift.z * CAMERA_SWAY);
    }

    /** Hip shift in world space, as a vector from the pad centre. */
    private static Vec3 shift(AnimatedTileEntity et, BBModel model, DancePlayer.Chart chart, float[] centre, float t)
    {
        float[] left = foot(model, chart, centre, t, 0);
        float[] right = foot(model, chart, centre, t, 1);
        // Hips follow 55% of the feet midpoint's offset: left foot at home (centre + 2.5) and
        // right foot stepped to centre - 6.5 give a midpoint of centre - 2 and dx = -1.1 px.
        float dx = ((left[0] + right[0]) * 0.5f - centre[0]) * WEIGHT;
        float dz = ((left[2] + right[2]) * 0.5f - centre[2]) * WEIGHT;
        float rise = Math.max(left[1] - centre[1], right[1] - centre[1]) * RISE;
        BlockPos padPos = et.getBlockPos();
        Direction facing = facing(et);
        float scale = scale(et);
        // Converting both points and subtracting yields a world vector that already includes the
        // pad's rotation and scale.
        return DancePlayer.world(padPos, facing, scale, centre[0] + dx, centre[1] + rise, centre[2] + dz)
                .subtract(DancePlayer.world(padPos, facing, scale, centre[0], centre[1], centre[2]));
    }

    /** Beat pump 0..1 at time {@code t}: ramps up over {@code PRE} seconds before a beat and relaxes over
    {@code PUMP} seconds after it. */
    private static float pulse(DancePlayer.Chart chart, float t)
    {
        float out = 0f;
        // Searching at t + PRE picks up a beat that lands up to PRE seconds ahead, so the dip can
        // start early.
        int last = lastLanded(chart, t + PRE);
        // Looks back at most four beats and stops at the first whose relax window is over; this
        // relies on chart times being ascending.
        for (int i = last; i >= 0 && i > last - 4; i--)
        {
            float since = t - chart.times[i];
            if (since > PUMP)
            {
                break;
            }
            // Negative `since` is the anticipation phase: ramp up before the beat.
            float k = since < 0f ? 1f + since / PRE : 1f - since / PUMP;
            out = Math.max(out, k * k * (3f - 2f * k)); // smoothstep
        }
        return out;
    }

    /** Pose the rider's rig for the chart at partial tick {@code partial}. False when the entity is not
    dancing on a pad. */
    public static boolean apply(LivingEntity entity, LivingEntityRenderState state, VehicleRiderState rider, float partial)
    {
        AnimatedTileEntity et = danceAt(entity, partial);
        if (et == null)
        {
            return false;
        }
        DancePlayer dance = et.dance();
        DancePlayer.Chart chart = dance.chart();
        BBModel model = et.getModel();
        float[] centre = DancePlayer.padCentre(model);
        BlockPos padPos = et.getBlockPos();
        Direction facing = facing(et);
        float scale = scale(et);

        // Body yaw follows the pad's forward direction.
        Vec3 toward = DancePlayer.world(padPos, facing, scale, 0f, 0f, 16f)
                .subtract(DancePlayer.world(padPos, facing, scale, 0f, 0f, 0f)).normalize();
        // Minecraft yaw convention: +Z is 0 degrees and -X is 90, so the body faces along the
        // pad's model +Z.
        float bodyRot = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
        state.bodyRot = bodyRot;
        // Head yaw relative to the new body yaw.
        state.yRot = Mth.wrapDegrees(Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot) - bodyRot);

        // Rotates world offsets into the model frame.
        float k = state instanceof AvatarRenderState ? 0.9375f : 1f;
        // Undoes the body yaw so modelUnits can express world offsets in the body's own frame.
        Quaternionf inverse = Axis.YP.rotationDegrees(180f - bodyRot).conjugate();
        float t = dance.time(entity.level(), partial);
        float[][] feet = new float[2][];
        float[] fwd = new float[2]; // foot offset from home along the pad's Z
        float[] side = new float[2]; // foot offset from home along the pad's X
        float[] lift = new float[2]; // foot height over home

        for (int i = 0; i < 2; i++)
        {
            feet[i] = foot(model, chart, centre, t, i);
            float[] home = home(centre, i);
            // Offsets are taken from each foot's own home, so a foot standing at home reads zero
            // on all three.
            fwd[i] = feet[i][2] - home[2];
            side[i] = feet[i][0] - home[0];
            lift[i] = feet[i][1] - home[1];
        }

        // Shift the rendered player to the dancer's hips.
        Vec3 slide = shift(et, model, chart, centre, t);
        // Only the render state moves; the entity's real position is left unchanged.
        state.x += slide.x;
        state.y += slide.y;
        state.z += slide.z;

        // Feet targets in world space, relative to where the player stands, then into model units.
        Vec3 standing = entity.getPosition(partial);
        Vec3 at = standing.add(slide);
        // Feet are placed relative to where the player actually stands, not the pad origin: each
        // foot's offset from the pad centre is added to the standing position, then measured from
        // the hips.
        Vec3 namePlate = DancePlayer.world(padPos, facing, scale, centre[0], centre[1], centre[2]);
        for (int i = 0; i < 2; i++)
        {
            Vec3 heel = DancePlayer.world(padPos, facing, scale, feet[i][0], feet[i][1], feet[i][2])
                    .subtract(namePlate).add(standing);
            // Foot 0 drives limb target 2 and foot 1 limb target 3; upperBody uses 0 and 1 for the
            // arms.
            rider.decocraft$setLimbTarget(i == 0 ? 2 : 3, modelUnits(heel, at, inverse, k));
        }

        upperBody(rider, chart, t, fwd, side, lift);

        // The dance sets no lean, so any lean is reset to zero on every posed frame.
        rider.decocraft$setTorsoLean(0f);
        return true;
    }

    private static void upperBody(VehicleRiderState rider, DancePlayer.Chart chart, float t, float[] fwd, float[] side, float[] lift)
    {
        float bob = pulse(chart, t);
        for (int i = 0; i < 2; i++)
        {
            // Each arm swings with the opposite foot and dips on the beat.
            float down = i == 0 ? 1f : -1f;
            // Arm i swings with foot 1 - i: a foot 5 px forward at full pump gives 4.5 + 3 = 7.5;
            // a foot 10 px forward with no pump gives 9, clamped to 8.
            float hand = Mth.clamp(fwd[1 - i] * 0.9f + 3f * bob, -6f, 8f);
            // First angle flips sign per arm and grows on the beat; the second drops with the pump
            // and with the opposite foot's lift.
            float[] angles = {down * (5.5f + 0.75f * bob), 12f - 4f * bob - 0.3f * lift[1 - i], -hand};
            rider.decocraft$setLimbTarget(i == 0 ? 0 : 1, angles);
        }

        // Twist, roll and nod from the feet and the beat.
        float turn = Mth.clamp((fwd[1] - fwd[0]) * 0.06f, -0.35f, 0.35f);
        float tilt = Mth.clamp((side[0] + side[1]) * 0.025f, -0.14f, 0.14f);
        float nod = 0.8f * bob;
        rider.decocraft$setDanceSway(new float[]{turn, tilt, nod});
    }

    /** Index of the latest beat at or before time {@code t}, or -1 before the first. Binary search. */
    private static int lastLanded(DancePlayer.Chart chart, float t)
    {
        int lo = 0;
        // With an empty times array hi starts at -1, the loop never runs and -1 is returned.
        int hi = chart.times.length - 1;
        int found = -1;
        while (lo <= hi)
        {
            int mid = (lo + hi) >>> 1;
            if (chart.times[mid] <= t)
            {
                found = mid;
                lo = mid + 1;
            }
            else
            {
                hi = mid - 1;
            }
        }
        return found;
    }

    private static float[] home(float[] centre, int foot)
    {
        // Foot 0 rests 2.5 px toward +X of the pad centre and foot 1 2.5 px toward -X, both at
        // centre height and depth.
        return new float[]{centre[0] + (foot == 0 ? STANCE : -STANCE), centre[1], centre[2]};
    }

    /** Where {@code foot} is at time {@code t}: travelling onto the pad of its latest charted step before the
    beat, resting there after it, or at home before its first step. */
    private static float[] foot(BBModel model, DancePlayer.Chart chart, float[] centre, float t, int foot)
    {
        float[] home = home(centre, foot);
        int landedOn = -1;
        int before = -1;
        int last = -1;
        float windIn = IN;
        // Keeps the latest step of this foot whose travel has begun; since times ascend, the first
        // step not yet begun ends the scan.
        for (int i = 0; i < chart.times.length; i++)
        {
            if (chart.feet[i] != foot)
            {
                continue;
            }
            // Travel time for this step, shorter when it follows closely on the same foot's previous step.
            float in = last < 0 ? IN : Math.min(IN, Math.max(MIN_IN, (chart.times[i] - chart.times[last]) * 0.7f));
            if (chart.times[i] - in > t)
            {
                break;
            }
            // before tracks the same foot's previous step, which is where the approach starts.
            before = last;
            landedOn = i;
            windIn = in;
            last = i;
        }
        if (landedOn < 0)
        {
            return home;
        }
        float landsAt = chart.times[landedOn];
        if (t >= landsAt)
        {
            return after(model, chart, landedOn, t, home);
        }
        // Approaching: from wherever the previous step left the foot, toward this step's pad.
        float[] from = before < 0 ? home : after(model, chart, before, landsAt - windIn, home);
        // Landing at 2.0 with 0.16 s of travel, t = 1.92 gives 1 - 0.08 / 0.16 = 0.5, halfway.
        return between(from, onPad(model, chart.pads[landedOn], home), 1f - (landsAt - t) / windIn);
    }

    /** Position at time {@code x} after chart step {@code s} has landed: on its pad for {@code HOLD} seconds,
    then easing back home. */
    private static float[] after(BBModel model, DancePlayer.Chart chart, int s, float x, float[] home)
    {
        float[] pad = onPad(model, chart.pads[s], home);
        // Step at 2.0 and x = 2.38: leaving = 0.08, so the foot is halfway home (0.08 / 0.16),
        // lifted on its arc.
        float leaving = x - chart.times[s] - HOLD;
        return leaving <= 0f ? pad : between(pad, home, Math.min(1f, leaving / IN));
    }

    private static float[] onPad(BBModel model, String pad, float[] fallbackRest)
    {
        float[] on = DancePlayer.padTop(model, pad);
        // An unknown pad returns the same home array, so a move between two of these hits the
        // identity check in between() and gets no arc.
        return on == null ? fallbackRest : on;
    }

    /** Smoothstep between two points, lifted by an arc of height {@code LIFT} unless both are the same point. */
    private static float[] between(float[] from, float[] to, float k)
    {
        k = Math.max(0f, Math.min(1f, k));
        float s = k * k * (3f - 2f * k);
        // The identity check is by reference, not value; the arc peaks at k = 0.5 with the full 3
        // px.
        float rise = from == to ? 0f : LIFT * (float) Math.sin(Math.PI * k);
        return new float[]{from[0] + (to[0] - from[0]) * s, from[1] + (to[1] - from[1]) * s + rise, from[2] + (to[2] - from[2]) * s};
    }

    /** World {@code point}, relative to {@code riderPos} and rotated by {@code inverse}, as vanilla model units:
    one block = 16, X and Y negated, Y offset by 1.501 blocks, divided by {@code scale}. */
    private static float[] modelUnits(Vec3 point, Vec3 riderPos, Quaternionf inverse, float scale)
    {
        Vec3 relative = point.subtract(riderPos);
        Vector3f p = inverse.transform(new Vector3f((float) relative.x, (float) relative.y, (float) relative.z));
        // A point at the rider's position with scale 1 maps to (0, 24.016, 0); one block along
        // rotated +Z maps to z = 16.
        return new float[]{16f * (-p.x / scale), 16f * (-p.y / scale + 1.501f), 16f * (p.z / scale)};
    }

}
