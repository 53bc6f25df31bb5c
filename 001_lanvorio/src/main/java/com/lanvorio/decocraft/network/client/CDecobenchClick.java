/*
 * Client-to-server request under decocraft:decobench_click carrying the catalogue stack the player
 * clicked. On the server thread the bench's own entry of that item, if its list shows one, becomes the
 * pending craft of the bench behind the player's open decobench menu; a player with no decobench menu
 * open, or an item the list does not show, is ignored.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent to server when an item is clicked in the bench.
 * Sets the pending crafting item on the Decobench tile entity.
 */
public record CDecobenchClick(ItemStack itemStack) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<CDecobenchClick> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("decocraft", "decobench_click"));
    
    public static final StreamCodec<RegistryFriendlyByteBuf, CDecobenchClick> STREAM_CODEC = StreamCodec.composite(
            ItemStack.STREAM_CODEC, CDecobenchClick::itemStack,
            CDecobenchClick::new);
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Handles this packet on the server thread.
     * Sets the pending crafting item on the Decobench tile entity.
     */
    public static void handle(CDecobenchClick payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null)
                return;
            
            if (!(player.containerMenu instanceof DecobenchScreenHandler decobench))
                return;
            
            // The bench crafts its own entry of the item named, and only one its list shows.
            ItemStack entry = decobench.items.stream().filter(stack -> stack.is(payload.itemStack.getItem())).findFirst().orElse(null);
            if (entry == null)
                return;

            decobench.getContext().execute((world, blockPos) -> {
                BlockEntity blockEntity = world.getBlockEntity(blockPos);
                if (blockEntity instanceof DecobenchTileEntity tileEntity) {
                    tileEntity.setPendingCrafting(entry.copy());
                }
            });
        });
    }
}
