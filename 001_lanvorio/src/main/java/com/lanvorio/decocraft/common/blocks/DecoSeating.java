/*
 * Holds a model's sitting nodes (positions and per-node turns, keyed by node index) and seats
 * players on them. load reads the nodes through BBNodes and returns null when there are none. On
 * the server, sit marks as taken every node that lies nearest to a seat of this block with a rider
 * or a pending rider, picks the free node closest to the player, spawns a DecoSeatEntity there and
 * mounts the player on it. Node positions are rotated by the block's yaw and measured from the
 * block's horizontal centre and bottom.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The sitting nodes of a model ({@code sitting_node} prefixed nodes) and the logic that seats a
 * player on the nearest free one.
 */
public final class DecoSeating {
    /** Node positions by node index. */
    private final Map<Integer, Vec3> nodes;
    /** Per-node extra turn in degrees; nodes without an entry turn by zero. */
    private final Map<Integer, Float> turns;

    private DecoSeating(Map<Integer, Vec3> nodes, Map<Integer, Float> turns) {
        this.nodes = nodes;
        this.turns = turns;
    }

    /** The node with the lowest index. */
    public Vec3 firstNode() {
        // orElseThrow throws if nodes is empty; load never builds a DecoSeating without nodes.
        return nodes.get(nodes.keySet().stream().min(Integer::compare).orElseThrow());
    }

    public float firstTurn() {
        // Uses the same lowest index as firstNode.
        return turns.getOrDefault(nodes.keySet().stream().min(Integer::compare).orElseThrow(), 0f);
    }

    public static boolean wanted(JsonContainer.Entry meta) {
        return meta != null && "seat".equals(meta.type);
    }

    /** @return the seating of the model, or null when it has no sitting nodes. */
    @Nullable
    public static DecoSeating load(@Nullable BBModel model, float scale) {
        if (model == null || model.outlinerFlatList == null) {
            Decocraft.LOGGER.error("Cannot load sitting nodes: model or outlinerFlatList is null");
            return null;
        }
        var loaded = BBNodes.load(model, scale, BBNodes.prefix("sitting_node"));
        // An empty node map yields null, so callers only need a null check.
        return loaded.isEmpty() ? null : new DecoSeating(loaded, BBNodes.loadTurns(model, BBNodes.prefix("sitting_node")));
    }

    /** A sub-rotation above zero picks a 45° step; otherwise the facing's yaw is used. */
    public static float yaw(Direction facing, int subRotation) {
        // Example: sub-rotation 3 gives (3 - 1) * 45 = 90 degrees; sub-rotation 0 falls back to
        // the facing.
        return subRotation > 0 ? (subRotation - 1) * 45f : facing.toYRot();
    }

    /** Rotates a model-space point about the vertical axis by {@code yaw} degrees. */
    public static Vec3 rotate(Vec3 p, float yaw) {
        // Example: yaw 180 gives an angle of 0, leaving the point unchanged; yaw 0 turns it by
        // 180, mapping (x, z) to (-x, -z).
        double rad = Math.toRadians(yaw - 180f);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        return new Vec3(p.x * cos - p.z * sin, p.y, p.x * sin + p.z * cos);
    }

    /** @param yaw the block's yaw in degrees. */
    public InteractionResult sit(Level level, BlockPos blockPos, Player player, float yaw) {
        return sit(level, blockPos, player, yaw, Vec3.ZERO);
    }

    /** Seats the player on the free node nearest to them; {@code offset} is added to every node. */
    public InteractionResult sit(Level level, BlockPos blockPos, Player player, float yaw, Vec3 offset) {

        // The client only reports success; the server chooses the node and spawns the seat.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // A node is taken when a seat of this block that has or awaits a rider is nearest to it.
        List<DecoSeatEntity> seats = level.getEntitiesOfClass(DecoSeatEntity.class, new AABB(blockPos).inflate(4));
        Set<Integer> usedNodes = new HashSet<>();
        for (DecoSeatEntity seat : seats) {
            // Skips seats with neither a rider nor a pending rider, and seats belonging to another
            // block.
            if (seat.getPassengers().isEmpty() && !seat.hasPendingRider()
                    || !blockPos.equals(seat.sourcePos())) continue;
            Vec3 p = seat.position();
            double best = Double.MAX_VALUE;
            int nearest = -1;
            for (var node : nodes.entrySet()) {
                var point = rotate(node.getValue().add(offset), yaw);
                double rx = blockPos.getX() + .5 + point.x;
                double rz = blockPos.getZ() + .5 + point.z;
                // Horizontal distance only: the seat's own y is used in place of the node's.
                double dist = p.distanceToSqr(rx, p.y(), rz);
                if (dist < best) {
                    best = dist;
                    nearest = node.getKey();
                }
            }
            if (nearest >= 0) usedNodes.add(nearest);
        }

        // Distance to each free node is measured in 3D from the player's position.
        Vec3 eyePos = player.position();
        int pickNode = -1;
        double lookAt = Double.MAX_VALUE;
        for (var node : nodes.entrySet()) {
            if (usedNodes.contains(node.getKey())) continue;
            var point = rotate(node.getValue().add(offset), yaw);
            double rx = blockPos.getX() + .5 + point.x;
            double ry = blockPos.getY() + point.y;
            double rz = blockPos.getZ() + .5 + point.z;
            double dist = eyePos.distanceToSqr(rx, ry, rz);
            if (dist < lookAt) {
                lookAt = dist;
                pickNode = node.getKey();
            }
        }

        // No free node: the use still succeeds but nobody is seated.
        if (pickNode < 0) return InteractionResult.SUCCESS; // every node is taken

        var point = rotate(nodes.get(pickNode).add(offset), yaw);
        // The seat position is given relative to the block: the node's offset from the horizontal
        // centre, and its height from the block's bottom.
        var seat = new DecoSeatEntity(level, blockPos,
                new Vec3(.5 + point.x, point.y, .5 + point.z));
        // the node's own turn is added to the block's yaw
        seat.setYRot(Mth.wrapDegrees(yaw + turns.getOrDefault(pickNode, 0f)));
        level.addFreshEntity(seat);
        player.startRiding(seat, false, true);
        return InteractionResult.SUCCESS;
    }
}
