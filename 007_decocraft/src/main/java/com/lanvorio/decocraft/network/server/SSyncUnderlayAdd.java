/*
 * Server-to-client payload under decocraft:sync_underlay_add carrying one underlay: its block
 * position, model id, material id and facing. createPacket flattens an UnderlayData into those
 * four fields, and the composite codec writes them in that order. On receipt, the handler runs on
 * the main thread. Only on a client distribution does it pass the four values to
 * ClientPacketHandler.handleSyncUnderlayAdd.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.client.network.ClientPacketHandler;
import com.lanvorio.decocraft.common.underlay.UnderlayData;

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
 * Packet sent to clients to synchronize newly added underlay data.
 */
public record SSyncUnderlayAdd(
        BlockPos pos,
        String modelId,
        String materialId,
        Direction facing) implements CustomPacketPayload {
    
    /**
     * Both sides match on the id decocraft:sync_underlay_add to pair this payload with its codec
     * and handler.
     */
    public static final CustomPacketPayload.Type<SSyncUnderlayAdd> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("decocraft", "sync_underlay_add"));
    
    /**
     * The fields go in order: position, then the two strings, each written by writeUtf as a varint
     * length followed by UTF-8 bytes and read back with readUtf's default length limit, then
     * facing.
     */
    public static final StreamCodec<FriendlyByteBuf, SSyncUnderlayAdd> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SSyncUnderlayAdd::pos,
            StreamCodec.of(
                    (FriendlyByteBuf buf, String str) -> buf.writeUtf(str),
                    (FriendlyByteBuf buf) -> buf.readUtf()),
            SSyncUnderlayAdd::modelId,
            StreamCodec.of(
                    (FriendlyByteBuf buf, String str) -> buf.writeUtf(str),
                    (FriendlyByteBuf buf) -> buf.readUtf()),
            SSyncUnderlayAdd::materialId,
            Direction.STREAM_CODEC, SSyncUnderlayAdd::facing,
            SSyncUnderlayAdd::new);
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Creates a packet from underlay data.
     */
    public static SSyncUnderlayAdd createPacket(BlockPos pos, UnderlayData data) {
        // The three values are taken out of data when this is called, so later changes to data do
        // not reach this packet.
        return new SSyncUnderlayAdd(pos, data.getModelId(), data.getMaterialId(), data.getFacing());
    }
    
    /**
     * Main handler - only acts on the client distribution.
     */
    public static void handle(SSyncUnderlayAdd payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The distribution check keeps the client-only call below from running on a dedicated
            // server.
            if (FMLEnvironment.dist.isClient()) {
                handleClient(payload);
            }
        });
    }
    
    /**
     * Client-side handler for underlay add synchronization.
     * Calls the client-only packet handler.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SSyncUnderlayAdd payload) {
        // The fields are passed separately because the client handler takes four plain values.
        ClientPacketHandler.handleSyncUnderlayAdd(
                payload.pos,
                payload.modelId,
                payload.materialId,
                payload.facing);
    }
}
