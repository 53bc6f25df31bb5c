// Stand-in of the host (Minecraft): the baked model of every block state, as the last model bake left them.
package net.minecraft.client.renderer.block;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class BlockModelShaper {
    private Map<BlockState, BlockStateModel> modelByStateCache = Map.of();

    /** The state's model; null while no model was baked for it. */
    public @Nullable BlockStateModel getBlockModel(BlockState state) {
        return modelByStateCache.get(state);
    }

    public void replaceCache(Map<BlockState, BlockStateModel> modelByStateCache) {
        this.modelByStateCache = Map.copyOf(modelByStateCache);
    }
}
