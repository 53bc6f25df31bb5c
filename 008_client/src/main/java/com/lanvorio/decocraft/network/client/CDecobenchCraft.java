/*
 * Sends one int from the client to ask for a decobench craft, handled on the server side. The
 * codec writes and reads that int, and the handler checks that the player's open menu is a
 * decobench before passing the value to its craft method.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CDecobenchCraft(int craft) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CDecobenchCraft> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "decobench_craft"));
    /**
     * Encodes the single int field with ByteBufCodecs.INT and rebuilds the record through its
     * constructor, so adding a field means changing both halves.
     */
    public static final StreamCodec<ByteBuf, CDecobenchCraft> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT,
            CDecobenchCraft::craft,
            CDecobenchCraft::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final CDecobenchCraft payload, final IPayloadContext context) {
        // Defers the work to the main game thread, so the menu is not touched from the network
        // thread.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            AbstractContainerMenu screenHandler = player.containerMenu;
            // If the player has closed the bench or switched menus before this runs, the request
            // is quietly dropped.
            if (!(screenHandler instanceof DecobenchScreenHandler)) {
                return;
            }

            DecobenchScreenHandler decobench = (DecobenchScreenHandler) screenHandler;
            // The int is passed on unchanged; no range check happens here.
            decobench.craft(payload.craft);
        });
    }
}
