/*
 * Client-to-server message carrying one int, which the server passes to craft on the sender's open
 * DecomposerContainer. It has the same wire layout as CDecobenchCraft, but the two have separate
 * registration ids and target different containers.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecomposerContainer;

import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.Container;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

public class CDecomposerCraft {
    public final int craft;

    public CDecomposerCraft(int craft) {
        this.craft = craft;
    }

    public static CDecomposerCraft decoder(PacketBuffer buffer) {
        // This reads the one 4-byte int that encoder writes.
        int craft = buffer.readInt();
        return new CDecomposerCraft(craft);
    }


    public void encoder(PacketBuffer buffer) {
        buffer.writeInt(craft);
    }

    public static class Handler {
        public static void handle(final CDecomposerCraft message, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> handlePacket(message, ctx));
        }

        private static void handlePacket(final CDecomposerCraft message, Supplier<NetworkEvent.Context> ctx) {
            final ServerPlayerEntity player = ctx.get().getSender();
            if (player == null){
                ctx.get().setPacketHandled(true);
                return;
            }
            Container container = player.field_71070_bA;
            // This checks for a DecomposerContainer, not a Decobench, so a crafting message sent
            // while the bench is open is ignored here.
            if(!(container instanceof DecomposerContainer)) {
                ctx.get().setPacketHandled(true);
                return;
            }
            DecomposerContainer decomposer = (DecomposerContainer) container;
            // The int is forwarded exactly as received; any validation of it is up to craft.
            decomposer.craft(message.craft);

            ctx.get().setPacketHandled(true);
        }
    }
}
