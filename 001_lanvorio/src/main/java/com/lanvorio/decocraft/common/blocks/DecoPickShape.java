/*
 * Supplies the outline a block shows to the crosshair. of uses a block's own pickShape when it has
 * one, and forAim widens any non-empty outline to a full block while the aiming entity holds a
 * block item in its main hand. thicken adds grown copies of boxes thinner than MIN_THICKNESS,
 * snaps them to 16ths, shifts them back inside the cell where possible, and caches the result per
 * shape in THICKENED, with NONE marking shapes that needed nothing. ofBoxes and merged build
 * unions of boxes through DecoFootprint.union.
 */
package com.lanvorio.decocraft.common.blocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The outline a block shows to the crosshair, which may differ from its regular shape.
 *
 * <p>While the aiming entity holds a block item, a non-empty outline becomes a full block
 * ({@link #forAim}).
 */
public interface DecoPickShape {
    VoxelShape pickShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context);

    /** The block's pick shape if it has one, else its regular shape. */
    static VoxelShape of(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getBlock() instanceof DecoPickShape pick
                ? pick.pickShape(state, level, pos, context)
                : state.getShape(level, pos, context);
    }

    static VoxelShape forAim(VoxelShape pick, CollisionContext context) {
        // An empty outline stays empty, so blocks with nothing to aim at never become full blocks.
        return !pick.isEmpty() && placing(context) ? Shapes.block() : pick;
    }

    static boolean placing(CollisionContext context) {
        // Contexts without a living entity are never treated as placing.
        return context instanceof EntityCollisionContext entity && entity.getEntity() instanceof LivingEntity living
                && living.getMainHandItem().getItem() instanceof BlockItem;
    }

    /**
     * Adds a grown copy of every box thinner than {@link #MIN_THICKNESS} on some axis, so thin
     * parts can still be aimed at. Results are cached per shape; a shape with nothing to grow is
     * cached as {@link #NONE}.
     */
    static VoxelShape thicken(VoxelShape shape) {
        if (shape.isEmpty()) return shape;
        var kept = THICKENED.get(shape);
        // The shape-to-result cache: NONE means nothing needed growing, so the input shape itself
        // is returned.
        if (kept != null) return kept == NONE ? shape : kept;
        var boxes = shape.toAabbs();
        // The original boxes are kept; grown copies are added next to them.
        var parts = new ArrayList<>(boxes);
        for (AABB box : boxes) {
            // Example: a box 0.0625 thick on Y grows (0.25 - 0.0625) / 2 = 0.09375 on each side,
            // which makes it 0.25 thick.
            double growX = DecoPickShape.grow(box.getXsize());
            double growY = DecoPickShape.grow(box.getYsize());
            double growZ = DecoPickShape.grow(box.getZsize());
            // Boxes already thick enough on every axis get no copy.
            if (!(growX > 0.0 || growY > 0.0 || growZ > 0.0)) continue;
            var grown = box.inflate(growX, growY, growZ);
            // Rounded outwards to whole 16ths.
            grown = new AABB(
                    Math.floor(grown.minX * 16.0) / 16.0, Math.floor(grown.minY * 16.0) / 16.0, Math.floor(grown.minZ * 16.0) / 16.0,
                    Math.ceil(grown.maxX * 16.0) / 16.0, Math.ceil(grown.maxY * 16.0) / 16.0, Math.ceil(grown.maxZ * 16.0) / 16.0);
            // Rounding example: y 0.5..0.5625 grows to 0.40625..0.65625, which becomes
            // 0.375..0.6875 once floored and ceiled to 16ths.
            parts.add(DecoPickShape.keptInCell(box, grown));
        }
        // The number of grown copies added; zero means the shape is used as it is.
        int family = parts.size() - boxes.size();
        var out = family == 0 ? shape : ofBoxes(parts);
        // A weak-keyed, synchronized map: entries go away once a shape is no longer referenced,
        // and the map can be used from more than one thread.
        THICKENED.put(shape, family == 0 ? NONE : out);
        return out;
    }

    /** The union of the given boxes as one shape. */
    static VoxelShape ofBoxes(java.util.List<AABB> boxes) {
        // An empty list gives the empty shape rather than a union call.
        if (boxes.isEmpty()) return Shapes.empty();
        var parts = new java.util.ArrayList<VoxelShape>(boxes.size());
        for (AABB b : boxes) parts.add(Shapes.create(b));
        return DecoFootprint.union(parts, 0, parts.size());
    }

    /** Both shapes' boxes in one union. */
    static VoxelShape merged(VoxelShape a, VoxelShape b) {
        var boxes = new ArrayList<AABB>(a.toAabbs());
        boxes.addAll(b.toAabbs());
        return ofBoxes(boxes);
    }

    /** The thinnest a box may be on any axis before it is grown. */
    double MIN_THICKNESS = 0.25;

    /**
     * Shifts a grown box back inside the unit cell when its part lay inside the cell and the
     * grown box still fits in it.
     */
    private static AABB keptInCell(AABB part, AABB grown) {
        // Example: a part at y 0..0.0625 grows and rounds to -0.125..0.1875; shiftIn returns
        // 0.125, so it ends up at 0..0.3125, still inside the cell.
        double dx = DecoPickShape.shiftIn(part.minX, part.maxX, grown.minX, grown.maxX);
        double dy = DecoPickShape.shiftIn(part.minY, part.maxY, grown.minY, grown.maxY);
        double dz = DecoPickShape.shiftIn(part.minZ, part.maxZ, grown.minZ, grown.maxZ);
        return dx == 0.0 && dy == 0.0 && dz == 0.0 ? grown : grown.move(dx, dy, dz);
    }

    /** How much to grow each side so the size reaches {@link #MIN_THICKNESS}; zero if it already does. */
    private static double grow(double size) {
        return size < MIN_THICKNESS ? (MIN_THICKNESS - size) / 2.0 : 0.0;
    }

    private static double shiftIn(double partMin, double partMax, double min, double max) {
        // Parts that already stick out of the cell, and grown boxes wider than one block, are
        // never shifted.
        if (partMin >= 0.0 && partMax <= 1.0 && max - min <= 1.0) {
            if (min < 0.0) return -min;
            if (max > 1.0) return 1.0 - max;
        }
        return 0.0;
    }

    /**
     * Interface fields are implicitly public, static and final, so this one cache is shared by
     * every implementation.
     */
    Map<VoxelShape, VoxelShape> THICKENED = Collections.synchronizedMap(new WeakHashMap<>());
    /** Cache marker for a shape that needed no growing. */
    VoxelShape NONE = Shapes.empty();
}
