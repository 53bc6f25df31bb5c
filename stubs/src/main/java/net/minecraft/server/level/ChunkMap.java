// Stand-in of the host (Minecraft): which players track which chunks (those within the view distance) and which
// entities. Each tick every entity of the level is paired with the players within its tracking range (its type's
// clientTrackingRange in chunks, the largest of its riders', at most the view distance) and unpaired from those who
// left it, then sends its changes; an entity leaving the level is unpaired from all.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    /** The host's default view distance of a server, in chunks. */
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;
    private final Map<Entity, TrackedEntity> entityMap = new LinkedHashMap<>();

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

    void addEntity(Entity entity) {
        if (!entityMap.containsKey(entity)) {
            entityMap.put(entity, new TrackedEntity(entity));
        }
    }

    void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity tracked : entityMap.values()) {
                tracked.seenBy.remove(player);
            }
        }
        TrackedEntity tracked = entityMap.remove(entity);
        if (tracked != null) {
            tracked.broadcastRemoved();
        }
    }

    /** Pairs and unpairs the tracked entities with the players, then each sends its changes. */
    void tick() {
        List<TrackedEntity> tracked = new ArrayList<>(entityMap.values());
        for (TrackedEntity entity : tracked) {
            for (ServerPlayer player : level.players()) {
                entity.updatePlayer(player);
            }
        }
        for (TrackedEntity entity : tracked) {
            entity.serverEntity.sendChanges();
        }
    }

    private class TrackedEntity {
        private final Entity entity;
        private final ServerEntity serverEntity;
        private final Set<ServerPlayer> seenBy = new LinkedHashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.serverEntity = new ServerEntity(level, entity, entity.getType().updateInterval(), seenBy);
        }

        /** Whether the player (with a client to tell) is within range of the entity; it is paired or unpaired when that changed. */
        void updatePlayer(ServerPlayer player) {
            if (player == entity) {
                return;
            }
            double range = Math.min(effectiveRange(), VIEW_DISTANCE * 16);
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            boolean inRange = player.clientLink != null && dx * dx + dz * dz <= range * range;
            if (inRange) {
                if (seenBy.add(player)) {
                    serverEntity.addPairing(player);
                }
            } else if (seenBy.remove(player) && player.clientLink != null) {
                serverEntity.removePairing(player);
            }
        }

        private int effectiveRange() {
            int range = entity.getType().clientTrackingRange() * 16;
            for (Entity passenger : entity.getPassengers()) {
                range = Math.max(range, passenger.getType().clientTrackingRange() * 16);
            }
            return range;
        }

        void broadcastRemoved() {
            for (ServerPlayer player : seenBy) {
                if (player.clientLink != null) {
                    serverEntity.removePairing(player);
                }
            }
            seenBy.clear();
        }
    }
}
