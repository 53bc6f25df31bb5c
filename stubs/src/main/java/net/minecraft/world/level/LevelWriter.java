// Stand-in of the host (Minecraft): what can be changed in a level: blocks and new entities.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface LevelWriter {
    /** Sets the state at pos with the given update flags (Block.UPDATE_*); false when nothing changed. */
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Replaces the block by the fluid it held (air when none). */
    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    /** Breaks the block as a player would, leaving the fluid it held; false when it was air. */
    boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft);

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    /** Adds an entity made anew; false when it could not be added. */
    default boolean addFreshEntity(Entity entity) {
        return false;
    }
}
