// Stand-in of the host (Minecraft): the block renderer's entry to the baked block models.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public @Nullable BlockStateModel getBlockModel(BlockState state) {
        return blockModelShaper.getBlockModel(state);
    }
}
