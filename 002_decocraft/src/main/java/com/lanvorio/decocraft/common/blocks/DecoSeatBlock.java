/*
 * Gives a decoration seats: the constructor collects numbered sitting nodes from the model's
 * groups whose names start with sitting_node, turning each through its ancestors' rotations and
 * scaling it from sixteenths to blocks. On use, the handler reads the facing from the state, marks
 * the nodes already taken by passenger-carrying seat entities of this same block, picks the free
 * node nearest the player and spawns a DecoSeatEntity there. The node map is filled once at
 * construction and only read afterwards. Outline and collision are fixed shapes, not the model's
 * hit box.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.Decocraft;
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
import net.minecraft.class_5321;

public class DecoSeatBlock extends DecocraftBlock {
    /**
     * Node id to its unturned offset in blocks. A TreeMap, so scans run in ascending id; only a
     * strictly smaller distance replaces the best, so a tie goes to the lowest id.
     */
    private final Map<Integer, class_243> sittingNodes = new TreeMap<>();
    private static final class_265 SEAT_OUTLINE_SHAPE = class_259.method_1077();
    /**
     * Built from the bounds 0,0,0 to 1,0.5,1, and returned whatever the facing or model.
     */
    private static final class_265 SEAT_COLLISION_SHAPE = class_259.method_1081(0, 0, 0, 1, 0.5, 1);

    public DecoSeatBlock(JsonContainer.Entry meta, BBModel model, class_5321<class_2248> blockKey) {
        super(meta, model, blockKey);
        // Runs after the parent constructor, so the node map is still empty while the state
        // definition is built.
        loadSittingNodes(model, meta.scale);
    }

    /**
     * A null model or flat list logs an error and leaves the map empty, after which use places no
     * seat.
     */
    private void loadSittingNodes(BBModel model, float scale) {
        if (model == null || model.outlinerFlatList == null) {
            Decocraft.LOGGER.error("Cannot load sitting nodes: model or outlinerFlatList is null");
            return;
        }

        // Find all sitting_node groups
        for (var element : model.outlinerFlatList) {
            if (element instanceof BBModelParts.OutlinerGroup group) {
                if (group.name != null && group.name.toLowerCase().startsWith("sitting_node")) {
                    // Process locators in this group
                    for (var child : group.children) {
                        BBModelParts.ElementBase childElementBase = null;
                        
                        // Handle both Locator and Element (cube)
                        if (child instanceof BBModelParts.Locator locator) {
                            // A locator is used as it is; a cube entry in the outliner only
                            // carries a uuid and must be resolved to its element.
                            childElementBase = locator;
                        } else if (child instanceof BBModelParts.OutlinerCube cube) {
                            // For cubes, look up by UUID in the model's uuidMap
                            childElementBase = model.uuidMap.get(cube.uuid);
                            if (childElementBase == null) {
                                Decocraft.LOGGER.warn("Could not find element for cube UUID: {}", cube.uuid);
                                continue;
                            }
                        } else {
                            continue;
                        }
                        
                        class_243 nodePos = getNodePosition(childElementBase, scale);
                        String nodeName = childElementBase.name;
                        
                        try {
                            // The child's name is the node id: a child named "3" becomes node 3,
                            // and a repeated id keeps the later child's position.
                            int nodeId = Integer.parseInt(nodeName);
                            sittingNodes.put(nodeId, nodePos);
                        } catch (NumberFormatException e) {
                            Decocraft.LOGGER.warn("Could not parse node ID from name: {}", nodeName);
                        }
                    }
                }
            }
        }

    }

    /**
     * Takes the locator's position, else the element's position, else the element's from corner;
     * with none of these the node sits at class_243.field_1353.
     */
    private class_243 getNodePosition(BBModelParts.ElementBase element, float scale) {
        // Get base position
        float px, py, pz;
        
        if (element instanceof BBModelParts.Locator locator && locator.position != null) {
            px = locator.position.x;
            py = locator.position.y;
            pz = locator.position.z;
        } else if (element instanceof BBModelParts.Element elem && elem.position != null) {
            px = elem.position.x;
            py = elem.position.y;
            pz = elem.position.z;
        } else if (element instanceof BBModelParts.Element elemFrom && elemFrom.from != null) {
            // Fall back to 'from' if position is missing
            px = elemFrom.from.x;
            py = elemFrom.from.y;
            pz = elemFrom.from.z;
        } else {
            return class_243.field_1353;
        }
        
        // Walk the whole chain of parent groups
        BBModelParts.OutlinerGroup parent = element.parent; 
        // Each ancestor with a non-zero rotation and an origin turns the point about that origin,
        // X then Y then Z, innermost group first. For example, point (16,0,0) under origin (8,0,0)
        // with a Y rotation of 90 becomes (8,0,-8), which at scale 1 gives (0.5,0,-0.5) blocks.
        while (parent != null) {
             if (parent.rotation != null && parent.origin != null) {
                float rx = parent.rotation.x;
                float ry = parent.rotation.y;
                float rz = parent.rotation.z;
                
                // Check if rotation is needed
                if (rx != 0 || ry != 0 || rz != 0) {
                    // Translate to origin (relative)
                    float dx = px - parent.origin.x;
                    float dy = py - parent.origin.y;
                    float dz = pz - parent.origin.z;
        
                    // Rotate X
                    if (rx != 0) {
                        double rad = Math.toRadians(rx);
                        float cos = (float) Math.cos(rad);
                        float sin = (float) Math.sin(rad);
                        float newY = dy * cos - dz * sin;
                        float newZ = dy * sin + dz * cos;
                        dy = newY;
                        dz = newZ;
                    }
        
                    // Rotate Y
                    if (ry != 0) {
                        double rad = Math.toRadians(ry);
                        float cos = (float) Math.cos(rad);
                        float sin = (float) Math.sin(rad);
                        float newX = dx * cos + dz * sin;
                        float newZ = -dx * sin + dz * cos;
                        dx = newX;
                        dz = newZ;
                    }
        
                    // Rotate Z
                    if (rz != 0) {
                        double rad = Math.toRadians(rz);
                        float cos = (float) Math.cos(rad);
                        float sin = (float) Math.sin(rad);
                        float newX = dx * cos - dy * sin;
                        float newY = dx * sin + dy * cos;
                        dx = newX;
                        dy = newY;
                    }
                    
                    // Translate back
                    px = dx + parent.origin.x;
                    py = dy + parent.origin.y;
                    pz = dz + parent.origin.z;
                }
            }
            parent = parent.parent;
        }

        // Apply scale and normalize from 16px grid to blocks
        return new class_243(
                px / 16.0f * scale,
                py / 16.0f * scale,
                pz / 16.0f * scale
        );
    }

    /**
     * The state holds only field_12481, which the use handler reads as the facing; this runs
     * inside the Block constructor.
     */
    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2741.field_12481);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return SEAT_OUTLINE_SHAPE;
    }

    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return SEAT_COLLISION_SHAPE;
    }

    public class_265 method_9584(class_2680 state, class_1922 world, class_2338 pos) {
        return SEAT_OUTLINE_SHAPE;
    }

    @Override
    protected class_1269 method_55766(class_2680 blockState, class_1937 level, class_2338 blockPos, class_1657 player, class_3965 blockHitResult) {
        // The body runs only when method_8608 is false; every path returns field_5812, whether or
        // not a seat was placed.
        if (!level.method_8608()) {
            if (sittingNodes.isEmpty()) {
                return class_1269.field_5812;
            }

            // Seats are looked for in the region from x-2, y, z-2 to x+3, y+2, z+3 around the
            // block.
            class_2350 direction = blockState.method_11654(class_2741.field_12481);
            
            // Find all seats in the area
            List<DecoSeatEntity> seats = level.method_18467(DecoSeatEntity.class, new class_238(blockPos.method_10263() - 2, blockPos.method_10264(), blockPos.method_10260() - 2, blockPos.method_10263() + 3, blockPos.method_10264() + 2, blockPos.method_10260() + 3));

            // Determine which sitting nodes are currently claimed
            Set<Integer> occupied = new HashSet<>();
            for (DecoSeatEntity seat : seats) {
                // A seat with no passenger, or one of another block, does not block a node.
                if (seat.method_5685().isEmpty() || !blockPos.equals(seat.sourcePos())) continue;

                // Find what node this seat belongs to
                class_243 seatPos = seat.method_73189();
                double closestDist = Double.MAX_VALUE;
                int closestNode = -1;

                for (Map.Entry<Integer, class_243> entry : sittingNodes.entrySet()) {
                    class_243 rotated = rotatePosition(entry.getValue(), direction);
                    double wx = blockPos.method_10263() + 0.5 + rotated.field_1352;
                    double wz = blockPos.method_10260() + 0.5 + rotated.field_1350;
                    
                    // The seat's own y is passed as the target's y, so only x and z decide which
                    // node a seat holds.
                    double dist = seatPos.method_1028(wx, seatPos.method_10214(), wz); 
                    if (dist < closestDist) {
                        closestDist = dist;
                        closestNode = entry.getKey();
                    }
                }
                
                // With a non-empty node map every counted seat claims a node, so two seats near
                // the same node mark only that one.
                if (closestNode >= 0) {
                    occupied.add(closestNode);
                }
            }

            class_243 playerPos = player.method_73189();
            int bestNode = -1;
            double bestDist = Double.MAX_VALUE;

            for (Map.Entry<Integer, class_243> entry : sittingNodes.entrySet()) {
                if (occupied.contains(entry.getKey())) continue;

                // Calculate global position of this node
                class_243 rotated = rotatePosition(entry.getValue(), direction);
                double wx = blockPos.method_10263() + 0.5 + rotated.field_1352;
                // Unlike the seat matching, height counts here, taken from the block's base
                // without centring.
                double wy = blockPos.method_10264() + rotated.field_1351; // Absolute Y
                double wz = blockPos.method_10260() + 0.5 + rotated.field_1350;

                double dist = playerPos.method_1028(wx, wy, wz);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestNode = entry.getKey();
                }
            }

            // Every node is taken, so the use places nothing.
            if (bestNode < 0) {
                return class_1269.field_5812;
            }

            // Spawn seat at the best node
            class_243 offset = sittingNodes.get(bestNode);
            class_243 rotatedOffset = rotatePosition(offset, direction);

            // The seat gets an offset from the block's corner: node (1,0,2) under field_11035
            // turns to (-1,0,-2) and gives (-0.5,0,-1.5).
            class_243 vect = new class_243(0.5 + rotatedOffset.field_1352, rotatedOffset.field_1351, 0.5 + rotatedOffset.field_1350);
            DecoSeatEntity seat = new DecoSeatEntity(level, blockPos, vect);

            level.method_8649(seat);
            player.method_5873(seat, false, true);
        }

        return class_1269.field_5812;
    }

    /**
     * Turns an offset in quarter steps about the block's centre: field_11043 keeps (x,y,z),
     * field_11035 gives (-x,y,-z), field_11034 gives (-z,y,x) and field_11039 gives (z,y,-x);
     * height never changes.
     */
    private static class_243 rotatePosition(class_243 pos, class_2350 facing) {
        switch (facing) {
            case field_11043:
                return pos;
            case field_11035:
                return new class_243(-pos.field_1352, pos.field_1351, -pos.field_1350);
            case field_11034:
                return new class_243(-pos.field_1350, pos.field_1351, pos.field_1352);
            case field_11039:
                return new class_243(pos.field_1350, pos.field_1351, -pos.field_1352);
            default:
                return pos;
        }
    }
}
