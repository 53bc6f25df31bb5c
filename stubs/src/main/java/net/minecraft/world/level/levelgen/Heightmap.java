// Stand-in of the host (Minecraft): the height of each column of a chunk, one above its highest block of a kind.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    /** Per column (index x + z * 16), the height above the bottom of the world; the host packs these into bits. */
    private final long[] data = new long[256];

    /** Sets each column of the chunk's heightmaps of the types: one above the highest block that counts, else the bottom. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int y = chunk.getMaxY();
                    while (y >= chunk.getMinY() && !type.isOpaque().test(chunk.getSections()[chunk.getSectionIndex(y)].getBlockState(x, y & 15, z))) {
                        y--;
                    }
                    heightmap.data[x + z * 16] = y + 1 - chunk.getMinY();
                }
            }
        }
    }

    public long[] getRawData() {
        return data;
    }

    public enum Types {
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty()) && !(state.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
