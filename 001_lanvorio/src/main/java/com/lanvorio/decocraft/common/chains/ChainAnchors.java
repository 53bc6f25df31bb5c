/*
 * Computes snap points for chain ends: a 3x3 grid just in front of a block face, and dots spaced
 * along a polyline. The snap methods build the candidate dots and return the one nearest the
 * target by squared distance. All methods are static and share no state.
 */
package com.lanvorio.decocraft.common.chains;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

//Geometry for anchor dots on block faces and along curves.
public final class ChainAnchors {

    //How far face anchors sit out from the block face, in blocks.
    public static final double FACE_OFFSET = 0.05;

    //Anchor spacing along a curve, in blocks.
    public static final double CURVE_SPACING = 0.5;

    //Minimum distance of the inner curve anchors from either end of the curve.
    public static final double ENDPOINT_CLEARANCE = 0.25;

    private ChainAnchors() {}

    //The 3x3 anchor grid on a block face, half a block apart, slightly in front of the face. Y-faces use the x axis as their first tangent, side faces go upright.
    public static List<Vec3> faceAnchors(BlockPos pos, Direction face) {
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // 0.55 is half a block to reach the face plus 0.05 in front of it.
        Vec3 center = Vec3.atCenterOf(pos).add(normal.scale(0.55));
        Vec3 u = face.getAxis() == Direction.Axis.Y ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // v is perpendicular to both the normal and u. For the UP face, (0,1,0) × (1,0,0) gives
        // (0,0,-1).
        Vec3 v = normal.cross(u);
        List<Vec3> dots = new ArrayList<>(9);
        // Steps of -1, 0 and 1 times 0.5 place dots at the face centre, the edge midpoints and the
        // corners. The u index is the outer loop, so the list runs in that order.
        for (int du = -1; du <= 1; du++) {
            for (int dv = -1; dv <= 1; dv++) {
                dots.add(center.add(u.scale(du * 0.5)).add(v.scale(dv * 0.5)));
            }
        }
        return dots;
    }

    //The face-grid dot nearest a surface hit point.
    public static Vec3 snapToFace(BlockPos pos, Direction face, Vec3 hit) {
        return nearest(faceAnchors(pos, face), hit);
    }

    //Anchor dots along a polyline curve: both ends, plus dots every CURVE_SPACING of walked length that keep ENDPOINT_CLEARANCE from both ends. Empty when there are fewer than two points.
    public static List<Vec3> curveAnchors(List<Vec3> curvePoints) {
        List<Vec3> dots = new ArrayList<>();
        if (curvePoints == null || curvePoints.size() < 2) {
            return dots;
        }
        // The total length is needed before walking, so dots too close to the far end can be
        // rejected.
        double total = 0;
        for (int i = 0; i < curvePoints.size() - 1; i++) {
            total += curvePoints.get(i).distanceTo(curvePoints.get(i + 1));
        }
        dots.add(curvePoints.get(0));
        double walked = 0;
        // next is the arc length of the next candidate dot; it carries across segments, so spacing
        // is measured along the whole curve.
        double next = CURVE_SPACING;
        for (int i = 0; i < curvePoints.size() - 1; i++) {
            Vec3 a = curvePoints.get(i);
            Vec3 b = curvePoints.get(i + 1);
            double seg = a.distanceTo(b);
            //Degenerate segments add no length
            if (seg < 1e-8) {
                continue;
            }
            // For two points 1.2 apart, candidates are 0.5, which is kept because it lies within
            // 0.25..0.95, and 1.0, which is dropped. The result is start, 0.5 point, end.
            for (; next <= walked + seg; next += CURVE_SPACING) {
                if (next >= ENDPOINT_CLEARANCE && next <= total - ENDPOINT_CLEARANCE) {
                    // t is the candidate's fraction of the way along this segment, always between
                    // 0 and 1 here.
                    double t = (next - walked) / seg;
                    dots.add(a.add(b.subtract(a).scale(t)));
                }
            }
            walked += seg;
        }
        // The end point is always added, even when it equals the start.
        dots.add(curvePoints.get(curvePoints.size() - 1));
        return dots;
    }

    //The curve dot nearest the given point; the point itself when the curve has no dots.
    public static Vec3 snapToCurve(List<Vec3> curvePoints, Vec3 point) {
        List<Vec3> dots = curveAnchors(curvePoints);
        return dots.isEmpty() ? point : nearest(dots, point);
    }

    private static Vec3 nearest(List<Vec3> dots, Vec3 target) {
        // Needs at least one dot; on ties the earlier dot wins because only a strictly smaller
        // distance replaces it.
        Vec3 best = dots.get(0);
        double bestSq = best.distanceToSqr(target);
        for (int i = 1; i < dots.size(); i++) {
            double d = dots.get(i).distanceToSqr(target);
            if (d < bestSq) {
                bestSq = d;
                best = dots.get(i);
            }
        }
        return best;
    }
}
