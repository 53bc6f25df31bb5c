/*
 * Reads a vehicle profile once from a block model and its metadata, then serves it at runtime.
 * load first reads rider rigs and strips them out of the model, which changes the model. It then
 * gathers seats from named nodes or rig seats, binds bone roles, and works out the forward axis
 * and wheelbase from where the steered and rear wheels sit. It also sizes the hit box and sorts
 * hand and foot nodes from left to right. Afterwards, pose turns a VehicleState into rotation
 * channels for each bone, keyed by group uuid, and pickSeat chooses a free seat from where the
 * player is looking.
 */
package com.lanvorio.decocraft.common.vehicles;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoSeating;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.roles.BoneBinding;
import com.lanvorio.decocraft.common.vehicles.roles.BoneRole;
import com.lanvorio.decocraft.common.vehicles.roles.BoneRoles;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerGroup;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;
import com.lanvorio.decocraft.models.bbmodel.BBNodes.Attached;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Vehicle data read once from a model: seats, drive bones, hand and foot nodes, rider rigs, the model's forward axis
 * and its footprint.
 */
public final class VehicleProfile {

    /**
     * Called only from load. The lists and the forward array are stored as passed: seats and bones
     * arrive wrapped as unmodifiable, while hands, feet, rigs and forward are the working objects
     * themselves.
     */
    private VehicleProfile(List<Vec3> seats, List<BoneBinding> bones, List<BBNodes.Attached> hands, List<Attached> feet, List<RiderRig> rigs,
                        float scale, float wheelbase, float width, float height, float[] forward, float modelYaw,
                        float halfAcross,
                        float halfAlong, AABB headingBox)
    {
        this.headingBox = headingBox;
        this.rigs = rigs;
        this.halfAcross = halfAcross;
        this.halfAlong = halfAlong;
        this.forward = forward;
        this.modelYaw = modelYaw;
        this.seats = seats;
        this.bones = bones;
        this.hands = hands;
        this.feet = feet;
        this.scale = scale;
        this.wheelbase = wheelbase;
        this.width = width;
        this.height = height;
    }

    public final List<Vec3> seats;

    public final List<BoneBinding> bones;

    /** {@code hand_node} attachments, sorted so index 0 is the leftmost relative to {@link #forward}. */
    public final List<BBNodes.Attached> hands;

    /** {@code foot_node} attachments, sorted so index 0 is the leftmost relative to {@link #forward}. */
    public final List<BBNodes.Attached> feet;

    /** The rider rigs read from the model. */
    public final List<RiderRig> rigs;

    /** The model's scale from its metadata, 1 when unset. */
    public final float scale;

    /** Distance between the steered and the rear wheel groups along {@link #forward}; 1 when it can't be measured. */
    public final float wheelbase;

    /** The hit box's shorter horizontal side, clamped to [0.6, 1.5]. */
    public final float width;

    /**
     * The model's forward axis as a unit vector along X or Z, pointing from the rear wheels to the steered ones;
     * -Z when the model lacks either.
     */
    public final float[] forward;

    /** The hit box's height, at least 0.5. */
    public final float height;

    /** The quarter turn, in degrees, that rotates {@link #forward} onto +Z. */
    public final float modelYaw;

    /** Half the hit box's shorter and longer horizontal sides. */
    public final float halfAcross, halfAlong;

    /** The hit box, centred on the block and turned by {@link #modelYaw}. */
    public final AABB headingBox;

    /** Reads the vehicle profile of a model. */
    public static VehicleProfile load(JsonContainer.Entry meta, BBModel model) {
        // A scale of zero or below counts as unset. Every node and wheel distance below is
        // multiplied by this value.
        float scale = meta.scale > 0 ? meta.scale : 1f;

        // Rider rigs are read first and then removed from the model so they are not rendered with the body.
        List<RiderRig> rigs = RiderRig.load(model);
        // Must run after RiderRig.load. Removing the rig groups first would leave nothing to read.
        stripRigs(model);
        RiderRig driverRig = null;
        List<RiderRig> passengerRigs = new ArrayList<>();
        // If several rigs are marked as driver, the last one in list order becomes driverRig.
        for (RiderRig rig : rigs)
            if (rig.driver) driverRig = rig;
            else passengerRigs.add(rig);

        List<Vec3> seats = new ArrayList<>();
        // The driver sits at driver_node, else at the driver rig's seat, else at the block centre.
        var driver = BBNodes.load(model, scale, BBNodes.prefix("driver_node"));
        if (!driver.isEmpty()) {
            // Only one driver node is used, the first the map yields, so with several driver_node
            // entries the choice follows the map's iteration order.
            seats.add(driver.values().iterator().next());
        }
        else if (driverRig != null) {
            seats.add(driverRig.seat(scale));
        }
        else {
            Decocraft.LOGGER.warn("Vehicle model {} has no driver_node; the block centre is used", meta.model);
            seats.add(new Vec3(0, 0.5, 0));
        }
        // Passengers sit at passenger_node or sitting_node, else at the passenger rigs' seats.
        var passengerNodes = BBNodes.load(model, scale,
                BBNodes.prefix("passenger_node").or(BBNodes.prefix("sitting_node")));
        if (!passengerNodes.isEmpty()) {
            // Named nodes replace passenger rig seats entirely. Seat 0 is always the driver, so
            // passenger seat i in this list is rider index i + 1 in rigFor.
            seats.addAll(passengerNodes.values());
        }
        else {
            for (RiderRig rig : passengerRigs) seats.add(rig.seat(scale));
        }

        // Groups with a bone role, skipping those nested inside a group of the same role.
        List<BoneBinding> candidates = new ArrayList<>();
        if (model.outlinerFlatList != null) {
            for (BBModelParts.ElementBase el : model.outlinerFlatList) {
                if (!(el instanceof BBModelParts.OutlinerGroup group)) continue;
                BoneRole role = BoneRoles.of(group);
                // Skipping groups nested in a group of the same role keeps one binding per
                // assembly instead of one per sub-group.
                if (role == null || BoneRoles.nestedInSameRole(group, role)) continue;
                candidates.add(new BoneBinding(group, role));
            }
        }

        // Forward points from the mean of the rear wheels to the mean of the steered ones, along whichever
        // horizontal axis separates them more.
        double fx = 0, fz = 0, rx = 0, rz = 0;
        int front = 0, rear = 0;
        for (BoneBinding b : candidates) {
            if (!(b.role instanceof BoneRoles.Wheel)) continue;
            OutlinerGroup g = b.group;
            if (g.origin == null) continue;
            float[] world = {g.origin.x, g.origin.y, g.origin.z};
            // The origin is carried up through each parent's rotation, giving a model-space
            // position in pixels. That is why distances are later divided by 16.
            for (OutlinerGroup p = g.parent; p != null; p = p.parent) BBNodes.rotateAbout(world, p);

            // Steered wheels count as the front and all others as the rear.
            if (BoneRoles.steered(g)) {
                fx += world[0];
                fz += world[2];
                front++;
            }
            else {
                rx += world[0];
                rz += world[2];
                rear++;
            }
        }
        float[] forward = {0, 0, -1};
        float wheelbase = 1;
        // Both groups are needed. For example, a front mean z of -20 and a rear mean z of 12 give
        // dz = -32, which outweighs a dx of 0. Forward becomes (0, 0, -1) and the wheelbase is 32
        // / 16 × 1 = 2 at scale 1.
        if (front > 0 && rear > 0) {
            double dx = fx / front - rx / rear;
            double dz = fz / front - rz / rear;
            // A tie goes to Z. When dz is also zero, both means coincide and the defaults stay.
            if (Math.abs(dx) > Math.abs(dz)) {
                forward = new float[]{Math.signum((float) dx), 0, 0};
                wheelbase = (float) Math.abs(dx) / 16 * scale;
            }
            else if (dz != 0) {
                forward = new float[]{0, 0, Math.signum((float) dz)};
                wheelbase = (float) Math.abs(dz) / 16 * scale;
            }
        }
        // Find the quarter turn that rotates forward onto +Z.
        float modelYaw = 0;
        // Forward is always an axis-aligned unit vector, so one of the four quarter turns lands on
        // +Z. The 0.9 threshold only absorbs float error from the rotation.
        for (int a = 0; a < 360; a += 90) {
            Vec3 rotated = DecoSeating.rotate(new Vec3(forward[0], forward[1], forward[2]), a);
            if (rotated.z > 0.9) {
                modelYaw = a;
                break;
            }
        }

        // Left of forward on the horizontal plane.
        float left_x = forward[2];
        float left_z = -forward[0];

        // Pedals take the largest rear wheel radius, or the largest of any wheel when no rear wheel is bound.
        List<BoneBinding> bones = new ArrayList<>();
        float rearRadius = 0;
        for (BoneBinding b : candidates)
            if (b.role.bind(b, model, scale, forward)) {
                bones.add(b);
                if (b.role instanceof BoneRoles.Wheel && !b.steered) rearRadius = Math.max(rearRadius, b.radius);
            }
        // If no rear wheel bound, any bound wheel's radius is used instead. With no wheels at all,
        // pedals end up with radius 0.
        if (rearRadius <= 0)
            for (BoneBinding b : bones)
                if (b.role instanceof BoneRoles.Wheel) rearRadius = Math.max(rearRadius, b.radius);
        // Pedals get the wheel radius here, overwriting whatever radius bind gave them.
        for (BoneBinding b : bones)
            if (b.role instanceof BoneRoles.Pedal) b.radius = rearRadius;

        // Defaults for a one-block model; the hit box overrides them.
        float width = 1, height = 1;

        // Both halves start at 0.5, matching the one-block default box.
        float halfAcross = width / 2, halfAlong = width / 2;

        AABB modelBox = new AABB(0, 0, 0, 1, 1, 1);
        var shapes = DecocraftBlock.parseHitBox(meta, model);
        // Only the first hit box shape counts.
        if (shapes != null && shapes.length > 0 && !shapes[0].isEmpty()) {
            AABB box = shapes[0].bounds();
            modelBox = box;
            // For a box measuring 0.8 by 2.4, width is 0.8, halfAcross is 0.4 and halfAlong is
            // 1.2. width is clamped to [0.6, 1.5], but halfAcross and halfAlong are not.
            width = (float) Math.max(0.6, Math.min(1.5, Math.min(box.getXsize(), box.getZsize())));
            height = (float) Math.max(0.5, box.getYsize());
            halfAcross = (float) Math.min(box.getXsize(), box.getZsize()) / 2;
            halfAlong = (float) Math.max(box.getXsize(), box.getZsize()) / 2;
        }
        // Hand and foot nodes, leftmost first.
        List<Attached> hands = BBNodes.loadAttached(model, BBNodes.prefix("hand_node"));
        List<Attached> feet = BBNodes.loadAttached(model, BBNodes.prefix("foot_node"));
        // Each node is scored by the dot product of its rest position with the left vector.
        // Reversing sorts from highest score to lowest, so with left (-1, 0) a node at x = -0.3
        // scores 0.3 and comes before one at x = 0.3.
        Comparator<Attached> sideways = Comparator.comparingDouble((Attached n) -> {
            Vec3 r = n.rest(scale);
            return r.x * left_x + r.z * left_z;
        }).reversed();
        hands.sort(sideways);
        feet.sort(sideways);
        Decocraft.LOGGER.debug("Vehicle {}: {} seats, {} bones, {} hands, {} feet, wheelbase {} radius {}, forward ({}, {}, {}) model yaw {}",
                meta.model, seats.size(), bones.size(), hands.size(), feet.size(), wheelbase, rearRadius,
                forward[0], forward[1], forward[2], modelYaw);
        // X and Z are shifted by half a block before the box is turned.
        AABB centred = modelBox.move(-0.5, 0, -0.5);
        AABB headingBox = null;
        // Bits 0, 1 and 2 of c choose min or max on X, Y and Z, which covers all eight corners.
        // Each corner is turned by modelYaw through seatOffset, with zero for the other arguments.
        for (int c = 0; c < 8; c++) {
            Vec3 corner = new Vec3(
                    (c & 1) == 0 ? centred.minX : centred.maxX,
                    (c & 2) == 0 ? centred.minY : centred.maxY,
                    (c & 4) == 0 ? centred.minZ : centred.maxZ
            );
            Vec3 h = DecoVehicleEntity.seatOffset(corner, 0, 0, 0, modelYaw);
            // The first corner seeds the box and minmax grows it to enclose the rest. For a
            // quarter turn the result is the turned box exactly.
            headingBox = headingBox == null ? new AABB(h, h) : headingBox.minmax(new AABB(h, h));
        }
        return new VehicleProfile(
                Collections.unmodifiableList(seats),
                Collections.unmodifiableList(bones),
                hands,
                feet,
                rigs,
                scale,
                wheelbase,
                width,
                height,
                forward,
                modelYaw,
                halfAcross,
                halfAlong,
                headingBox
        );
    }

    /**
     * The rig for a seat, or {@code null} for none. Seat 0 is the driver, whose rig needs an idle pose. A passenger
     * takes the animated rig whose order matches his seat, else the last animated passenger rig.
     */
    public RiderRig rigFor(int riderIndex) {
        // The driver gets the first driver rig that has an idle pose, and null when there is none.
        // The fallback used for passengers below never applies here.
        if (0 == riderIndex) {
            for (RiderRig r : rigs) if (r.driver && r.idle != null) return r;
            return null;
        }
        // Passenger numbering starts at 0, so rider index 1 looks for order 0.
        int pos = riderIndex - 1;

        for (RiderRig r : rigs) if (!r.driver && r.order == pos && r.animated()) return r;

        RiderRig last = null;
        // The fallback is the last animated passenger rig in list order. It stays null when no
        // passenger rig is animated.
        for (RiderRig r : rigs) if (!r.driver && r.animated()) last = r;
        return last;
    }

    /** Removes the rider rig groups from the outliner and their cubes from the element list. */
    public static void stripRigs(BBModel model) {
        // A model with no outliner is left untouched, elements included.
        if (model.outliner == null) return;

        Set<UUID> cubes = new HashSet<>();
        stripRigs(model, model.outliner, cubes);

        if (!cubes.isEmpty() && model.elements != null) {
            // Groups are never removed from the element list, even when their uuid was collected.
            model.elements.removeIf(e -> e.uuid != null && cubes.contains(e.uuid)
                    && !(e instanceof BBModelParts.OutlinerGroup));
        }
    }

    /** Removes rider groups from the outliner at every depth, collecting their cubes. */
    private static void stripRigs(BBModel model, List<BBModelParts.OutlinerNode> nodes, Set<UUID> cubes) {
        // Cubes are collected before removeIf below, because after removal the groups can no
        // longer be reached.
        for (BBModelParts.OutlinerNode n : nodes) {
            if (n instanceof BBModelParts.OutlinerGroup g && isRig(model, g)) collectCubes(g, cubes);
        }
        nodes.removeIf(n -> n instanceof BBModelParts.OutlinerGroup g && isRig(model, g));
        // Only groups that remain are descended into. Any rig group nested inside a removed rig
        // has already had its cubes collected by collectCubes.
        for (BBModelParts.OutlinerNode n : nodes)
            if (n instanceof BBModelParts.OutlinerGroup g && g.children != null)
                stripRigs(model, g.children, cubes);
    }

    /** The cubes under a rider group, including those of the groups nested inside it. */
    private static void collectCubes(BBModelParts.OutlinerGroup group, Set<UUID> cubes) {
        // A group with no children adds nothing.
        if (group.children == null) return;
        for (BBModelParts.OutlinerNode child : group.children) {
            if (child instanceof BBModelParts.OutlinerGroup g) collectCubes(g, cubes);
            else if (child instanceof BBModelParts.OutlinerCube cube) cubes.add(cube.uuid);
        }
    }

    /**
     * Whether the group is a rider rig, by a {@code rider_} name prefix. A group without a name takes it from the
     * group element with the same uuid.
     */
    private static boolean isRig(BBModel model, BBModelParts.OutlinerGroup g) {
        String name = g.name;
        // The name comes from uuidMap only when the group has none of its own and the mapped
        // element is itself a group.
        if (name == null && g.uuid != null && model.uuidMap != null
                && model.uuidMap.get(g.uuid) instanceof BBModelParts.OutlinerGroup meta) name = meta.name;
        // The prefix check ignores case, so "Rider_Left" counts as a rig.
        return name != null && name.toLowerCase(Locale.ROOT).startsWith("rider_");
    }


    /** Writes each bound bone's rotation for this frame into {@code into}, keyed by group uuid. */
    public Map<UUID, Map<BBModelParts.Channel, float[]>> pose(VehicleState state, VehicleKind kind, float partial,
            Map<UUID, Map<BBModelParts.Channel, float[]>> into)
    {
        // One buffer serves every bone. It is zeroed per bone so that a role writing nothing
        // yields zero rotation, not the previous bone's.
        float[] bb = new float[3];
        for (BoneBinding b : bones) {
            bb[0] = bb[1] = bb[2] = 0;
            b.role.pose(b, state, kind, partial, bb);

            // The maps in into persist across calls. Only the ROTATION channel is overwritten, and
            // any other channels already present are left as they are.
            var channels = into.computeIfAbsent(b.group.uuid, k -> new EnumMap<>(BBModelParts.Channel.class));
            float[] rot = channels.computeIfAbsent(BBModelParts.Channel.ROTATION, k -> new float[3]);

            // The pose is composed with the group's own rotation rather than added to it.
            composeLocal(b.group, bb);

            // X and Y are stored negated.
            rot[0] = -bb[0];
            // Z is stored as is.
            rot[1] = -bb[1];
            rot[2] = bb[2];
        }
        return into;
    }

    /**
     * Applies the pose after the group's own rotation, both as ZYX Euler angles, and leaves in {@code bb} the result
     * minus the group's own angles.
     */
    private static void composeLocal(BBModelParts.OutlinerGroup group, float[] bb) {
        // Without a group rotation, the pose is kept as the role wrote it.
        if (group.rotation == null) return;
        float bx = group.rotation.x, by = group.rotation.y, bz = group.rotation.z;
        // If either rotation is zero, the composition reduces to the other one. Returning early
        // also avoids round-off from the matrix decomposition.
        if ((bx == 0 && by == 0 && bz == 0) || (bb[0] == 0 && bb[1] == 0 && bb[2] == 0)) return;

        // The matrix is R_group × R_pose, so the pose acts in the group's local frame.
        Matrix3f total = new Matrix3f().rotationZYX((float) Math.toRadians(bz), (float) Math.toRadians(by), (float) Math.toRadians(bx));
        total.mul(new Matrix3f().rotationZYX((float) Math.toRadians(bb[2]), (float) Math.toRadians(bb[1]), (float) Math.toRadians(bb[0])));
        Vector3f euler = total.getEulerAnglesZYX(new Vector3f());
        // For example, a group rotated 30° about X with a pose of 20° about X composes to 50°,
        // leaving 20 in bb[0]. About mixed axes the offset differs from the pose.
        bb[0] = (float) Math.toDegrees(euler.x) - bx;
        bb[1] = (float) Math.toDegrees(euler.y) - by;
        bb[2] = (float) Math.toDegrees(euler.z) - bz;
    }

    /** Half-angle of the cone around the look direction in which a seat counts as aimed at. */
    private static final double SEAT_CONE = Math.toRadians(30);

    /**
     * Picks a free seat: the nearest one within {@link #SEAT_CONE} of the player's look, else the one closest to it in
     * angle, else the one nearest {@code fallback}; -1 when no seat is free.
     */
    public int pickSeat(IntFunction<Vec3> seatWorld, IntPredicate free, Player player, Vec3 fallback) {
        // Each seat is aimed at 0.5 above its world position, roughly at torso height.
        List<Vec3> torsos = new ArrayList<>(seats.size());
        boolean[] f = new boolean[seats.size()];
        for (int i = 0; i < seats.size(); i++) {
            torsos.add(seatWorld.apply(i).add(0, 0.5, 0));
            f[i] = free.test(i);
        }
        return pickSeat(torsos, f, player.getEyePosition(), player.getLookAngle(), fallback);
    }

    private static int pickSeat(List<Vec3> torsos, boolean[] free, Vec3 eye, Vec3 dir, Vec3 fallback) {
        // Three candidates are tracked: the nearest seat inside the cone, the one closest in
        // angle, and the one closest to fallback.
        int inCone = -1, byAngle = -1, byPoint = -1;
        double nearest = Double.MAX_VALUE, bestAngle = Double.MAX_VALUE, bestPoint = Double.MAX_VALUE;
        for (int i = 0; i < torsos.size(); i++) {
            if (!free[i]) continue;
            Vec3 d = torsos.get(i).subtract(eye);
            double distance = d.length();
            double along = d.dot(dir);
            // Used when no free seat lies in front of the eye.
            double pointDist = torsos.get(i).distanceToSqr(fallback);
            if (pointDist < bestPoint) {
                bestPoint = pointDist;
                byPoint = i;
            }
            // Seats behind or level with the eye get no angle, so they can only win through the
            // fallback.
            if (along <= 0) continue;
            // The angle comes from the perpendicular distance and the forward distance along the
            // unit look vector. For example, along = 3 and perpendicular = 1 give about 18.4°,
            // which is inside the 30° cone.
            double angle = Math.atan2(d.subtract(dir.scale(along)).length(), along);
            if (angle < SEAT_CONE && distance < nearest) {
                nearest = distance;
                inCone = i;
            }
            if (angle < bestAngle) {
                bestAngle = angle;
                byAngle = i;
            }
        }
        // The result is -1 only when no seat is free, because any free seat sets byPoint.
        return inCone >= 0 ? inCone : byAngle >= 0 ? byAngle : byPoint;
    }

}
