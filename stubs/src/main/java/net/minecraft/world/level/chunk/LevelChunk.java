// Stand-in of the host (Minecraft): a loaded chunk of a level, with its block entities. setBlockState runs the
// hooks the host runs on a change of block: removal side effects and removal of the old block entity,
// affectNeighborsAfterRemoval, onPlace, and the creation or update of the new block entity.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    /** setBlockState flag: moved by a piston. */
    private static final int UPDATE_MOVE_BY_PISTON = 64;
    /** setBlockState flag: no side effects of the removed block entity (it keeps its items). */
    private static final int UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS = 256;
    /** setBlockState flag: the new state's onPlace is not run. */
    private static final int UPDATE_SKIP_ON_PLACE = 512;

    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** The block entities of this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    @Override
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) {
            return null;
        }
        LevelChunkSection section = sections[getSectionIndex(y)];
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y & 15, z, state);
        if (old == state) {
            return null;
        }
        Block block = state.getBlock();
        boolean blockChanged = !old.is(block);
        boolean movedByPiston = (flags & UPDATE_MOVE_BY_PISTON) != 0;
        boolean sideEffects = (flags & UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0;
        if (blockChanged && old.hasBlockEntity()) {
            if (!level.isClientSide() && sideEffects) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (blockEntity != null) {
                    blockEntity.preRemoveSideEffects(pos, old);
                }
            }
            removeBlockEntity(pos);
        }
        if (blockChanged && level instanceof ServerLevel serverLevel && ((flags & Block.UPDATE_NEIGHBORS) != 0 || movedByPiston)) {
            old.affectNeighborsAfterRemoval(serverLevel, pos, movedByPiston);
        }
        // A removal hook may have replaced the block again; then this change is over.
        if (!section.getBlockState(x, y & 15, z).is(block)) {
            return null;
        }
        if (!level.isClientSide() && (flags & UPDATE_SKIP_ON_PLACE) == 0) {
            state.onPlace(level, pos, old, movedByPiston);
        }
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity != null && !blockEntity.isValidBlockState(state)) {
                removeBlockEntity(pos);
                blockEntity = null;
            }
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) block).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    addAndRegisterBlockEntity(blockEntity);
                }
            } else {
                blockEntity.setBlockState(state);
            }
        }
        markUnsaved();
        return old;
    }

    /** The block entity at pos, made now if the block there has one and it is missing. */
    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity == null) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    addAndRegisterBlockEntity(blockEntity);
                }
            }
        } else if (blockEntity.isRemoved()) {
            blockEntities.remove(pos);
            return null;
        }
        return blockEntity;
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
    }

    /** Puts the block entity at its position in this chunk, replacing (and removing) any there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
    }

    /** The chunk unloads: its block entities are removed. */
    public void clearAllBlockEntities() {
        blockEntities.values().forEach(BlockEntity::setRemoved);
        blockEntities.clear();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }
}
