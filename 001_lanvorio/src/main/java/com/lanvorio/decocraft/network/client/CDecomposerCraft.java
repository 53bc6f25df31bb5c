/*
 * Client-to-server request under decocraft:decomposer_craft carrying one int, passed as-is to the
 * open decomposer menu's craft method on the server thread. A player with no decomposer menu open
 * is ignored.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent to server to craft/decompose items in the decomposer.
 * Handles decomposition logic on the server thread.
 */
public record CDecomposerCraft(int craft) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<CDecomposerCraft> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("decocraft", "decomposer_craft"));
    
    public static final StreamCodec<ByteBuf, CDecomposerCraft> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT, CDecomposerCraft::craft,
                    CDecomposerCraft::new);
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Handles this packet on the server thread.
     * Triggers crafting logic on the decomposer screen handler.
     */
    public static void handle(CDecomposerCraft payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null)
                return;
            
            if (!(player.containerMenu instanceof DecomposerScreenHandler decomposer))
                return;
            
            decomposer.craft(payload.craft);
        });
    }
}
