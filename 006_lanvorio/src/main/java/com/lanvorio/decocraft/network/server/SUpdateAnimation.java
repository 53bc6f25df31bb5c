/*
 * Carries a block position and an animation name as a network message. encoder writes the position
 * and then the name, decoder reads them back in that same order into a new instance, and Handler
 * passes the decoded message on to ClientPacketHandler.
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

    /**
     * Use encoder to transform the object into PacketByteBuf
     *
     * @param blockPos the position of the element with animation
     * @param animName the name of the animation to play
     */
    public SUpdateAnimation(BlockPos blockPos, String animName) {
        this.blockPos = blockPos;
        this.animName = animName;
    }

    /**
     * Use decoder to translate PacketByteBuf into an object
     */
    public static SUpdateAnimation decoder(PacketBuffer buffer) {
        // Reads must follow the order encoder writes, position first and name second, or the bytes
        // are read into the wrong fields.
        BlockPos blockPos = buffer.func_179259_c();
        String animName = buffer.func_218666_n();
        return new SUpdateAnimation(blockPos, animName);
    }

    public void encoder(PacketBuffer buffer) {
        buffer.func_179255_a(blockPos);
        buffer.func_180714_a(animName);
    }


    /**
     * This will run on client side!
     */
    public static class Handler {
        public static void handle(SUpdateAnimation message, Supplier<NetworkEvent.Context> ctx) {
            // The lambda is queued with enqueueWork so it runs on the game thread, and
            // DistExecutor runs the inner call only on the client dist, so the ClientPacketHandler
            // call is reached only on a client.
            ctx.get().enqueueWork(
                    () -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                            () -> ClientPacketHandler.handlePacket(message, ctx))
            );
            ctx.get().setPacketHandled(true);
        }
    }
}
