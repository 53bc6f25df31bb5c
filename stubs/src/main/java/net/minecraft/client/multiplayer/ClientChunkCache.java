// Stand-in of the host (Minecraft): the chunks the client holds. A chunk the client needs is sent by the integrated
// server as the host sends it: its blocks, and its block entities with their update tags; NeoForge's ChunkEvent.Load
// is posted for it. A chunk the server no longer holds is forgotten (ChunkEvent.Unload).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public ClientLevel getLevel() {
        return level;
    }

    @Override
    protected void onChunkLoaded(LevelChunk chunk) {
        level.receiveChunk(chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
    }

    @Override
    protected void onChunkUnloading(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        chunk.clearAllBlockEntities();
    }
}
