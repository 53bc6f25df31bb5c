/*
 * Maps bone names to roles and implements the built-in roles. Lookup walks a bone's name tokens
 * against a registration-ordered table, while ancestor walks decide whether a bone is nested
 * detail or sits under a steering bone. At bind time each role derives an axis, a sign and
 * sometimes a radius from the model's cube geometry and the vehicle's forward vector. At pose time
 * it turns the vehicle state's distance or steer value into degrees. Bind must run before pose,
 * because pose reads only what bind stored.
 */
package com.lanvorio.decocraft.common.vehicles.roles;

import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-part model motion: each role animates a part off the {@link VehicleState}.
 *
 * <p>Roles bind by name fragment and fix a rotation axis and sign once at bind. Wheels spin by the
 * angle {@code 360 * distance / (2 pi R)} from the bone's measured vertical radius, steering bones
 * and handlebars follow the steer value, and pedals spin scaled by the pedal ratio.
 */
public final class BoneRoles {

    /**
     * Insertion order matters because the prefix pass in of() returns the first matching key.
     * Re-registering a token replaces its role but keeps the token's original position.
     */
    private static final Map<String, BoneRole> ROLES = new LinkedHashMap<>();

    private BoneRoles() {
    }

    static {
        // "steer" is registered before "steering", so a name like "steeringcol" that has no exact
        // token match resolves by prefix to Steer, not Handlebar.
        register("wheel", new Wheel());
        register("steer", new Steer());
        register("handlebar", new Handlebar());
        register("steering", new Handlebar());
        register("pedal", new Pedal());
        register("crank", new Pedal());
    }

    /** Register a custom role. It claims any bone whose name carries {@code token} (case-insensitive). */
    public static void register(String token, BoneRole role) { ROLES.put(token.toLowerCase(), role); }

    /** The role for a bone by exact token, else by fragment prefix (so {@code wheel_rl} finds "wheel"). */
    public static BoneRole of(BBModelParts.OutlinerGroup g) {
        // The exact pass wins before any prefix is tried. For "steering_wheel", the token
        // "steering" matches exactly and yields Handlebar, even though "wheel" is also present.
        String[] tokens = BoneRole.tokens(g);
        for (String t : tokens) {
            BoneRole r = ROLES.get(t);
            if (r != null) return r;
        }
        // The second pass takes the first token, in name order, that starts with any registered
        // key, checking keys in registration order. So "wheelfront" finds Wheel.
        for (String t : tokens)
            for (var e : ROLES.entrySet())
                if (t.startsWith(e.getKey())) return e.getValue();
        return null;
    }

    /** True when some ancestor of {@code g} is the same role family, so {@code g} is visual sub-detail, not its own part. */
    public static boolean nestedInSameRole(BBModelParts.OutlinerGroup g, BoneRole role) {
        for (BBModelParts.OutlinerGroup p = g.parent; p != null; p = p.parent) {
            BoneRole pr = of(p);
            // The class check runs both ways, so Steer and its subclass Handlebar count as one
            // family, while Wheel and Pedal stay separate. Every ancestor up to the root is
            // tested, not just the parent.
            if (pr != null && (pr.getClass().isAssignableFrom(role.getClass()) || role.getClass().isAssignableFrom(pr.getClass()))) return true;
        }
        return false;
    }

    /** Spin about the local X or Z axis lying across world forward, with a sign that spins forward, both once at bind. */
    static void bindSpin(BoneBinding b, float[] forward) {
        // When |x| and |z| of forward are equal, the bone spins about local x, as if forward lay
        // along z.
        boolean alongZ = Math.abs(forward[2]) >= Math.abs(forward[0]);
        b.axis = alongZ ? 0 : 2;
        float[] rolling = alongZ ? new float[] { 1f, 0f, 0f } : new float[] { 0f, 0f, 1f };
        float[] settled = BBNodes.direction(rolling, b.group);
        // This is the negated y component of settled × forward. Example: settled (1,0,0) and
        // forward (0,0,1) give 1, so the sign is +1. A bone mirrored so that settled is (-1,0,0)
        // gets -1.
        float spinSign = -settled[2] * forward[0] + settled[0] * forward[2];
        b.sign = spinSign < 0 ? -1f : 1f;
    }

    /** True if any ancestor is a steerer. */
    public static boolean steered(BBModelParts.OutlinerGroup g) {
        for (BBModelParts.OutlinerGroup p = g.parent; p != null; p = p.parent)
            if (of(p) instanceof Steer) return true;
        return false;
    }

    /** Largest authored-space vertical distance (in pixels) from the pivot to a cube face below the group. */
    static float verticalRadius(BBModelParts.OutlinerGroup group, BBModel model) {
        float[] max = {0f};
        // The one-element array lets the recursive walk share a running maximum. The distance is
        // absolute, so cube faces above the pivot count as well as those below.
        reach(group, model, group.origin.y, max);
        return max[0];
    }

    private static void reach(BBModelParts.OutlinerGroup group, BBModel model, float pivotY, float[] max) {
        if (group.children == null) return;
        for (BBModelParts.OutlinerNode child : group.children) {
            if (child instanceof BBModelParts.OutlinerGroup sub) {
                reach(sub, model, pivotY, max);
            } else if (child instanceof BBModelParts.OutlinerCube cube) {
                var e = model.uuidMap.get(cube.uuid);
                // Cubes whose uuid maps to something other than an Element, or that lack from/to,
                // add nothing. A group with no qualifying cubes therefore measures 0.
                if (e instanceof BBModelParts.Element elem && elem.from != null && elem.to != null) {
                    // Vertical span only.
                    max[0] = Math.max(max[0], Math.abs(elem.from.y - pivotY));
                    max[0] = Math.max(max[0], Math.abs(elem.to.y - pivotY));
                }
            }
        }
    }

    /** Rolls an even spin by angle {@code 360 * distance / (2 pi R)} about the bound axis. */
    public static final class Wheel implements BoneRole {
        @Override public boolean bind(BoneBinding b, BBModel model, float scale, float[] forward) {
            float px = verticalRadius(b.group, model);
            if (px <= 0) return false; // not a rolling piece
            // Pixels become blocks at 16 per block and are then multiplied by the model scale.
            // Example: 8 px at scale 1 gives a radius of 0.5.
            b.radius = px / 16f * scale;
            bindSpin(b, forward);
            b.steered = steered(b.group);
            return true;
        }

        @Override public void pose(BoneBinding b, VehicleState s, VehicleKind kind, float partial, float[] out) {
            // With radius 0.5 the circumference is about 3.14. A distance of 3.14 is then one
            // turn, or 360 degrees about the bound axis.
            float turns = s.distance(partial) / (float) (2 * Math.PI * b.radius);
            out[b.axis] = b.sign * turns * 360f;
        }
    }

    /** Yaw about stored Y from the steering value. */
    public static class Steer implements BoneRole {
        /**
         * For a bone whose local up stays upright (world y near 1), the sign is -1. It becomes +1
         * only when that up's world y is below -0.5.
         */
        @Override public boolean bind(BoneBinding b, BBModel model, float scale, float[] forward) {
            // Flip the sign when the bone's local up points downward.
            b.sign = BBNodes.direction(new float[] { 0f, 1f, 0f }, b.group)[1] < -0.5f ? 1f : -1f;
            return true;
        }

        @Override public void pose(BoneBinding b, VehicleState s, VehicleKind kind, float partial, float[] out) {
            out[1] = b.sign * s.steer(partial);
        }
    }

    /** Steers about the local axis closest to a backward-leaning up, scaled by the handlebar ratio. */
    public static final class Handlebar extends Steer {
        @Override public boolean bind(BoneBinding b, BBModel model, float scale, float[] forward) {
            // Yaw about the local axis best aligned with up leaning back against forward; the sign
            // follows which way that axis points.
            float fx = -0.5f * forward[0], fy = 1f, fz = -0.5f * forward[2];
            // These defaults hold if every local axis scores 0, leaving yaw about y with sign -1,
            // the same as an upright Steer.
            float best = 0f;
            b.axis = 1;
            b.sign = -1f;
            for (int a = 0; a < 3; a++) {
                float[] u = new float[3];
                u[a] = 1f;
                float[] d = BBNodes.direction(u, b.group);
                float score = d[0] * fx + d[1] * fy + d[2] * fz;
                // A strictly greater score is needed to switch, so on a tie the lower axis index
                // is kept. Example: an unrotated bone with forward (0,0,1) scores x 0, y 1, z
                // -0.5, so it picks y with sign -1.
                if (Math.abs(score) > Math.abs(best)) { best = score; b.axis = a; b.sign = score > 0 ? -1f : 1f; }
            }
            return true;
        }

        @Override public void pose(BoneBinding b, VehicleState s, VehicleKind kind, float partial, float[] out) {
            // Only the chosen axis component is written. Other entries of out keep whatever the
            // caller placed there.
            out[b.axis] = b.sign * s.steer(partial) * kind.handlebar_ratio;
        }
    }

    /** Spins like a wheel scaled by the kind's pedal ratio. */
    public static final class Pedal implements BoneRole {
        @Override public boolean bind(BoneBinding b, BBModel model, float scale, float[] forward) {
            // Pedals share the wheel's axis and sign choice. Unlike Wheel, this bind never rejects
            // a bone.
            bindSpin(b, forward);
            return true;
        }

        @Override public void pose(BoneBinding b, VehicleState s, VehicleKind kind, float partial, float[] out) {
            if (b.radius <= 0) return;
            float turns = s.distance(partial) / (float) (2 * Math.PI * b.radius);
            out[b.axis] = b.sign * turns * 360f * kind.pedal_ratio;
        }
    }
}
