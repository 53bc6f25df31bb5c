/*
 * Client-to-server packet that carries one item stack. On the server it records that stack as the
 * pending craft of the decobench block behind the sender's open decobench screen.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record CDecobenchClick(class_1799 itemStack) implements class_8710 {
    public static final class_8710.class_9154<CDecobenchClick> ID = new class_8710.class_9154<>(
            class_2960.method_60655("decocraft", "decobench_click")
    );

    /**
     * This codec is typed on class_9129 rather than class_2540, the buffer type that
     * class_1799.field_48349 encodes with here.
     */
    public static final class_9139<class_9129, CDecobenchClick> CODEC = class_9139.method_56438(
            (payload, buf) -> CDecobenchClick.write(payload, buf),
            buf -> CDecobenchClick.read(buf)
    );

    public static void write(CDecobenchClick payload, class_9129 buf) {
        class_1799.field_48349.encode(buf, payload.itemStack);
    }

    public static CDecobenchClick read(class_9129 buf) {
        class_1799 itemStack = class_1799.field_48349.decode(buf);
        return new CDecobenchClick(itemStack);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static void handle(CDecobenchClick payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();

        // The player is read before the task is queued, but the screen check runs inside the task.
        // If the screen is closed or swapped before the task runs, it returns without effect.
        context.server().execute(() -> {
            if (player == null) {
                return;
            }

            class_1703 screenHandler = player.field_7512;
            if (!(screenHandler instanceof DecobenchScreenHandler decobench)) {
                return;
            }

            // Looks up the block entity at the screen's stored position in its world, and sets
            // nothing if that block is no longer a DecobenchTileEntity.
            decobench.getContext().method_17393((world, blockPos) -> {
                class_2586 te = world.method_8321(blockPos);
                if (te instanceof DecobenchTileEntity) {
                    DecobenchTileEntity tile = (DecobenchTileEntity) te;
                    // The stack is stored exactly as decoded from the packet, with no check in
                    // this class against what the bench offers.
                    tile.setPendingCrafting(payload.itemStack);
                }
            });
        });
    }
}
