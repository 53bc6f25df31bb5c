// Stand-in of the host (Minecraft): what the players who track one entity are sent of it. A player who starts
// tracking it gets the entity, its synched values that differ from their defaults and its riders; a player who stops
// is told it is gone. Each tick the riders are sent when they changed, and, every update interval of its type (or
// at once when it needs a sync or its synched data changed), where it is and looks and its changed synched values.
package net.minecraft.server.level;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final int updateInterval;
    /** The players tracking the entity (never the entity itself). */
    private final Set<ServerPlayer> seenBy;
    private List<Entity> lastPassengers = List.of();
    private Vec3 lastSentPos;
    private float lastSentYRot;
    private float lastSentXRot;
    private int tickCount;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, Set<ServerPlayer> seenBy) {
        this.level = level;
        this.entity = entity;
        this.updateInterval = updateInterval;
        this.seenBy = seenBy;
        this.lastSentPos = entity.position();
        this.lastSentYRot = entity.getYRot();
        this.lastSentXRot = entity.getXRot();
    }

    public void sendChanges() {
        List<Entity> passengers = entity.getPassengers();
        if (!passengers.equals(lastPassengers)) {
            // A player who got on or off was told by its own side (ServerPlayer.startRiding, removeVehicle).
            int[] ids = ids(passengers);
            for (ServerPlayer player : seenBy) {
                if (passengers.contains(player) == lastPassengers.contains(player) && player.clientLink != null) {
                    player.clientLink.setPassengers(entity.getId(), ids);
                }
            }
            lastPassengers = passengers;
        }
        if (tickCount % updateInterval == 0 || entity.needsSync || entity.getEntityData().isDirty()) {
            Vec3 pos = entity.position();
            if (entity.needsSync || !pos.equals(lastSentPos) || entity.getYRot() != lastSentYRot || entity.getXRot() != lastSentXRot) {
                float yRot = entity.getYRot();
                float xRot = entity.getXRot();
                boolean onGround = entity.onGround();
                broadcast(link -> link.moveEntity(entity.getId(), pos, yRot, xRot, onGround));
                lastSentPos = pos;
                lastSentYRot = yRot;
                lastSentXRot = xRot;
            }
            List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
            if (dirty != null) {
                byte[] packed = pack(dirty);
                broadcastAndSend(link -> link.setEntityData(entity.getId(), packed));
            }
            entity.needsSync = false;
        }
        tickCount++;
    }

    /** The player starts tracking the entity: it is sent the entity, its values and who rides it or what it rides. */
    public void addPairing(ServerPlayer player) {
        ServerPlayer.ClientLink link = player.clientLink;
        link.addEntity(entity.getId(), entity.getUUID(), entity.getType(), entity.position(), entity.getYRot(), entity.getXRot(),
            entity.getDeltaMovement());
        List<SynchedEntityData.DataValue<?>> values = entity.getEntityData().getNonDefaultValues();
        if (values != null) {
            link.setEntityData(entity.getId(), pack(values));
        }
        if (entity.isVehicle()) {
            link.setPassengers(entity.getId(), ids(entity.getPassengers()));
        }
        if (entity.isPassenger()) {
            link.setPassengers(entity.getVehicle().getId(), ids(entity.getVehicle().getPassengers()));
        }
    }

    /** The player stops tracking the entity. */
    public void removePairing(ServerPlayer player) {
        player.clientLink.removeEntities(entity.getId());
    }

    private void broadcast(Consumer<ServerPlayer.ClientLink> message) {
        for (ServerPlayer player : seenBy) {
            if (player.clientLink != null) {
                message.accept(player.clientLink);
            }
        }
    }

    /** To the trackers, and to the entity itself when it is a player. */
    private void broadcastAndSend(Consumer<ServerPlayer.ClientLink> message) {
        broadcast(message);
        if (entity instanceof ServerPlayer player && player.clientLink != null) {
            message.accept(player.clientLink);
        }
    }

    private byte[] pack(List<SynchedEntityData.DataValue<?>> values) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        try {
            for (SynchedEntityData.DataValue<?> value : values) {
                value.write(buffer);
            }
            buffer.writeByte(255);
            byte[] packed = new byte[buffer.readableBytes()];
            buffer.readBytes(packed);
            return packed;
        } finally {
            buffer.release();
        }
    }

    private static int[] ids(List<Entity> entities) {
        return entities.stream().mapToInt(Entity::getId).toArray();
    }
}
