/*
 * Knows where the client level holds deco blocks whose model has particle locators, so the static
 * particle pass visits those positions instead of every block. A chunk is scanned when it loads:
 * only sections whose palette may hold such a block are read cell by cell. Blocks placed or broken
 * later are caught by rescanning the loaded chunks in turn, RESCAN of them each time positions()
 * is asked, so the index follows the level within a few frames. Unloading a chunk drops its
 * positions; clear() forgets everything when the level goes.
 */
package com.lanvorio.decocraft.client.particles;

import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.ChunkEvent;

public final class StaticParticleIndex {

    private StaticParticleIndex() {}

    /** Chunks rescanned per positions() call. */
    private static final int RESCAN = 2;

    /** The loaded client chunks, and the emitting positions found in each. */
    private static final Map<ChunkPos, ChunkAccess> CHUNKS = new HashMap<>();
    private static final Map<ChunkPos, List<BlockPos>> FOUND = new HashMap<>();
    /** Loaded chunks in rescan order. */
    private static final ArrayDeque<ChunkPos> TURN = new ArrayDeque<>();

    /** Every indexed position; the caller still checks the block there. */
    public static Iterable<BlockPos> positions() {
        for (int i = 0; i < RESCAN && !TURN.isEmpty(); i++) {
            ChunkPos next = TURN.poll();
            TURN.add(next);
            FOUND.put(next, scan(CHUNKS.get(next)));
        }
        List<BlockPos> all = new ArrayList<>();
        for (List<BlockPos> found : FOUND.values()) all.addAll(found);
        return all;
    }

    public static void clear() {
        CHUNKS.clear();
        FOUND.clear();
        TURN.clear();
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        // The integrated server's chunks load through the same event; only the client's count.
        if (event.getLevel() == null || !event.getLevel().isClientSide()) return;
        ChunkAccess chunk = event.getChunk();
        if (CHUNKS.put(chunk.getPos(), chunk) == null) TURN.add(chunk.getPos());
        FOUND.put(chunk.getPos(), scan(chunk));
    }

    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() == null || !event.getLevel().isClientSide()) return;
        ChunkPos pos = event.getChunk().getPos();
        CHUNKS.remove(pos);
        FOUND.remove(pos);
        TURN.remove(pos);
    }

    /** A deco block whose model has locators, each of which may name a particle effect. */
    private static boolean emits(BlockState state) {
        return state.getBlock() instanceof DecocraftBlock block && block.model != null
                && block.model.locators != null && !block.model.locators.isEmpty();
    }

    private static List<BlockPos> scan(ChunkAccess chunk) {
        List<BlockPos> found = new ArrayList<>();
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || section.hasOnlyAir() || !section.getStates().maybeHas(StaticParticleIndex::emits)) continue;
            int baseX = chunk.getPos().getMinBlockX(), baseY = chunk.getSectionYFromSectionIndex(i) << 4;
            int baseZ = chunk.getPos().getMinBlockZ();
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++)
                        if (emits(section.getBlockState(x, y, z))) found.add(new BlockPos(baseX + x, baseY + y, baseZ + z));
        }
        return found;
    }
}
