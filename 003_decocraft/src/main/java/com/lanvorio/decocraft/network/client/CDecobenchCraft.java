/*
 * Client-to-server packet holding one int, which the server thread passes to craft on the sender's
 * open DecobenchScreenHandler. The payload is dropped when the player is null or another screen is
 * open.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1703;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record CDecobenchCraft(int craft) implements class_8710 {
    public static final class_8710.class_9154<CDecobenchCraft> ID = new class_8710.class_9154<>(
            class_2960.method_60655("decocraft", "decobench_craft")
    );

    public static final class_9139<class_2540, CDecobenchCraft> CODEC = class_9139.method_56438(
            (payload, buf) -> CDecobenchCraft.write(payload, buf),
            buf -> CDecobenchCraft.read(buf)
    );

    /**
     * The single int is the whole wire format, so read must consume it with the same width and
     * nothing else.
     */
    public static void write(CDecobenchCraft payload, class_2540 buf) {
        buf.method_53002(payload.craft);
    }

    public static CDecobenchCraft read(class_2540 buf) {
        int craft = buf.readInt();
        return new CDecobenchCraft(craft);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static void handle(CDecobenchCraft payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();

        // The work is queued on the server, so the screen lookup and the craft call use whatever
        // handler the player has open when the task runs.
        context.server().execute(() -> {
            if (player == null) {
                return;
            }

            class_1703 screen = player.field_7512;
            if (!(screen instanceof DecobenchScreenHandler decobench)) {
                return;
            }

            decobench.craft(payload.craft);
        });
    }
}
