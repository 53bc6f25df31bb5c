// Stand-in of the host (NeoForge): what a payload handler knows of the payload's arrival: the receiving side's player and its main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player of the receiving side: the sender on the server, the client's own player on the client. */
    Player player();

    PacketFlow flow();

    /** Runs the work on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);
}
