/*
 * Client-to-server request under decocraft:decobench_select_tab carrying a category tab name and a
 * scrollbar position, passed to the open decobench menu's selectTab on the server thread. A player
 * with no decobench menu open is ignored.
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
 * Packet sent to server when a tab is selected in the bench.
 * Updates the selected tab and scroll position on the handler.
 */
public record CDecobenchSelectTab(String tabName, float scrollOffset) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<CDecobenchSelectTab> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("decocraft", "decobench_select_tab"));
    
    public static final StreamCodec<ByteBuf, CDecobenchSelectTab> STREAM_CODEC = 
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, CDecobenchSelectTab::tabName,
                    ByteBufCodecs.FLOAT, CDecobenchSelectTab::scrollOffset,
                    CDecobenchSelectTab::new);
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Handles this packet on the server thread.
     * Updates the selected tab on the decobench screen handler.
     */
    public static void handle(CDecobenchSelectTab payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null)
                return;
            
            if (!(player.containerMenu instanceof DecobenchScreenHandler decobench))
                return;
            
            decobench.selectTab(payload.tabName, payload.scrollOffset);
        });
    }
}
