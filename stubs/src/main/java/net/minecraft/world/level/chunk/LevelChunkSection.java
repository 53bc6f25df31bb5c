// Stand-in of the host (Minecraft): a 16x16x16 part of a chunk: its block states and how many aren't air.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private int nonEmptyBlockCount;

    public LevelChunkSection() {
        this.states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    }

    /** The state at section-local coordinates (0..15 each). */
    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public FluidState getFluidState(int x, int y, int z) {
        return states.get(x, y, z).getFluidState();
    }

    /** Sets the state at section-local coordinates and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) {
            nonEmptyBlockCount--;
        }
        if (!state.isAir()) {
            nonEmptyBlockCount++;
        }
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }
}
