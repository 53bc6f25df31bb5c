/*
 * Carries an animation name for a block position between the two sides, together with its wire
 * format and its handler. encoder writes x, y and z as three ints and then the string, and decoder
 * must read them back in exactly that order. Handler queues the work on the network context and
 * hands it to ClientPacketHandler only on the client.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.network.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkEvent;

public class SUpdateAnimation {
    public final BlockPos blockPos;
    public final String animName;

    public SUpdateAnimation(BlockPos blockPos, String animName){
        this.blockPos = blockPos;
        this.animName = animName;
    }

    public static SUpdateAnimation decoder(PacketBuffer buffer) {
        // Java evaluates constructor arguments left to right, so the three reads yield x, y and z
        // in the same order that encoder wrote them.
        BlockPos blockPos = new BlockPos(buffer.readInt(), buffer.readInt(), buffer.readInt());
        String animName = buffer.func_218666_n();
        return new SUpdateAnimation(blockPos, animName);
    }


    public void encoder(PacketBuffer buffer) {
        buffer.writeInt(this.blockPos.func_177958_n());
        buffer.writeInt(this.blockPos.func_177956_o());
        buffer.writeInt(this.blockPos.func_177952_p());
        buffer.func_180714_a(this.animName);
    }


    public static class Handler {

        public static void handle(SUpdateAnimation message, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // Make sure it's only executed on the physical client
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    ClientPacketHandler.handlePacket(message, ctx);
                });
            });
            // The packet is marked handled at once, before the queued work has run.
            ctx.get().setPacketHandled(true);
        }
    }

}
