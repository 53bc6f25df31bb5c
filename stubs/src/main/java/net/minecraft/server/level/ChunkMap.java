// Stand-in of the host (Minecraft): which players track which chunks: those within the view distance.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    /** The host's default view distance of a server, in chunks. */
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    /** The players tracking the chunk; with onlyOnBorder, only those at the edge of their view distance. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnBorder) {
        List<ServerPlayer> tracking = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            int distance = ChunkPos.containing(player.blockPosition()).getChessboardDistance(pos);
            if (onlyOnBorder ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE) {
                tracking.add(player);
            }
        }
        return tracking;
    }
}
