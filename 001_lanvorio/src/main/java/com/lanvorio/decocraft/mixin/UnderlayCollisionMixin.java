/*
 * Merges extra shapes from UnderlayCollision into the block collisions that
 * CollisionGetter.getBlockCollisionsFromContext returns, but only when the getter is a Level. The
 * original iterable is passed to UnderlayCollision.append along with the level and query box.
 */
package com.lanvorio.decocraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.lanvorio.decocraft.common.underlay.UnderlayCollision;

import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds {@link UnderlayCollision}'s shapes to the block collisions a {@link Level} reports for a box.
 */
@Mixin(CollisionGetter.class)
public interface UnderlayCollisionMixin {

    /** Appends the underlay shapes for {@code box} when this getter is a {@link Level}; otherwise returns the collisions unchanged. */
    @ModifyReturnValue(
            require = 0,
            method = "getBlockCollisionsFromContext",
            at = @At("RETURN"))
    private Iterable<VoxelShape> decocraft$addUnderlayShapes(Iterable<VoxelShape> blocks, CollisionContext context, AABB box) {
        // Getters that are not a Level get the vanilla collisions back unchanged.
        return this instanceof Level level ? UnderlayCollision.append(level, box, blocks) : blocks;
    }
}
