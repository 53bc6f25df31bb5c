/*
 * Seat block that reads numbered sitting nodes from its model once, at construction, and seats an
 * interacting player on a new DecoSeatEntity at the free node nearest to him. loadSittingNodes
 * keys each node's position, worked out by getNodePosition, by the number in its name.
 * method_55766 turns every node with rotatePosition by the block's field_12481 value, marks the
 * nodes already held by this block's own seat entities, then picks the closest free node. The
 * outline and collision shapes are fixed boxes and do not depend on the model.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_3726;
import net.minecraft.class_3965;

public class DecoSeatBlock extends DecocraftBlock {
    /**
     * Shared by method_9530 and method_9584, so both return the same shape.
     */
    private static final class_265 SEAT_OUTLINE_SHAPE = class_259.method_1077();
    /**
     * Box spanning 0 to 1 in x and z and 0 to 0.5 in y, returned by method_9549.
     */
    private static final class_265 SEAT_COLLISION_SHAPE = class_259.method_1081(0.0, 0.0, 0.0, 1.0, 0.5, 1.0);
    /**
     * Sorted by node number, so the searches visit nodes in ascending order, and a later node
     * replaces the pick only when it is strictly closer. Ties therefore go to the lower number.
     */
    private final Map<Integer, class_243> sittingNodes = new TreeMap<>();

    public DecoSeatBlock(JsonContainer.Entry meta, BBModel model) {
        super(meta, model);
        // Runs once, so the nodes follow the model as it was at construction.
        loadSittingNodes(model, meta.scale);
    }

    /**
     * Loads sitting node positions from the block model.
     * Looks for outliner groups whose name starts with "sitting_node" and extracts numbered children.
     */
    private void loadSittingNodes(BBModel model, float scale) {
        // A missing model or list leaves the map empty, and method_55766 then returns before
        // seating anyone.
        if (model == null || model.outlinerFlatList == null) return;

        for (BBModelParts.ElementBase element : model.outlinerFlatList) {
            if (!(element instanceof BBModelParts.OutlinerGroup group)) continue;
            // The prefix match ignores case, so a group named "Sitting_Node_2" counts as well.
            if (group.name == null || !group.name.toLowerCase().startsWith("sitting_node")) continue;

            for (BBModelParts.OutlinerNode child : group.children) {
                BBModelParts.ElementBase childElementBase;
                // Locators are used directly, cubes are resolved through uuidMap and skipped when
                // unknown, and any other child is ignored.
                if (child instanceof BBModelParts.Locator) {
                    childElementBase = (BBModelParts.Locator) child;
                } else if (child instanceof BBModelParts.OutlinerCube cube) {
                    childElementBase = model.uuidMap.get(cube.uuid);
                    if (childElementBase == null) continue;
                } else continue;

                class_243 nodePos = getNodePosition(childElementBase, scale);
                String nodeName = childElementBase.name;
                if (nodeName == null) continue;

                try {
                    // The child's name is the node key: "3" gives key 3, a name like "seat" is
                    // skipped silently, and a repeated number replaces the earlier node.
                    int nodeId = Integer.parseInt(nodeName);
                    sittingNodes.put(nodeId, nodePos);
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    /**
     * Gets the position of a node in block units by walking up through all parent groups,
     * applying each parent's rotation around its origin point.
     */
    private class_243 getNodePosition(BBModelParts.ElementBase element, float scale) {
        // The start point is the locator's position, else the element's position, else its from
        // corner.
        float px, py, pz;

        if (element instanceof BBModelParts.Locator locator && locator.position != null) {
            px = locator.position.x;
            py = locator.position.y;
            pz = locator.position.z;
        } else if (element instanceof BBModelParts.Element elem && elem.position != null) {
            px = elem.position.x;
            py = elem.position.y;
            pz = elem.position.z;
        } else if (element instanceof BBModelParts.Element elem && elem.from != null) {
            px = elem.from.x;
            py = elem.from.y;
            pz = elem.from.z;
        } else {
            // Returned without the divide-by-16 scaling applied below.
            return class_243.field_1353;
        }

        // Walks from the innermost group outward, and each group rotates the point about its own
        // origin.
        for (BBModelParts.OutlinerGroup parent = element.parent; parent != null; parent = parent.parent) {
            if (parent.rotation != null && parent.origin != null) {
                float rx = parent.rotation.x;
                float ry = parent.rotation.y;
                float rz = parent.rotation.z;

                // The point is taken relative to the origin, turned about x, then y, then z, and
                // shifted back.
                if (rx != 0 || ry != 0 || rz != 0) {
                    float dx = px - parent.origin.x;
                    float dy = py - parent.origin.y;
                    float dz = pz - parent.origin.z;

                    // Example: rx 90 with dy 1 and dz 0 gives dy 0 and dz 1.
                    if (rx != 0) {
                        double rad = Math.toRadians(rx);
                        float cos = (float) Math.cos(rad);
                        float sin = (float) Math.sin(rad);
                        float newY = dy * cos - dz * sin;
                        float newZ = dy * sin + dz * cos;
                        dy = newY;
                        dz = newZ;
                    }
                    // Example: ry 90 with dx 1 and dz 0 gives dx 0 and dz -1.
                    if (ry != 0) {
                        double rad = Math.toRadians(ry);
                        float cos = (float) Math.cos(rad);
                        float sin = (float) Math.sin(rad);
                        float newX = dx * cos + dz * sin;
                        float newZ = -dx * sin + dz * cos;
                        dx = newX;
                        dz = newZ;
                    }
                    // Example: rz 90 with dx 1 and dy 0 gives dx 0 and dy 1.
                    if (rz != 0) {
                        double rad = Math.toRadians(rz);
                        float cos = (float) Math.cos(rad);
                        float sin = (float) Math.sin(rad);
                        float newX = dx * cos - dy * sin;
                        float newY = dx * sin + dy * cos;
                        dx = newX;
                        dy = newY;
                    }

                    px = dx + parent.origin.x;
                    py = dy + parent.origin.y;
                    pz = dz + parent.origin.z;
                }
            }
        }

        // Sixteen model units make one block, then scale applies: px 8 at scale 1 becomes 0.5, and
        // at scale 2 it becomes 1.0.
        px = (px / 16f) * scale;
        py = (py / 16f) * scale;
        pz = (pz / 16f) * scale;

        return new class_243(px, py, pz);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // field_12481 is the only property, and method_55766 reads it to turn the nodes.
        builder.method_11667(class_2741.field_12481);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SEAT_OUTLINE_SHAPE;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SEAT_COLLISION_SHAPE;
    }

    @Override
    public class_265 method_9584(class_2680 state, class_1922 level, class_2338 pos) {
        return SEAT_OUTLINE_SHAPE;
    }

    @Override
    protected class_1269 method_55766(class_2680 blockState, class_1937 world, class_2338 blockPos, class_1657 playerEntity, class_3965 blockRayTraceResult) {
        // All seating work happens only when world.field_9236 is false; otherwise field_5812 is
        // returned at once.
        if (!world.field_9236) {
            if (sittingNodes.isEmpty()) return class_1269.field_5812;

            class_2350 direction = blockState.method_11654(class_2741.field_12481);

            // The search box spans x-2..x+3, y..y+2 and z-2..z+3, so seat entities of neighbouring
            // seats come back too; only this block's own are matched against its nodes.
            List<DecoSeatEntity> seats = world.method_8390(DecoSeatEntity.class,
                    new class_238(
                            blockPos.method_10263() - 2, blockPos.method_10264(), blockPos.method_10260() - 2,
                            blockPos.method_10263() + 3, blockPos.method_10264() + 2, blockPos.method_10260() + 3),
                    entity -> true);

            // For each of this block's seats that has an occupant, the nearest node is marked as
            // taken.
            Set<Integer> occupied = new HashSet<>();
            for (DecoSeatEntity seat : seats) {
                // A seat whose method_5685 list is empty, or of another block, does not occupy a node.
                if (seat.method_5685().isEmpty() || !blockPos.equals(seat.sourcePos())) continue;
                class_243 seatPos = seat.method_19538();
                double closestDist = Double.MAX_VALUE;
                int closestNode = -1;
                for (var entry : sittingNodes.entrySet()) {
                    class_243 rotated = rotatePosition(entry.getValue(), direction);
                    double wx = blockPos.method_10263() + 0.5 + rotated.field_1352;
                    double wz = blockPos.method_10260() + 0.5 + rotated.field_1350;
                    // Passing the seat's own y makes the y difference zero, so only horizontal
                    // distance decides which node a seat holds.
                    double dist = seatPos.method_1028(wx, seatPos.field_1351, wz);
                    if (dist < closestDist) {
                        closestDist = dist;
                        closestNode = entry.getKey();
                    }
                }
                if (closestNode >= 0) occupied.add(closestNode);
            }

            // The player gets the nearest unmarked node by full three-dimensional distance, so
            // height counts here, unlike the occupancy match above.
            class_243 playerPos = playerEntity.method_19538();
            int bestNode = -1;
            double bestDist = Double.MAX_VALUE;
            for (var entry : sittingNodes.entrySet()) {
                if (occupied.contains(entry.getKey())) continue;
                class_243 rotated = rotatePosition(entry.getValue(), direction);
                double wx = blockPos.method_10263() + 0.5 + rotated.field_1352;
                double wy = blockPos.method_10264() + rotated.field_1351;
                double wz = blockPos.method_10260() + 0.5 + rotated.field_1350;
                double dist = playerPos.method_1028(wx, wy, wz);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestNode = entry.getKey();
                }
            }

            // Every node is already taken, so no seat is made.
            if (bestNode < 0) return class_1269.field_5812;

            class_243 offset = sittingNodes.get(bestNode);
            class_243 rotatedOffset = rotatePosition(offset, direction);
            // The offset is centred on the block in x and z, and y is kept. Example: node (0.25,
            // 0.5, 0) with field_11035 rotates to (-0.25, 0.5, 0) and gives (0.25, 0.5, 0.5).
            class_243 vect = new class_243(
                    0.5 + rotatedOffset.field_1352,
                    rotatedOffset.field_1351,
                    0.5 + rotatedOffset.field_1350
            );
            // The seat records blockPos, which later occupancy checks compare through sourcePos.
            DecoSeatEntity seat = new DecoSeatEntity(world, blockPos, vect);
            world.method_8649(seat);
            // The player is attached to the new seat only after it has been added by method_8649.
            playerEntity.method_5873(seat, false);
        }
        return class_1269.field_5812;
    }

    /**
     * Quarter-turn mapping of (x, z): field_11043 keeps it, field_11035 negates both, field_11034
     * gives (-z, x) and field_11039 gives (z, -x), with y unchanged. Example: (1, 0, 0) under
     * field_11034 becomes (0, 0, 1).
     */
    private static class_243 rotatePosition(class_243 pos, class_2350 facing) {
        return switch (facing) {
            case field_11043 -> pos;
            case field_11035 -> new class_243(-pos.field_1352, pos.field_1351, -pos.field_1350);
            case field_11034 -> new class_243(-pos.field_1350, pos.field_1351, pos.field_1352);
            case field_11039 -> new class_243(pos.field_1350, pos.field_1351, -pos.field_1352);
            // Any other value leaves the offset unturned.
            default -> pos;
        };
    }
}
