/*
 * Applies an animation change on the client side: it takes a decoded SUpdateAnimation, looks up
 * the tile entity at the message's position in level, and, if that entity is an
 * AnimatedTileEntity, sets its animation name.
 */
package com.lanvorio.decocraft.network;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.network.server.SUpdateAnimation;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.NetworkEvent;

/**
 * This class is not loaded on server!
 */
public class ClientPacketHandler {

    public static void handlePacket(SUpdateAnimation msg, Supplier<NetworkEvent.Context> ctx) {
        World level = Minecraft.func_71410_x().field_71441_e;

        if(level != null) {
            TileEntity entity = level.func_175625_s(msg.blockPos);
            // Any other entity type, or no entity at that position, leaves the message without
            // effect.
            if(entity instanceof AnimatedTileEntity) {
                ((AnimatedTileEntity) entity).setAnimationName(msg.animName);
            }
        }

    }


}
