/*
 * Server-to-client payload under decocraft:sync_all_underlays carrying a whole map from block
 * positions to underlay data (model id, material id and facing). A hand-written codec writes a
 * count and then one record per entry, and it reads them back into a fresh HashMap. On receipt,
 * the handler runs on the main thread. Only on a client distribution does it pass the decoded map
 * through handleClient to ClientPacketHandler.handleSyncAllUnderlays.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.client.network.ClientPacketHandler;
import com.lanvorio.decocraft.common.underlay.UnderlayData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent to clients to synchronize ALL underlay data at once.
 */
public record SSyncAllUnderlays(Map<BlockPos, UnderlayData> underlays) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<SSyncAllUnderlays> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("decocraft", "sync_all_underlays"));
    
    /**
     * Layout: an int count, then for each entry the position, model id, material id and facing;
     * decode must read them in exactly this order.
     */
    public static final StreamCodec<FriendlyByteBuf, SSyncAllUnderlays> STREAM_CODEC = new StreamCodec<FriendlyByteBuf, SSyncAllUnderlays>() {
        @Override
        public void encode(FriendlyByteBuf buf, SSyncAllUnderlays payload) {
            // The count goes first so decode knows how many records follow; three underlays give
            // four bytes of count and then three records.
            buf.writeInt(payload.underlays.size());
            for (Map.Entry<BlockPos, UnderlayData> entry : payload.underlays.entrySet()) {
                BlockPos pos = entry.getKey();
                UnderlayData data = entry.getValue();
                // Swapping any two writes here would misread this entry and every entry after it.
                buf.writeBlockPos(pos);
                buf.writeUtf(data.getModelId());
                buf.writeUtf(data.getMaterialId());
                // writeEnum sends the ordinal, so both sides need the same Direction constant
                // order.
                buf.writeEnum(data.getFacing());
            }
        }
        
        @Override
        public SSyncAllUnderlays decode(FriendlyByteBuf buf) {
            // A count of zero yields an empty map; encode walks map keys, so it never sends a
            // position twice.
            int count = buf.readInt();
            Map<BlockPos, UnderlayData> underlays = new HashMap<>();
            for (int i = 0; i < count; i++) {
                BlockPos pos = buf.readBlockPos();
                String modelId = buf.readUtf();
                String materialId = buf.readUtf();
                Direction facing = buf.readEnum(Direction.class);
                underlays.put(pos, new UnderlayData(modelId, materialId, facing));
            }
            return new SSyncAllUnderlays(underlays);
        }
    };
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Creates a packet from a map of all underlay data.
     */
    public static SSyncAllUnderlays createPacket(Map<BlockPos, UnderlayData> underlays) {
        // The record keeps the given map itself, so changes made to it before encoding are sent.
        return new SSyncAllUnderlays(underlays);
    }
    
    /**
     * Main handler - only acts on the client distribution.
     */
    public static void handle(SSyncAllUnderlays payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The distribution check keeps the client-only call from running on a dedicated
            // server.
            if (FMLEnvironment.dist.isClient()) {
                handleClient(payload);
            }
        });
    }
    
    /**
     * Client-side handler for bulk underlay synchronization.
     * Passes the provided map to the client-only packet handler.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SSyncAllUnderlays payload) {
        // The client handler gets the decoded map itself, not a copy.
        ClientPacketHandler.handleSyncAllUnderlays(payload.underlays);
    }
}
