/*
 * Builds a list of points that approximates a hanging cable between two positions. X and Z move
 * linearly from start to end, while Y follows the straight line plus a parabolic dip scaled by the
 * horizontal distance. The level-aware overload halves the sag for as long as an interior point
 * lands in a solid-rendering block. If no sag clears, it ends with a straight line.
 */
package com.lanvorio.decocraft.utils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CatenaryMath {

    // Controls how much the cable sags, relative to the horizontal distance between the endpoints.
    private static final float SAG_FACTOR = 0.15f;

    // When sagging into a block, retry with milder sags this many times.
    private static final int MAX_SAG_ITERATIONS = 8;

    // Up to this horizontal distance between the endpoints the cable runs taut.
    private static final float TAUT_DISTANCE = 1f;
    // From this horizontal distance on the cable sags by the full sag factor.
    private static final float FULL_SAG_DISTANCE = 2f;

    /**
     * Applies the default sag without consulting any world, so the curve may pass through blocks.
     */
    public static List<Vec3> getCurvePoints(Vec3 from, Vec3 to, int segments) {
        return getCurvePoints(from, to, segments, SAG_FACTOR);
    }

    public static List<Vec3> getCurvePoints(Vec3 from, Vec3 to, int segments, Level level) {
        // Start with the normal sag; if the curve would dip into a block (e.g. laid along the ground),
        // progressively straighten it out.
        float sagFactor = SAG_FACTOR;
        // Tries sag factors 0.15, 0.075, 0.0375 and so on, eight in all, the mildest about 0.0012,
        // before the flat fallback below.
        for (int i = 0; i < MAX_SAG_ITERATIONS; i++) {
            List<Vec3> points = getCurvePoints(from, to, segments, sagFactor);
            if (!curveIntersectsBlocks(points, level)) {
                return points;
            }
            sagFactor *= 0.5f;
        }
        // Last resort: fully flat (straight) curve between the endpoints
        return getCurvePoints(from, to, segments, 0f);
    }

    /**
     * Returns segments + 1 points; t runs from 0 to 1, so the first and last points sit on from
     * and to, up to rounding.
     */
    private static List<Vec3> getCurvePoints(Vec3 from, Vec3 to, int segments, float sagFactor) {
        List<Vec3> points = new ArrayList<>();
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        float horizontalDistance = (float) Math.sqrt(dx * dx + dz * dz);

        // When the two connectors are close together the cable does not sag; the sag grows in between
        // TAUT_DISTANCE and FULL_SAG_DISTANCE and is applied fully beyond that.
        float sagRamp = Math.clamp((horizontalDistance - TAUT_DISTANCE) / (FULL_SAG_DISTANCE - TAUT_DISTANCE),
                0f, 1f);
        // For example, a horizontal distance of 1.5 gives a ramp of 0.5, so the default factor
        // becomes 0.075; at 1 or less the curve is a straight line whatever factor is passed.
        float effectiveSagFactor = sagFactor * sagRamp;

        for (int i = 0; i <= segments; i++) {
            float t = i / (float) segments;

            // Linear interpolation for X and Z
            double x = from.x + (to.x - from.x) * t;
            double z = from.z + (to.z - from.z) * t;

            // Catenary-like curve for y using a quadratic sag
            double y = from.y + (to.y - from.y) * t + calculateSag(t, horizontalDistance, effectiveSagFactor);

            points.add(new Vec3(x, y, z));
        }
        return points;
    }

    /**
     * Traced at the midpoint t = 0.5 with distance 4 and factor 0.15: -0.15 * 4 * 4 * 0.25 = -0.6,
     * so the cable hangs 0.6 blocks below the straight line.
     */
    private static float calculateSag(float t, float distance, float sagFactor) {
        // A parabolic sag that is 0 at the endpoints (t=0 and t=1) and maximum in the middle.
        // The multiplier '4' makes the peak of (t*(1-t)) equal to 1.
        return -sagFactor * distance * 4 * t * (1 - t);
    }

    private static boolean curveIntersectsBlocks(List<Vec3> points, Level level) {
        // Ignore the endpoints: the cable legitimately attaches to block surfaces there
        for (int i = 1; i < points.size() - 1; i++) {
            Vec3 point = points.get(i);
            BlockPos blockPos = BlockPos.containing(point);
            // Only blocks that are both non-air and solid-rendering count as an obstruction; any
            // other block lets the curve through.
            if (!level.getBlockState(blockPos).isAir() && level.getBlockState(blockPos).isSolidRender()) {
                return true;
            }
        }
        return false;
    }
}
