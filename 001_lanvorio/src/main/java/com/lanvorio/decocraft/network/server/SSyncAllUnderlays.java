/*
 * Ships a whole map from position to UnderlayData in one payload and, on the receiver's main
 * thread, hands the rebuilt map to ClientPacketHandler.handleSyncAllUnderlays. Each entry travels
 * as position, model id, material id, facing and animation. Decode rebuilds an UnderlayData from
 * those same five values in that order.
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
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SSyncAllUnderlays(Map<BlockPos, UnderlayData> underlays) implements CustomPacketPayload {
    
    public static final Type<SSyncAllUnderlays> TYPE = new Type<>(Identifier.fromNamespaceAndPath("decocraft", "sync_all_underlays"));
    
    public static final StreamCodec<FriendlyByteBuf, SSyncAllUnderlays> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(FriendlyByteBuf buf, SSyncAllUnderlays payload) {
            // The count is a fixed four-byte int rather than a VarInt, so decode must read it back
            // with readInt. An empty map writes 0 and decodes to an empty map.
            buf.writeInt(payload.underlays.size());
            for (Map.Entry<BlockPos, UnderlayData> entry : payload.underlays.entrySet()) {
                BlockPos pos = entry.getKey();
                UnderlayData data = entry.getValue();
                buf.writeBlockPos(pos);
                buf.writeUtf(data.getModelId());
                buf.writeUtf(data.getMaterialId());
                // writeEnum sends the Direction's ordinal, so readEnum on the other side depends
                // on both ends having the same order of Direction constants.
                buf.writeEnum(data.getFacing());
                buf.writeUtf(data.getAnimation());
            }
        }
        
        @Override
        public SSyncAllUnderlays decode(FriendlyByteBuf buf) {
            int size = buf.readInt();
            Map<BlockPos, UnderlayData> underlays = new HashMap<>();
            // A negative count skips the loop and yields an empty map; a position repeated in the
            // stream keeps only its last UnderlayData.
            for (int i = 0; i < size; i++) {
                BlockPos pos = buf.readBlockPos();
                String modelId = buf.readUtf();
                String materialId = buf.readUtf();
                Direction facing = buf.readEnum(Direction.class);
                String animation = buf.readUtf();
                underlays.put(pos, new UnderlayData(modelId, materialId, facing, animation));
            }
            return new SSyncAllUnderlays(underlays);
        }
    };
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static SSyncAllUnderlays createPacket(Map<BlockPos, UnderlayData> underlays) {
        return new SSyncAllUnderlays(underlays);
    }
    
    public static void handle(SSyncAllUnderlays payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientPacketHandler.handleSyncAllUnderlays(payload.underlays));
    }
}
