// Stand-in of the host (NeoForge): the registered payload types and the in-process connection of the integrated server and its client; a payload crosses encoded into a buffer with its StreamCodec, decoded, then handed to its handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private static final Map<Identifier, Registration<?>> PAYLOADS = new LinkedHashMap<>();
    private static final Deque<Runnable> PENDING = new ArrayDeque<>();
    private static boolean delivering;
    private static Supplier<? extends ServerPlayer> serverPlayer;
    private static Supplier<? extends Player> clientPlayer;

    /**
     * The version is kept but never compared with the other side's, whereas NeoForge checks
     * payload versions when a connection is set up.
     */
    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Set<PacketFlow> flows, String version) {
        @SuppressWarnings("unchecked")
        void send(CustomPacketPayload payload, PacketFlow flow, Player receiver) {
            // The payload round-trips through its codec in memory and the decoded copy goes
            // straight to its handler, rather than crossing a network connection as in NeoForge.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), REGISTRIES);
            try {
                codec.encode(buffer, (T) payload);
                T decoded = codec.decode(buffer);
                if (buffer.isReadable()) {
                    throw new IllegalStateException("Payload " + type.id() + " was larger than I expected, found "
                        + buffer.readableBytes() + " bytes extra whilst reading");
                }
                deliver(() -> handler.handle(decoded, new Context(flow, receiver)));
            } finally {
                buffer.release();
            }
        }
    }

    private record Context(PacketFlow flow, Player player) implements IPayloadContext {
        /**
         * Runs the task at once on the calling thread and returns a finished future, where
         * NeoForge queues it for the main thread and completes the future later.
         */
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LOGGER.error("Failed to process a payload's work", e);
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (flow == PacketFlow.CLIENTBOUND) {
                sendToServer(payload);
            } else {
                sendToClient((ServerPlayer) player, payload);
            }
        }
    }

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Set<PacketFlow> flows, String version) {
        if (PAYLOADS.containsKey(type.id())) {
            throw new IllegalArgumentException("Duplicate registration for payload type " + type.id());
        }
        PAYLOADS.put(type.id(), new Registration<>(type, codec, handler, flows, version));
    }

    /** Opens the connection: the server's player of the client, and the client's own player. */
    public static synchronized void connect(Supplier<? extends ServerPlayer> server, Supplier<? extends Player> client) {
        serverPlayer = server;
        clientPlayer = client;
    }

    public static synchronized void disconnect() {
        serverPlayer = null;
        clientPlayer = null;
        PENDING.clear();
    }

    private static Registration<?> registration(CustomPacketPayload payload, PacketFlow flow) {
        Registration<?> registration = PAYLOADS.get(payload.type().id());
        if (registration == null || !registration.flows().contains(flow)) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the "
                + (flow == PacketFlow.CLIENTBOUND ? "client" : "server") + "!");
        }
        return registration;
    }

    /** Sends to the client of the player; a player with no client here (a fake one) gets nothing. */
    public static synchronized void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> registration = registration(payload, PacketFlow.CLIENTBOUND);
        // Any player but the connected one gets only a debug log, not a send on its own
        // connection.
        if (serverPlayer == null || serverPlayer.get() != player) {
            LOGGER.debug("No client connected for {}; dropping payload {}", player, payload.type().id());
            return;
        }
        registration.send(payload, PacketFlow.CLIENTBOUND, clientPlayer.get());
    }

    public static synchronized void sendToServer(CustomPacketPayload payload) {
        Registration<?> registration = registration(payload, PacketFlow.SERVERBOUND);
        if (serverPlayer == null) {
            throw new IllegalStateException("Cannot send payload " + payload.type().id() + " to the server: not connected");
        }
        registration.send(payload, PacketFlow.SERVERBOUND, serverPlayer.get());
    }

    /** Hands a payload to its handler once the one being handled (if any) is done, in order. */
    private static void deliver(Runnable delivery) {
        PENDING.add(delivery);
        if (delivering) {
            return;
        }
        delivering = true;
        try {
            for (Runnable next = PENDING.poll(); next != null; next = PENDING.poll()) {
                try {
                    next.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Failed to handle a payload", e);
                }
            }
        } finally {
            delivering = false;
        }
    }
}
