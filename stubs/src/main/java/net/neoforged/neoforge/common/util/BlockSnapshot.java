// Stand-in of the host (NeoForge): the block at a position as it was when taken (state and block-entity
// data), which can be put back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final int flags;
    private final BlockState state;
    @Nullable
    private final CompoundTag tag;

    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, BlockState state,
            @Nullable CompoundTag tag, int flags) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.tag = tag;
        this.flags = flags;
    }

    /** The block at pos now, to be put back with the update flags 3 (Block.UPDATE_ALL). */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        return create(dimension, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        CompoundTag tag = blockEntity == null ? null : blockEntity.saveWithoutMetadata(level.registryAccess());
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos), tag, flags);
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getFlags() {
        return flags;
    }

    /** The state as it was. */
    public BlockState getState() {
        return state;
    }

    /** The state there now. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    @Nullable
    public CompoundTag getTag() {
        return tag;
    }

    public boolean restore() {
        return restore(flags);
    }

    /** Puts the block back as it was, with the update flags, and its block entity's data. */
    public boolean restore(int flags) {
        if (level.getBlockState(pos) != state) {
            level.setBlock(pos, state, flags);
        }
        if (tag != null) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                blockEntity.loadWithComponents(TagValueInput.create(level.registryAccess(), tag));
                blockEntity.setChanged();
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "BlockSnapshot[" + dimension.identifier() + " " + pos + " " + state + "]";
    }
}
