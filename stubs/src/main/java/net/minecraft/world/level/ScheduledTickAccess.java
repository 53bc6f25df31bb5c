// Stand-in of the host (Minecraft): where a block or fluid asks to be ticked again after a delay.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public interface ScheduledTickAccess {
    /** Ticks the block at pos after delay game ticks, if it is still that block then. */
    void scheduleTick(BlockPos pos, Block block, int delay);

    /** Ticks the fluid at pos after delay game ticks, if it is still that fluid then. */
    void scheduleTick(BlockPos pos, Fluid fluid, int delay);
}
