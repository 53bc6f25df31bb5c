/*
 * Builds per-seat rider rigs from a blockbench model and turns its animations into per-part rider
 * poses. load scans the flat outliner for rider groups, and build attaches to each one the bones
 * found by name and its matching animation clips. pose and headShift both go through sample to
 * blend the clips at a given time and steer value, then walk each bone's parent chain to get a
 * pivot and a composed rotation. Positions stay in model units (sixteenths of a block) until the
 * final conversion; the clip fields are assigned here only during build.
 */
package com.lanvorio.decocraft.common.vehicles;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.models.bbmodel.BBAnimationSampler;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * One seat's rig, read off the blockbench model. A {@code rider_<name>} group
 * marks the seat, and the rider is posed by the model's animations:
 * {@code driver_idle}/{@code driver_steer_left}/{@code driver_steer_right} for
 * the driver, or the {@code passenger_idle*} set for passengers. Bones are
 * matched to parts by their names (head, body/torso, left/right arm and leg).
 */
public final class RiderRig {
    /** Drop from the seat node to the rider's origin, in block units. */
    private static final float ATTACHMENT = 0.6f;

    /** Height of the rest rider mesh's origin above the rider origin, in block units. */
    public static final float MODEL_Y_SHIFT = 1.501f;

    /**
     * Ordinals index the arrays that pose returns, so reordering these constants changes the
     * layout callers read.
     */
    public enum Part { HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG }

    public final BBModelParts.OutlinerGroup root;
    public final boolean driver;
    /** Index among the passenger seats, 0 for the driver. */
    public final int order;
    /**
     * Holds the first group found for each part in a depth-first walk under the seat group; later
     * groups naming the same part are ignored.
     */
    public final Map<Part, BBModelParts.OutlinerGroup> bones = new EnumMap<>(Part.class);

    /**
     * Driver clips; each stays null when the model has no clip with that key, and sample then adds
     * no layer for it.
     */
    public BBAnimationSampler idle;
    public BBAnimationSampler steerLeft;
    public BBAnimationSampler steerRight;
    /** Passenger idles sorted by name, an occupant takes one by its UUID hash. */
    public final List<BBAnimationSampler> idles = new ArrayList<>();

    private RiderRig(BBModelParts.OutlinerGroup root, boolean driver, int order) {
        this.root = root;
        this.driver = driver;
        this.order = order;
    }

    /** The seat, block units from the vehicle origin, at the given scale. */
    public Vec3 seat(float scale) {
        // Origins are in sixteenths of a block, so an origin of (8, 24, 0) at scale 1 gives (0.5,
        // 1.5, 0).
        return new Vec3(root.origin.x / 16f * scale, root.origin.y / 16f * scale, root.origin.z / 16f * scale);
    }

    /** Every {@code rider_<name>} group in the model, driver first then by name. */
    public static List<RiderRig> load(BBModel model) {
        List<RiderRig> rigs = new ArrayList<>();
        // A model without a flat outliner yields an empty list rather than failing.
        if (model.outlinerFlatList == null) return rigs;
        List<BBModelParts.OutlinerGroup> passengers = new ArrayList<>();
        BBModelParts.OutlinerGroup driverRoot = null;
        for (BBModelParts.ElementBase e : model.outlinerFlatList) {
            if (!(e instanceof BBModelParts.OutlinerGroup g) || g.name == null) continue;
            String name = g.name.toLowerCase(Locale.ROOT);
            if (!name.startsWith("rider_")) continue;
            // Any rider group whose name contains driver becomes the driver; if several do, the
            // last in list order wins and the others are dropped rather than made passengers.
            if (name.contains("driver")) driverRoot = g;
            else passengers.add(g);
        }
        // Case-insensitive name order gives passengers a stable order, so rider_a gets 0 and
        // rider_b gets 1; names are non-null because the loop skipped null ones.
        passengers.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        // The driver and the first passenger both get order 0; the driver flag tells them apart.
        if (driverRoot != null) rigs.add(build(model, driverRoot, true, 0));
        for (int i = 0; i < passengers.size(); i++) {
            rigs.add(build(model, passengers.get(i), false, i));
        }
        return rigs;
    }

    private static RiderRig build(BBModel model, BBModelParts.OutlinerGroup root, boolean driver, int order) {
        RiderRig rig = new RiderRig(root, driver, order);
        collectBones(rig, root, model);
        // Without animations the rig keeps null clips and an empty idles list, so animated()
        // reports false.
        if (model.animations != null) {
            List<BBAnimationSampler> passengerIdles = new ArrayList<>();
            for (BBModelParts.Animation anim : model.animations) {
                // Only the part after the last dot names the clip.
                String key = anim.name == null ? "" : anim.name.toLowerCase(Locale.ROOT);
                // A name such as "animation.car.driver_idle" becomes "driver_idle"; a name with no
                // dot is used whole, and a null name becomes the empty key, which matches nothing.
                int dot = key.lastIndexOf('.');
                if (dot >= 0) key = key.substring(dot + 1);
                if (driver) {
                    // If two clips share a key, the later one replaces the earlier.
                    if (key.equals("driver_idle")) rig.idle = new BBAnimationSampler(anim);
                    else if (key.equals("driver_steer_left")) rig.steerLeft = new BBAnimationSampler(anim);
                    else if (key.equals("driver_steer_right")) rig.steerRight = new BBAnimationSampler(anim);
                } else if (key.startsWith("passenger_idle")) {
                    // Matched by prefix, so passenger_idle and passenger_idle2 both qualify; each
                    // passenger rig gets its own samplers for the same clips.
                    passengerIdles.add(new BBAnimationSampler(anim));
                }
            }
            // Sorting by name gives each clip a fixed index, so idleFor picks the same clip for a
            // UUID across loads.
            passengerIdles.sort((a, b) -> a.animation().name.compareToIgnoreCase(b.animation().name));
            rig.idles.addAll(passengerIdles);
        }
        return rig;
    }

    /**
     * Parents are checked before their children, so an outer group wins over a nested group naming
     * the same part.
     */
    private static void collectBones(RiderRig rig, BBModelParts.OutlinerGroup group, BBModel model) {
        if (group.children == null) return;
        for (BBModelParts.OutlinerNode child : group.children) {
            if (!(child instanceof BBModelParts.OutlinerGroup g)) continue;
            Part part = partOf(g.name);
            if (part != null && !rig.bones.containsKey(part)) rig.bones.put(part, g);
            collectBones(rig, g, model);
        }
    }

    /** The rider part a model group plays, or {@code null} for other geometry. */
    private static Part partOf(String name) {
        if (name == null) return null;
        // Underscores and spaces are dropped, so "Right_Arm" becomes "rightarm" and "left leg"
        // becomes "leftleg".
        String n = name.toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
        // Head and body are prefix tests checked first, so "headleft" is HEAD; arms and legs need
        // a side word anywhere, "arm" with no side gives null, and when both sides appear right
        // wins.
        if (n.startsWith("head")) return Part.HEAD;
        if (n.startsWith("body") || n.startsWith("torso")) return Part.BODY;
        boolean right = n.contains("right"), left = n.contains("left");
        if (n.contains("arm")) return right ? Part.RIGHT_ARM : left ? Part.LEFT_ARM : null;
        if (n.contains("leg")) return right ? Part.RIGHT_LEG : left ? Part.LEFT_LEG : null;
        return null;
    }

    /** True when the model authored an animation for this seat. */
    public boolean animated() {
        // A driver counts as animated only through driver_idle; steering clips alone don't count.
        return driver ? idle != null : !idles.isEmpty();
    }

    /** The clip this occupant rides, or {@code null} for an unanimated passenger. */
    public BBAnimationSampler idleFor(UUID rider) {
        if (driver) return idle;
        if (idles.isEmpty()) return null;
        // floorMod keeps the index in range for negative hash codes, so with 3 clips a hash of -4
        // gives 2; rider must be non-null here, since its hashCode is read.
        return idles.get(Math.floorMod(rider.hashCode(), idles.size()));
    }

    /**
     * Six rigid parts for the rider, each a model-space translation plus the
     * euler angles of the bone chain's rotation, {@code [x, y, z, rx, ry, rz]},
     * in entries indexed by {@link Part}; {@code null} for parts with no bone.
     */
    public float[][] pose(UUID rider, float seconds, float steer,
                          Vec3 seatNode, float modelYaw, float scale, float modelScale) {
        // Sampled channels are keyed by group UUID, then channel; groups missing from the map are
        // at rest.
        Map<UUID, Map<BBModelParts.Channel, float[]>> sampled = sample(rider, seconds, steer);
        // The rider's origin, below the seat node.
        Vec3 riderOrigin = DecoVehicleEntity.seatOffset(seatNode, 0, 0, 0, modelYaw)
                .subtract(0, ATTACHMENT, 0);
        // toModel flips X and Y and undoes the vehicle yaw; being a flip times a rotation it is
        // orthonormal, so its transpose below is its inverse.
        org.joml.Matrix3f toModel = new org.joml.Matrix3f()
                .scaling(-1f, -1f, 1f).rotateY((float) Math.toRadians(-modelYaw));
        org.joml.Matrix3f fromModel = new org.joml.Matrix3f(toModel).transpose();
        // Entries for parts with no bone stay null.
        float[][] out = new float[Part.values().length][];
        for (Part part : Part.values()) {
            BBModelParts.OutlinerGroup bone = bones.get(part);
            if (bone == null) continue;
            // The pivot is the bone's animated origin after every ancestor's rotation and shift,
            // in model units.
            float[] p = pivot(bone, sampled);
            // Compose the chain's rotations, outermost group first.
            org.joml.Matrix3f rotation = new org.joml.Matrix3f();
            List<BBModelParts.OutlinerGroup> chain = new ArrayList<>();
            // Inserting each parent at the front gives root-first order, so multiplying left to
            // right applies outer groups outermost.
            for (BBModelParts.OutlinerGroup g = bone; g != null; g = g.parent) chain.add(0, g);
            for (BBModelParts.OutlinerGroup g : chain) {
                float[] r = BBNodes.degrees(g, sampled.get(g.uuid));
                // rotationZYX takes the Z, Y and X angles in that order, so r[2], r[1], r[0] feed
                // the degrees for z, y and x.
                rotation.mul(new org.joml.Matrix3f().rotationZYX(
                        (float) Math.toRadians(r[2]), (float) Math.toRadians(r[1]), (float) Math.toRadians(r[0])));
            }
            // The pivot is converted to blocks, placed around the vehicle by seatOffset with its
            // yaw, then made relative to the rider origin.
            Vec3 w = DecoVehicleEntity.seatOffset(new Vec3(
                    p[0] / 16f * scale, p[1] / 16f * scale, p[2] / 16f * scale), 0, 0, 0, modelYaw).subtract(riderOrigin);
            // Dividing by modelScale and multiplying by 16 returns to rider-model pixels, with Y
            // and Z negated for the flipped frame; for example w = (0, -1, 0) at modelScale 1
            // gives py = 16 × (1 + 1.501) = 40.016.
            float px = 16f * (float) (w.x / modelScale);
            float py = 16f * (float) (-w.y / modelScale + MODEL_Y_SHIFT);
            float pz = 16f * (float) (-w.z / modelScale);
            // Re-express the rotation in the model's frame, which is flipped
            // on X and Y and yawed.
            org.joml.Matrix3f inModel = new org.joml.Matrix3f(toModel).mul(rotation).mul(fromModel);
            // JOML returns these angles in radians, about X in x, Y in y and Z in z.
            org.joml.Vector3f euler = inModel.getEulerAnglesZYX(new org.joml.Vector3f());
            out[part.ordinal()] = new float[]{px, py, pz, euler.x, euler.y, euler.z};
        }
        return out;
    }

    /** The displacement of the head's pivot from its rest spot, block units. */
    public Vec3 headShift(UUID rider, float seconds, float steer, float scale) {
        BBModelParts.OutlinerGroup head = bones.get(Part.HEAD);
        // No head bone means no displacement.
        if (head == null) return Vec3.ZERO;
        Map<UUID, Map<BBModelParts.Channel, float[]>> sampled = sample(rider, seconds, steer);
        float[] now = pivot(head, sampled);
        // A null map samples every group at rest, giving the unanimated pivot to subtract.
        float[] rest = pivot(head, null);
        return new Vec3(
                (now[0] - rest[0]) / 16f * scale,
                (now[1] - rest[1]) / 16f * scale,
                (now[2] - rest[2]) / 16f * scale);
    }

    /** The idle clip plus, for the driver, steering layered on top. */
    private Map<UUID, Map<BBModelParts.Channel, float[]>> sample(UUID rider, float seconds, float steer) {
        Map<UUID, Map<BBModelParts.Channel, float[]>> sampled = new HashMap<>();
        BBAnimationSampler base = idleFor(rider);
        List<BBAnimationSampler> layers = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        if (base != null) {
            layers.add(base);
            // The idle clip always plays at full weight.
            weights.add(1f);
        }
        if (driver) {
            // Steering layers, weighted by how far the wheel is turned.
            if (steerLeft != null && steer < 0) {
                layers.add(steerLeft);
                weights.add(-steer);
            }
            if (steerRight != null && steer > 0) {
                layers.add(steerRight);
                weights.add(steer);
            }
        }
        for (int i = 0; i < layers.size(); i++) {
            BBAnimationSampler layer = layers.get(i);
            // Each layer keeps its own clock, so clips of different lengths are timed separately.
            float time = layer.clock(seconds);
            // Only groups the layer animates get an entry, and all layers write into the same
            // per-group channel map, base first, then steering.
            for (BBModelParts.OutlinerGroup g : allGroups()) {
                if (!layer.animates(g.uuid)) continue;
                layer.sampleInto(g.uuid, time, weights.get(i),
                        sampled.computeIfAbsent(g.uuid, k -> new EnumMap<>(BBModelParts.Channel.class)));
            }
        }
        return sampled;
    }

    private List<BBModelParts.OutlinerGroup> allGroups() {
        List<BBModelParts.OutlinerGroup> out = new ArrayList<>();
        // The seat group itself is included, since gather adds only descendants.
        out.add(root);
        gather(root, out);
        return out;
    }

    private static void gather(BBModelParts.OutlinerGroup group, List<BBModelParts.OutlinerGroup> out) {
        if (group.children == null) return;
        for (BBModelParts.OutlinerNode child : group.children) {
            if (child instanceof BBModelParts.OutlinerGroup g) {
                out.add(g);
                gather(g, out);
            }
        }
    }

    /**
     * Starts from the origin plus its own position keyframe, then applies ancestors from innermost
     * to outermost; the bone's own rotation is about its own origin, so it leaves the pivot where
     * it is.
     */
    private static float[] pivot(BBModelParts.OutlinerGroup bone, Map<UUID, Map<BBModelParts.Channel, float[]>> sampled) {
        float[] p = {bone.origin.x, bone.origin.y, bone.origin.z};
        float[] s = shift(sampled == null ? null : sampled.get(bone.uuid));
        p[0] += s[0]; p[1] += s[1]; p[2] += s[2];
        for (BBModelParts.OutlinerGroup g = bone.parent; g != null; g = g.parent) {
            applyGroup(p, g, sampled == null ? null : sampled.get(g.uuid));
        }
        return p;
    }

    /** A group's own translation keyframe, flipped into the model's frame. */
    private static float[] shift(Map<BBModelParts.Channel, float[]> sampled) {
        float[] pos = sampled == null ? null : sampled.get(BBModelParts.Channel.POSITION);
        // X is negated for the model frame, so a keyframe of (2, 1, 0) moves the pivot by (-2, 1,
        // 0); no keyframe gives a zero shift.
        return pos == null ? new float[3] : new float[]{-pos[0], pos[1], pos[2]};
    }

    /** One group's rotation about its origin plus its translation. */
    private static void applyGroup(float[] p, BBModelParts.OutlinerGroup g, Map<BBModelParts.Channel, float[]> sampled) {
        // A group without an origin is skipped entirely, including its translation.
        if (g.origin == null) return;
        float[] r = BBNodes.degrees(g, sampled);
        // The rotation about the origin is applied before the translation.
        BBNodes.rotateAbout(p, g.origin, r[0], r[1], r[2]);
        float[] s = shift(sampled);
        p[0] += s[0]; p[1] += s[1]; p[2] += s[2];
    }
}
