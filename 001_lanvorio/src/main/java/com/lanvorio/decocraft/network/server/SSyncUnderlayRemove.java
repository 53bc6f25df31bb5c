/*
 * Tells a client that the underlay at one position is gone. On receipt, the position goes to
 * ClientPacketHandler.handleSyncUnderlayRemove on the main thread. On the wire it is the block
 * position alone.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.client.network.ClientPacketHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent to clients to synchronize underlay removal.
 */
public record SSyncUnderlayRemove(BlockPos pos) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<SSyncUnderlayRemove> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("decocraft", "sync_underlay_remove"));
    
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
     * Registered to the client only, so this runs on the client's main thread.
     */
    public static void handle(SSyncUnderlayRemove payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientPacketHandler.handleSyncUnderlayRemove(payload.pos));
    }
}
