/*
 * Replaces the shape that block outlining asks for. Blocks whose class lives in the decocraft
 * package get their aim-specific DecoPickShape; every other block gets the original getShape
 * result. Dense shapes are reduced to one bounding box so the outline stays simple.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lanvorio.decocraft.common.blocks.DecoPickShape;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The per-aim outline for decocraft blocks: the outline uses the same `DecoPickShape` as picking, so the
 * box you see is the box you aim at. Other blocks keep the vanilla shape.
 */
@Mixin(LevelRenderer.class)
public abstract class BlockOutlineShapeMixin {

    /** Shapes with more boxes than this are outlined by their bounds instead of box by box. */
    @Unique private static final int SIMPLE_OUTLINE_BOXES = 6;

    @WrapOperation(method = "extractBlockOutline", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;"))
    private VoxelShape decocraft$simpleOutline(BlockState state, BlockGetter level, BlockPos pos,
                                               CollisionContext context, Operation<VoxelShape> original) {
        // This is a class-name prefix test. A decocraft block class matches and a block class from
        // any other package falls through to vanilla, so no other block's outline changes.
        if (!state.getBlock().getClass().getName().startsWith("com.lanvorio.decocraft.")) {
            return original.call(state, level, pos, context);
        }
        // The full pick shape is narrowed to the part the context aims at. This is the same
        // selection used for picking.
        VoxelShape shape = DecoPickShape.forAim(DecoPickShape.of(state, level, pos, context), context);
        if (shape.isEmpty()) {
            // An empty shape has no bounds to take, so it is returned before bounds() is reached.
            return shape;
        }
        // Example: an 8-box shape exceeds 6 and is drawn as one box around its bounds, while a
        // 6-box shape is drawn box by box.
        return shape.toAabbs().size() > SIMPLE_OUTLINE_BOXES ? Shapes.create(shape.bounds()) : shape;
    }
}
