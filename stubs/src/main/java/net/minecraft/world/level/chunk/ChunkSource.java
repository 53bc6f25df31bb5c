// Stand-in of the host (Minecraft): the loaded chunks of a level, by chunk position; a chunk loads when asked for and
// unloads when dropped.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource {
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();

    public abstract Level getLevel();

    /** The chunk if it is loaded; null otherwise. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    /** The chunk, loaded first when load is set and it isn't; null when it isn't and load isn't set. */
    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk == null && load) {
            chunk = new LevelChunk(getLevel(), new ChunkPos(x, z));
            chunks.put(ChunkPos.asLong(x, z), chunk);
            onChunkLoaded(chunk);
        }
        return chunk;
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    /** The loaded chunks, in loading order. */
    public List<LevelChunk> getLoadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }

    /** Unloads the chunk, if it is loaded. */
    public void drop(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk != null) {
            onChunkUnloading(chunk);
            chunks.remove(ChunkPos.asLong(x, z));
        }
    }

    /** Called once a chunk has been loaded, before anything else reads it. */
    protected void onChunkLoaded(LevelChunk chunk) {
    }

    /** Called when a chunk is about to unload, while it is still loaded. */
    protected void onChunkUnloading(LevelChunk chunk) {
    }
}
