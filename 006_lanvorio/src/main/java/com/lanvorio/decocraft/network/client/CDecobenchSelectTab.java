/*
 * Client-to-server message naming a tab, which the server passes to getTabItems on the sender's
 * open DecobenchContainer. Handling runs on the main thread, and the packet is marked handled on
 * every path.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchContainer;

import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.Container;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

public class CDecobenchSelectTab {
    public final String tab;

    public CDecobenchSelectTab(String tab) {
        this.tab = tab;
    }

    public static CDecobenchSelectTab decoder(PacketBuffer buffer) {
        // This uses the same string read as CDecobenchSearch and must mirror the func_180714_a
        // write in encoder.
        String tab = buffer.func_218666_n();
        return new CDecobenchSelectTab(tab);
    }


    public void encoder(PacketBuffer buffer) {
        buffer.func_180714_a(tab);
    }

    public static class Handler {
        public static void handle(final CDecobenchSelectTab message, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> handlePacket(message, ctx));
        }

        private static void handlePacket(final CDecobenchSelectTab message, Supplier<NetworkEvent.Context> ctx) {
            final ServerPlayerEntity player = ctx.get().getSender();
            if (player == null){
                ctx.get().setPacketHandled(true);
                return;
            }
            Container container = player.field_71070_bA;
            // A tab selection is acted on only while a Decobench container is open.
            if(!(container instanceof DecobenchContainer)) {
                ctx.get().setPacketHandled(true);
                return;
            }
            DecobenchContainer decobench = (DecobenchContainer) container;
            // The handler relies on what getTabItems does to the container; nothing is sent back
            // from here.
            decobench.getTabItems(message.tab);
            ctx.get().setPacketHandled(true);
        }
    }
}
