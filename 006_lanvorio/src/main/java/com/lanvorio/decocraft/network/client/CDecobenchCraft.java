/*
 * Client-to-server message carrying one int, which the server passes to craft on the sender's open
 * DecobenchContainer. Handling runs on the main thread and marks the packet handled on every path.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchContainer;

import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.Container;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

public class CDecobenchCraft {
    public final int craft;

    public CDecobenchCraft(int craft) {
        this.craft = craft;
    }

    public static CDecobenchCraft decoder(PacketBuffer buffer) {
        // The value is read as a 4-byte int, which mirrors encoder; the two must change together.
        int craft = buffer.readInt();
        return new CDecobenchCraft(craft);
    }


    public void encoder(PacketBuffer buffer) {
        buffer.writeInt(craft);
    }

    public static class Handler {
        public static void handle(final CDecobenchCraft message, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> handlePacket(message, ctx));
        }

        private static void handlePacket(final CDecobenchCraft message, Supplier<NetworkEvent.Context> ctx) {
            final ServerPlayerEntity player = ctx.get().getSender();
            if (player == null){
                ctx.get().setPacketHandled(true);
                return;
            }
            Container container = player.field_71070_bA;
            // If the sender's open container is not a Decobench, the message is dropped without
            // crafting.
            if(!(container instanceof DecobenchContainer)) {
                ctx.get().setPacketHandled(true);
                return;
            }
            DecobenchContainer decobench = (DecobenchContainer) container;
            // The int is passed on exactly as received; this handler does no range check of its
            // own.
            decobench.craft(message.craft);

            ctx.get().setPacketHandled(true);
        }
    }
}
