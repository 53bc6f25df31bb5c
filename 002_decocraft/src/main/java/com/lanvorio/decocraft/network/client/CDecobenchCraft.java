/*
 * Sends one int, craft, from client to server under the decocraft:decobench_craft id. On arrival
 * the server thread passes that int to the craft method of the player's open handler, but only
 * when that handler is a DecobenchScreenHandler.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1703;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record CDecobenchCraft(int craft) implements class_8710 {
    public static final class_8710.class_9154<CDecobenchCraft> TYPE = new class_8710.class_9154<>(class_2960.method_60655("decocraft", "decobench_craft"));
    /**
     * Encodes and decodes only the craft field, using class_9135.field_49675 for the int and the
     * record constructor to rebuild it.
     */
    public static final class_9139<ByteBuf, CDecobenchCraft> STREAM_CODEC = class_9139.method_56434(
            class_9135.field_49675, CDecobenchCraft::craft, CDecobenchCraft::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static void handle(CDecobenchCraft payload, ServerPlayNetworking.Context context) {
        // The work is scheduled on the server's executor, so player.field_7512 is read and changed
        // on the server thread.
        context.server().execute(() -> {
            class_3222 player = context.player();
            if (player == null) return;
            class_1703 screenHandler = player.field_7512;
            // If any other handler is open, the payload is dropped without effect.
            if (!(screenHandler instanceof DecobenchScreenHandler decobench)) {
                return;
            }
            decobench.craft(payload.craft);
        });
    }
}
