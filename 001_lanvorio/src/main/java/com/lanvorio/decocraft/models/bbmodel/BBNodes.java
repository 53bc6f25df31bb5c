/*
 * Turns the children of named outliner groups into numbered node positions, yaws and re-poseable
 * locators. elements and loadAttached scan the model's flat outliner list and take every child of
 * a matching group. They resolve cube references through uuidMap and key each node by its numeric
 * name in a TreeMap, so results come out in ascending order. load and loadTurns map the collected
 * nodes through position and direction, while Attached keeps a locator's raw coordinates and group
 * chain so that now can rebuild its position under a sampled pose. Everything rests on rotateAbout
 * and on parent links and uuidMap being filled before these methods run.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the children of a BBModel's named outliner groups into node positions, node turns
 * and locators with their group chains.
 *
 * <p>A node is placed by walking its parental outliner-group chain outward to the model
 * origin, {@link #rotateAbout}-ing the anchor at every rotated ancestor.
 *
 * <p>All positions come back in block units: model pixels divided by 16 times {@code scale}.
 */
public final class BBNodes {
    private BBNodes() {}

    /** Case-insensitive prefix name filter, e.g. {@code prefix("node")}. */
    public static Predicate<String> prefix(String prefix) {
        // The prefix is lowercased once; null names never match, and "Node3" passes
        // prefix("node").
        final String p = prefix.toLowerCase();
        return name -> name != null && name.toLowerCase().startsWith(p);
    }

    /**
     * Positions of the children of every group whose name passes {@code groupName}, mapped by
     * their numeric name; non-numeric names fall back to encounter order. A scale of 0 counts as 1.
     */
    public static Map<Integer, Vec3> load(BBModel model, float scale, Predicate<String> groupName) {
        Map<Integer, Vec3> nodes = new TreeMap<>();
        // Only load guards against zero, so a zero scale here cannot collapse every position onto
        // the origin; position and Attached use the scale as given.
        float s = scale == 0 ? 1f : scale;
        for (Map.Entry<Integer, BBModelParts.ElementBase> e : elements(model, groupName).entrySet())
            nodes.put(e.getKey(), position(e.getValue(), s));
        return nodes;
    }

    /**
     * Per-node yaw in degrees: the node's {@code -Z} axis turned by the node's own rotation and
     * every ancestral group's rotation, projected onto the horizontal plane and kept within
     * {@code [-180, 180)}.
     */
    public static Map<Integer, Float> loadTurns(BBModel model, Predicate<String> groupName) {
        Map<Integer, Float> turns = new TreeMap<>();
        for (Map.Entry<Integer, BBModelParts.ElementBase> e : elements(model, groupName).entrySet()) {
            BBModelParts.ElementBase node = e.getValue();
            float[] d = {0f, 0f, -1f}; // element-local "front" is -Z
            // A null or all-zero node rotation leaves the front pointing at -Z.
            if (node.rotation != null && (node.rotation.x != 0 || node.rotation.y != 0 || node.rotation.z != 0))
                rotateAbout(d, new Vector3(0, 0, 0), node.rotation.x, node.rotation.y, node.rotation.z);
            // Ancestral groups are applied from the node's parent outward.
            d = direction(d, node.parent);
            // With no rotation anywhere, d = (0, 0, -1) and -d[0] is -0.0, so atan2 gives -180;
            // minus 180 is -360, which the wrap below turns into 0. A node turned 90 degrees about
            // Y points along -X, giving 90 from atan2 and a yaw of -90.
            float turn = (float) Math.toDegrees(Math.atan2(-d[0], d[2])) - 180f;
            // atan2 spans (-180, 180], so after the 180 shift the value lies in (-360, 0]; adding
            // 360 below -180 folds it into range.
            turns.put(e.getKey(), turn < -180f ? turn + 360f : turn);
        }
        return turns;
    }

    private static Map<Integer, BBModelParts.ElementBase> elements(BBModel model, Predicate<String> groupName) {
        Map<Integer, BBModelParts.ElementBase> nodes = new TreeMap<>();
        // A null model or null flat list gives an empty map rather than an error.
        if (model == null || model.outlinerFlatList == null) return nodes;
        for (BBModelParts.ElementBase element : model.outlinerFlatList) {
            // Only direct children of a matching group are taken; a group that fails the name test
            // or has no children adds nothing.
            if (!(element instanceof BBModelParts.OutlinerGroup group) || !groupName.test(group.name)
                    || group.children == null) continue;
            for (BBModelParts.OutlinerNode child : group.children) {
                BBModelParts.ElementBase node;
                // Locators are used as they are and cube references are swapped for their element;
                // nested groups and any other node kind are skipped.
                if (child instanceof BBModelParts.Locator l) node = l;
                else if (child instanceof BBModelParts.OutlinerCube ref) {
                    node = model.uuidMap.get(ref.uuid);
                    if (node == null) {
                        // An unresolved UUID is logged and skipped, so the remaining nodes still
                        // load.
                        Decocraft.LOGGER.warn("Could not find element for cube UUID: {}", ref.uuid);
                        continue;
                    }
                } else continue;
                // A node named "3" gets key 3, while a name like "tip" takes the count of nodes
                // collected so far; a later node whose key is already present replaces the earlier
                // one.
                nodes.put(number(node.name, nodes.size()), node);
            }
        }
        return nodes;
    }

    private static int number(String name, int fallback) {
        try {
            // Surrounding spaces are trimmed, so " 7 " parses to 7.
            return Integer.parseInt(name.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** A node's model rest position with every ancestral group rotation applied, in block units. */
    public static Vec3 position(BBModelParts.ElementBase element, float scale) {
        // Locators use position; elements use position and fall back to from; groups and any other
        // kind yield no anchor.
        Vector3 v = element instanceof BBModelParts.Locator l ? l.position
                : element instanceof BBModelParts.Element e ? (e.position != null ? e.position : e.from) : null;
        // A node with no anchor is placed at the origin.
        if (v == null) return Vec3.ZERO;

        float[] p = {v.x, v.y, v.z};
        // Only the ancestors' rotations are applied here, from the innermost group outward; the
        // element's own rotation is not.
        for (BBModelParts.OutlinerGroup g = element.parent; g != null; g = g.parent) {
            rotateAbout(p, g);
        }

        // Converts pixels to blocks: p = (8, 16, 0) gives (0.5, 1, 0) at scale 1 and (1, 2, 0) at
        // scale 2.
        return new Vec3(p[0] / 16 * scale, p[1] / 16 * scale, p[2] / 16 * scale);
    }

    /**
     * A locator's name, raw position and ancestral group chain, so its position can be
     * re-derived under an animation pose.
     */
    public record Attached(String name, float[] raw, List<BBModelParts.OutlinerGroup> chain) {
        /** This locator's rest position, in block units. */
        public Vec3 rest(float scale) {
            return now(null, scale);
        }

        /** This locator's position under {@code pose}, in block units: {@code raw} turned about
         *  every ancestral group's origin by that group's {@link #degrees}. */
        public Vec3 now(@Nullable Map<UUID, Map<BBModelParts.Channel, float[]>> pose, float scale) {
            // Works on a copy so that raw keeps the rest position across repeated calls.
            float[] p = {raw[0], raw[1], raw[2]};
            for (BBModelParts.OutlinerGroup g : chain) {
                // A group without an origin is skipped, even when the pose rotates it.
                if (g.origin == null) continue;
                // A null pose, a group without a UUID or a group missing from the pose leaves only
                // the static rotation.
                float[] r = degrees(g, pose == null || g.uuid == null ? null : pose.get(g.uuid));
                rotateAbout(p, g.origin, r[0], r[1], r[2]);
            }
            return new Vec3(p[0] / 16 * scale, p[1] / 16 * scale, p[2] / 16 * scale);
        }
    }

    /** A group's current turn in degrees: its static rotation combined with the sampled
     *  rotation channel (X and Y subtracted, Z added). */
    public static float[] degrees(BBModelParts.OutlinerGroup g, @Nullable Map<BBModelParts.Channel, float[]> sampled) {
        float rx = g.rotation != null ? g.rotation.x : 0;
        float ry = g.rotation != null ? g.rotation.y : 0;
        float rz = g.rotation != null ? g.rotation.z : 0;
        float[] rot = sampled != null ? sampled.get(BBModelParts.Channel.ROTATION) : null;
        // Example: a static rotation of (10, 20, 30) and a sampled rotation of (5, 3, 2) give (5,
        // 17, 32).
        if (rot != null) { rx -= rot[0]; ry -= rot[1]; rz += rot[2]; }
        return new float[]{rx, ry, rz};
    }

    /**
     * Every locator with a position among the children of the groups passing {@code groupName},
     * with its group chain, ordered by numeric name (encounter order as fallback).
     */
    public static List<Attached> loadAttached(BBModel model, Predicate<String> groupName) {
        Map<Integer, Attached> byNumber = new TreeMap<>();
        // Null inputs give an immutable empty list; otherwise the result is a new ArrayList.
        if (model == null || model.outlinerFlatList == null) return List.of();
        for (BBModelParts.ElementBase element : model.outlinerFlatList) {
            if (!(element instanceof BBModelParts.OutlinerGroup group) || !groupName.test(group.name)
                    || group.children == null) continue;
            for (BBModelParts.OutlinerNode child : group.children) {
                BBModelParts.Locator locator;
                if (child instanceof BBModelParts.Locator l) locator = l;
                else if (child instanceof BBModelParts.OutlinerCube ref
                        && model.uuidMap.get(ref.uuid) instanceof BBModelParts.Locator resolved) locator = resolved;
                else continue;
                // Locators without a position are left out rather than placed at the origin.
                if (locator.position == null) continue;
                List<BBModelParts.OutlinerGroup> chain = new ArrayList<>();
                // The chain is stored innermost group first, the same order in which now applies
                // the turns.
                for (BBModelParts.OutlinerGroup g = locator.parent; g != null; g = g.parent) chain.add(g);
                // Keys follow the same rule as elements, numeric name or else the count so far, so
                // a duplicate key replaces the earlier entry.
                byNumber.put(number(locator.name, byNumber.size()),
                        new Attached(locator.name,
                                new float[]{locator.position.x, locator.position.y, locator.position.z}, chain));
            }
        }
        return new ArrayList<>(byNumber.values());
    }

    /**
     * A point of an element turned by the element's own rotation about its origin, then by
     * every ancestral group's rotation.
     */
    public static float[] placed(BBModelParts.Element element, float x, float y, float z) {
        float[] p = {x, y, z};

        // The element's own turn comes first, about its own origin, then each ancestor group's
        // turn from the innermost outward.
        if (element.rotation != null && element.origin != null) {
            rotateAbout(p, element.origin, element.rotation.x, element.rotation.y, element.rotation.z);
        }

        for (BBModelParts.OutlinerGroup g = element.parent; g != null; g = g.parent) {
            rotateAbout(p, g);
        }

        return p;
    }

    /** Turns {@code p} by the group's rotation about its origin. */
    public static void rotateAbout(float[] p, BBModelParts.OutlinerGroup group) {
        // A group lacking a rotation or an origin leaves p unchanged.
        if (group.rotation == null || group.origin == null) return;

        rotateAbout(p, group.origin,
                group.rotation.x, group.rotation.y, group.rotation.z);
    }

    /** Turns {@code p} about {@code origin} by the XYZ Euler angles (degrees), X then Y then Z. */
    public static void rotateAbout(float[] p, Vector3 origin, float rx, float ry, float rz) {

        // All-zero angles return before any trigonometry, so p stays exactly as it was.
        if (rx == 0 && ry == 0 && rz == 0) return;

        // Coordinates are taken relative to the origin so the turn pivots there.
        float x = p[0] - origin.x;
        float y = p[1] - origin.y;
        float z = p[2] - origin.z;

        // X turn mixes y and z: rx = 90 sends the relative point (0, 1, 0) to about (0, 0, 1).
        if (rx != 0) {
            double a = Math.toRadians(rx);
            float c = (float) Math.cos(a), s = (float) Math.sin(a);
            float ny = y * c - z * s, nz = y * s + z * c;
            y = ny; z = nz;
        }

        // Y turn mixes x and z: ry = 90 sends (0, 0, -1) to about (-1, 0, 0).
        if (ry != 0) {
            double a = Math.toRadians(ry);
            float c = (float) Math.cos(a), s = (float) Math.sin(a);
            float nx = x * c + z * s, nz = -x * s + z * c;
            x = nx; z = nz;
        }

        // Z turn mixes x and y: rz = 90 sends (1, 0, 0) to about (0, 1, 0).
        if (rz != 0) {
            double a = Math.toRadians(rz);
            float c = (float) Math.cos(a), s = (float) Math.sin(a);
            float nx = x * c - y * s, ny = x * s + y * c;
            x = nx; y = ny;
        }

        // Shifts back by the origin and writes the result into p in place.
        p[0] = x + origin.x; p[1] = y + origin.y; p[2] = z + origin.z;
    }

    /** Where a direction vector points once ancestral group rotations turn it. */
    public static float[] direction(float[] d, BBModelParts.OutlinerGroup group) {
        float[] p = {d[0], d[1], d[2]};
        // rotate the direction as an offset from each group's origin, so only the rotation applies
        for (BBModelParts.OutlinerGroup g = group; g != null; g = g.parent) {
            // Groups lacking a rotation or an origin are passed over, but the walk continues to
            // their parents.
            if (g.rotation == null || g.origin == null) continue;
            float[] q = {p[0] + g.origin.x, p[1] + g.origin.y, p[2] + g.origin.z};
            rotateAbout(q, g);
            // Example: for d = (0, 0, -1) and a group turned 90 degrees about Y with origin (8, 0,
            // 8), q = (8, 0, 7) turns to about (7, 0, 8), giving p = (-1, 0, 0).
            p[0] = q[0] - g.origin.x; p[1] = q[1] - g.origin.y; p[2] = q[2] - g.origin.z;
        }
        return p;
    }
}
