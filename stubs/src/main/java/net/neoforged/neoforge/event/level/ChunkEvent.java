// Stand-in of the host (NeoForge): an event about a chunk of a level: its loading and unloading.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, @Nullable LevelAccessor level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    @Nullable
    private static LevelAccessor levelOf(ChunkAccess chunk) {
        return chunk instanceof LevelChunk levelChunk ? levelChunk.getLevel() : null;
    }

    /** Posted once a chunk has loaded; newChunk tells whether it was made anew rather than read from disk. */
    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(ChunkAccess chunk, boolean newChunk) {
            super(chunk, levelOf(chunk));
            this.newChunk = newChunk;
        }

        public boolean isNewChunk() {
            return newChunk;
        }
    }

    /** Posted when a chunk unloads. */
    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk) {
            super(chunk, levelOf(chunk));
        }
    }
}
