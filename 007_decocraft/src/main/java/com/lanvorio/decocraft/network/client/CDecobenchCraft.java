/*
 * Client-to-server request under decocraft:decobench_craft carrying one int, passed as-is to the
 * open decobench menu's craft method on the server thread. A player with no decobench menu open is
 * ignored.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent to server to craft items in the bench.
 * Triggers crafting logic on the server side.
 */
public record CDecobenchCraft(int craft) implements CustomPacketPayload {
    
    /**
     * Both sides match on the id decocraft:decobench_craft to pair this payload with its codec and
     * handler.
     */
    public static final CustomPacketPayload.Type<CDecobenchCraft> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("decocraft", "decobench_craft"));
    
    /**
     * On the wire the payload is only the int, written by ByteBufCodecs.INT as four fixed bytes.
     */
    public static final StreamCodec<ByteBuf, CDecobenchCraft> STREAM_CODEC = 
            StreamCodec.composite(
                    ByteBufCodecs.INT, CDecobenchCraft::craft,
                    CDecobenchCraft::new);
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Handles this packet on the server thread.
     * Triggers crafting logic on the decobench screen handler.
     */
    public static void handle(CDecobenchCraft payload, IPayloadContext context) {
        // enqueueWork runs the body on the main game thread, where the player's open menu is read
        // and changed.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null)
                return;
            
            // If the player closed the bench before the packet arrived, this is another menu and
            // the request is dropped.
            AbstractContainerMenu screenHandler = player.containerMenu;
            if (!(screenHandler instanceof DecobenchScreenHandler decobench))
                return;
            
            // The int is not checked here; any range rule is up to craft.
            decobench.craft(payload.craft);
        });
    }
}
