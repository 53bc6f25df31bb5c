/*
 * Client-to-server request under decocraft:decobench_scroll carrying the scrollbar position (0 top,
 * 1 bottom), passed to the open decobench menu's scroll on the server thread so the server pages
 * its catalogue grid the same way. A player with no decobench menu open is ignored.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent to server when scrolling through items in the bench.
 * Updates the scroll position on the DecobenchScreenHandler.
 */
public record CDecobenchScroll(float scrollOffset) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<CDecobenchScroll> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("decocraft", "decobench_scroll"));
    
    public static final StreamCodec<ByteBuf, CDecobenchScroll> STREAM_CODEC = 
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, CDecobenchScroll::scrollOffset,
                    CDecobenchScroll::new);
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Handles this packet on the server thread.
     * Updates the scroll position on the decobench screen handler.
     */
    public static void handle(CDecobenchScroll payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null)
                return;
            
            if (!(player.containerMenu instanceof DecobenchScreenHandler decobench))
                return;
            
            decobench.scroll(payload.scrollOffset);
        });
    }
}
