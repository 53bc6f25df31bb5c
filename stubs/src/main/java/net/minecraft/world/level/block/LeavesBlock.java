// Stand-in of the host (Minecraft): the kind of every leaves block.
package net.minecraft.world.level.block;

public abstract class LeavesBlock extends Block {
    protected LeavesBlock(Properties properties) {
        super(properties);
    }
}
