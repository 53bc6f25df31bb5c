// Stand-in of the host (Minecraft): what can be read of a level: blocks, chunks, collisions.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.chunk.ChunkAccess;

public interface LevelReader extends CollisionGetter {
    /** Whether the chunk at chunk coordinates x, z is loaded. */
    boolean hasChunk(int x, int z);

    ChunkAccess getChunk(int x, int z);

    boolean isClientSide();

    /** The lookup of the registries that saving and loading use. */
    HolderLookup.Provider registryAccess();

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }
}
