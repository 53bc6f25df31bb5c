package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.client.network.ClientPacketHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent to clients to synchronize underlay removal.
 */
public record SSyncUnderlayRemove(BlockPos pos) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<SSyncUnderlayRemove> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("decocraft", "sync_underlay_remove"));
    
    public static final StreamCodec<FriendlyByteBuf, SSyncUnderlayRemove> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SSyncUnderlayRemove::pos,
            SSyncUnderlayRemove::new);
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Creates a packet for removing underlay.
     */
    public static SSyncUnderlayRemove createPacket(BlockPos pos) {
        return new SSyncUnderlayRemove(pos);
    }
    
    /**
     * Main handler - only acts on the client distribution.
     */
    public static void handle(SSyncUnderlayRemove payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist.isClient()) {
                handleClient(payload);
            }
        });
    }
    
    /**
     * Client-side handler for underlay remove synchronization.
     * Calls the client-only packet handler.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SSyncUnderlayRemove payload) {
        ClientPacketHandler.handleSyncUnderlayRemove(payload.pos);
    }
}
