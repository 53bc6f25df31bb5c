// Stand-in of the host (NeoForge): sends payloads to a player's client or to the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Payloads are delivered in-process through NetworkRegistry, not over a network connection as in
 * NeoForge.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.sendToServer(next);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.sendToClient(player, next);
        }
    }
}
