/*
 * Client-to-server message carrying a float scroll position, which the server applies through
 * scrollTo on the sender's open DecobenchContainer. Handling runs on the main thread, and the
 * packet is marked handled on every path.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchContainer;

import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.Container;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

public class CDecobenchScroll {
    public final float scroll;

    public CDecobenchScroll(float scroll) {
        this.scroll = scroll;
    }

    public static CDecobenchScroll decoder(PacketBuffer buffer) {
        // This reads the single 4-byte float that encoder writes; the field order and types on
        // both sides must match.
        float scroll = buffer.readFloat();
        return new CDecobenchScroll(scroll);
    }


    public void encoder(PacketBuffer buffer) {
        buffer.writeFloat(scroll);
    }

    public static class Handler {
        public static void handle(final CDecobenchScroll message, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> handlePacket(message, ctx));
        }

        private static void handlePacket(final CDecobenchScroll message, Supplier<NetworkEvent.Context> ctx) {
            final ServerPlayerEntity player = ctx.get().getSender();
            if (player == null){
                ctx.get().setPacketHandled(true);
                return;
            }
            Container container = player.field_71070_bA;
            // A scroll value is applied only while a Decobench container is open; otherwise the
            // message is dropped.
            if(!(container instanceof DecobenchContainer)) {
                ctx.get().setPacketHandled(true);
                return;
            }
            DecobenchContainer decobench = (DecobenchContainer) container;
            // The float is forwarded unchanged; any clamping to a valid range is left to scrollTo.
            decobench.scrollTo(message.scroll);

            ctx.get().setPacketHandled(true);
        }
    }
}
