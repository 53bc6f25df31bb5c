// Stand-in of the host (Minecraft): the data and behaviour kept with a block at one position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;

    /** As the host does, refuses a state whose block is not valid for the type. */
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        validateBlockState(blockState);
        this.blockState = blockState;
    }

    private void validateBlockState(BlockState state) {
        if (!isValidBlockState(state)) {
            throw new IllegalStateException("Invalid block entity " + type + " state at " + worldPosition + ", got " + state);
        }
    }

    public boolean isValidBlockState(BlockState state) {
        return type.isValid(state);
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** Called by the level when the block at this position changes to another state of a valid block. */
    public void setBlockState(BlockState blockState) {
        validateBlockState(blockState);
        this.blockState = blockState;
    }

    protected void loadAdditional(ValueInput input) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    /** Reads the saved data of this block entity. */
    public final void loadWithComponents(ValueInput input) {
        loadAdditional(input);
    }

    /** Writes the data of this block entity, without its id and position. */
    public final void saveWithoutMetadata(ValueOutput output) {
        saveAdditional(output);
    }

    /** The data of this block entity as a tag, without its id and position. */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(registries);
        saveWithoutMetadata(output);
        return output.buildResult();
    }

    /** The data sent to clients when the chunk is sent. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The packet sent to clients when the block entity is updated; null for none. */
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** Marks the data changed, so the level saves it. */
    public void setChanged() {
        if (level != null) {
            level.blockEntityChanged(worldPosition);
        }
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    /** Before the block at pos is removed: a block entity that holds items drops them. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (this instanceof Container container && level != null) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
            }
        }
    }
}
