/*
 * Announces one underlay at one position, flattened into position, model id, material id, facing
 * and animation. On receipt, those five values go straight to
 * ClientPacketHandler.handleSyncUnderlayAdd on the main thread. createPacket turns an UnderlayData
 * into this flat form.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.client.network.ClientPacketHandler;
import com.lanvorio.decocraft.common.underlay.UnderlayData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SSyncUnderlayAdd(BlockPos pos, String modelId, String materialId, Direction facing, String animation) implements CustomPacketPayload {
    
    public static final Type<SSyncUnderlayAdd> TYPE = new Type<>(Identifier.fromNamespaceAndPath("decocraft", "sync_underlay_add"));
    
    /**
     * StreamCodec.composite encodes the pairs in the listed order and calls the constructor with
     * the decoded values in that same order, so this sequence must match the record components.
     * The three strings each use the same inline writeUtf/readUtf codec.
     */
    public static final StreamCodec<FriendlyByteBuf, SSyncUnderlayAdd> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, SSyncUnderlayAdd::pos,
        StreamCodec.of((FriendlyByteBuf buf, String str) -> buf.writeUtf(str), buf -> buf.readUtf()), SSyncUnderlayAdd::modelId,
        StreamCodec.of((FriendlyByteBuf buf, String str) -> buf.writeUtf(str), buf -> buf.readUtf()), SSyncUnderlayAdd::materialId,
        Direction.STREAM_CODEC, SSyncUnderlayAdd::facing,
        StreamCodec.of((FriendlyByteBuf buf, String str) -> buf.writeUtf(str), buf -> buf.readUtf()), SSyncUnderlayAdd::animation,
        SSyncUnderlayAdd::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * The payload holds no UnderlayData, only the four values read from it here plus the position.
     */
    public static SSyncUnderlayAdd createPacket(BlockPos pos, UnderlayData data) {
        return new SSyncUnderlayAdd(pos, data.getModelId(), data.getMaterialId(), data.getFacing(), data.getAnimation());
    }
    
    public static void handle(SSyncUnderlayAdd payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientPacketHandler.handleSyncUnderlayAdd(payload.pos, payload.modelId, payload.materialId, payload.facing, payload.animation));
    }
}
