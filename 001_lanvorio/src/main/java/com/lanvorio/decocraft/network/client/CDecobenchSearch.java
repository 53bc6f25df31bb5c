/*
 * Client-to-server request under decocraft:decobench_search carrying the search box text, passed to
 * the open decobench menu's search on the server thread so the server filters its catalogue the
 * same way. A player with no decobench menu open is ignored.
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
 * Packet sent to server when search text changes in the bench.
 * Updates the search text on the handler.
 */
public record CDecobenchSearch(String searchText) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<CDecobenchSearch> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("decocraft", "decobench_search"));
    
    public static final StreamCodec<ByteBuf, CDecobenchSearch> STREAM_CODEC = 
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, CDecobenchSearch::searchText,
                    CDecobenchSearch::new);
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Handles this packet on the server thread.
     * Passes the search text to the decobench screen handler.
     */
    public static void handle(CDecobenchSearch payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null)
                return;
            
            if (!(player.containerMenu instanceof DecobenchScreenHandler decobench))
                return;
            
            decobench.search(payload.searchText);
        });
    }
}
