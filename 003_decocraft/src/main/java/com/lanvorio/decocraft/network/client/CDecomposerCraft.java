/*
 * Client-to-server packet with one int, which the server thread passes to craft on the sender's
 * open DecomposerScreenHandler. It is the decomposer counterpart of the decobench craft packet.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1703;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record CDecomposerCraft(int craft) implements class_8710 {
    public static final class_8710.class_9154<CDecomposerCraft> ID = new class_8710.class_9154<>(
            class_2960.method_60655("decocraft", "decomposer_craft")
    );

    public static final class_9139<class_2540, CDecomposerCraft> CODEC = class_9139.method_56438(
            (payload, buf) -> CDecomposerCraft.write(payload, buf),
            buf -> CDecomposerCraft.read(buf)
    );

    /**
     * The int is the only field, so write and read must use the same type to keep the stream
     * aligned.
     */
    public static void write(CDecomposerCraft payload, class_2540 buf) {
        buf.method_53002(payload.craft);
    }

    public static CDecomposerCraft read(class_2540 buf) {
        int craft = buf.readInt();
        return new CDecomposerCraft(craft);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static void handle(CDecomposerCraft payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();

        context.server().execute(() -> {
            if (player == null) {
                return;
            }

            class_1703 screen = player.field_7512;
            // Only a DecomposerScreenHandler is accepted, so this packet does nothing while a
            // decobench or any other screen is open, and likewise when the player is null.
            if (!(screen instanceof DecomposerScreenHandler decomposer)) {
                return;
            }

            decomposer.craft(payload.craft);
        });
    }
}
