/*
 * Client-to-server message carrying one item stack. On the server thread, its handler stores that
 * stack as the pending crafting item on the tile entity behind the sender's open
 * DecobenchContainer. Every exit path marks the packet handled, including early returns.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchContainer;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;

import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

public class CDecobenchClick {
    public final ItemStack itemStack;

    public CDecobenchClick(ItemStack itemStack) {
        // The decoder also builds through this constructor, so received stacks pass through
        // func_77946_l as well.
        this.itemStack = itemStack.func_77946_l();
    }

    public static CDecobenchClick decoder(PacketBuffer buffer) {
        // The decoder must read the same item-stack layout that encoder writes.
        ItemStack itemStack = buffer.func_150791_c();
        return new CDecobenchClick(itemStack);
    }


    public void encoder(PacketBuffer buffer) {
        buffer.writeItemStack(itemStack, false);
    }

    public static class Handler {
        public static void handle(final CDecobenchClick message, Supplier<NetworkEvent.Context> ctx) {
            // enqueueWork defers handlePacket to the main thread, so container and world access
            // does not happen on the network thread.
            ctx.get().enqueueWork(() -> handlePacket(message, ctx));
        }

        private static void handlePacket(final CDecobenchClick message, Supplier<NetworkEvent.Context> ctx) {
            final ServerPlayerEntity player = ctx.get().getSender();
            // There is no sending player, so there is nothing to act on. The packet is still
            // marked handled before returning.
            if (player == null){
                ctx.get().setPacketHandled(true);
                return;
            }
            Container container = player.field_71070_bA;
            // The packet is ignored if the sender has since closed the bench or has a different
            // container open.
            if(!(container instanceof DecobenchContainer)) {
                ctx.get().setPacketHandled(true);
                return;
            }
            DecobenchContainer decobench = (DecobenchContainer) container;
            // The lambda receives a level and position from decobench.access. The tile entity at
            // that position is cast to DecobenchTileEntity, so it must be one.
            decobench.access.func_221486_a((level, blockPos) -> {
                DecobenchTileEntity tile = ((DecobenchTileEntity) level.func_175625_s(blockPos));
                tile.setPendingCrafting(message.itemStack);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
