/*
 * Finds the underlay a player aims at. The look ray runs from the eyes along the view vector for
 * the player's block reach and is clipped against the blocks first, with the same outline shapes
 * the crosshair uses. Every stored underlay whose pick shape (UnderlayCollision.pickShape, placed
 * at its position) the ray meets is then a candidate, and the nearest one wins, but only when it
 * is met strictly before the block hit. Both sides run it: the client for clicks and the break
 * gesture, the server to check and carry out what the client asked for.
 */
package com.lanvorio.decocraft.common.underlay;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class UnderlayTargeting {

    /**
     * Widens the ray's box a hair, so a ray running exactly along an axis still has a box that
     * overlaps the bounds it passes through.
     */
    private static final double EPSILON = 1.0E-7;

    private UnderlayTargeting() {
    }

    /**
     * The position of the underlay hit first by the player's look ray within block reach, or null
     * when the ray meets none before the block it hits.
     */
    @Nullable
    public static BlockPos pick(Level level, Player player) {
        // peek creates nothing: a level whose underlays were never loaded has none to aim at.
        UnderlayManager manager = UnderlayManager.peek(level);
        if (manager == null) return null;

        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // A block hit cuts the ray short: anything behind it is hidden. Without one the whole reach
        // counts, and the clip below already stops at its end.
        boolean blocked = block.getType() != HitResult.Type.MISS;
        if (blocked) end = block.getLocation();
        double nearest = blocked ? eye.distanceToSqr(end) : Double.MAX_VALUE;

        AABB ray = new AABB(eye, end).inflate(EPSILON);
        BlockPos found = null;
        for (Map.Entry<BlockPos, UnderlayData> entry : manager.getAllUnderlays().entrySet()) {
            BlockPos pos = entry.getKey();
            VoxelShape shape = UnderlayCollision.pickShape(entry.getValue());
            // The bounds test skips the far-away underlays before the exact clip.
            if (shape.isEmpty() || !shape.bounds().move(pos).intersects(ray)) continue;
            BlockHitResult hit = shape.clip(eye, end, pos);
            if (hit == null) continue;
            // Strictly nearer: an underlay met at the very point of the block hit leaves the
            // block in front.
            double distance = eye.distanceToSqr(hit.getLocation());
            if (distance < nearest) {
                nearest = distance;
                found = pos;
            }
        }
        return found;
    }
}
