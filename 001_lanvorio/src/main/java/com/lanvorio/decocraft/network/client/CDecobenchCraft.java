package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1703;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Payload carrying one int, the craft value, sent to the server under the
 * decocraft:decobench_craft id.
 */
public record CDecobenchCraft(int craft) implements class_8710 {
    public static final class_8710.class_9154<CDecobenchCraft> ID  = new class_8710.class_9154<>(class_2960.method_60655("decocraft", "decobench_craft"));
    public static final class_9139<class_2540, CDecobenchCraft> CODEC = class_9139.method_56438(CDecobenchCraft::write, CDecobenchCraft::read);
    

    /**
     * Writes exactly one int, and read takes exactly one int back, so the two must change
     * together.
     */
    public static void write(CDecobenchCraft payload, class_2540 buf) {
        buf.method_53002(payload.craft);
    }

    public static CDecobenchCraft read(class_2540 buf) {
        return new CDecobenchCraft(buf.readInt());
    }


    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static void handle(CDecobenchCraft payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        
        System.out.println("SERVER: Received craft packet with value: " + payload.craft);
        
        // The checks and the craft call run inside the task passed to the server's execute, not
        // directly in the handler.
        context.server().execute(() -> {
            if (player == null) {
                System.out.println("SERVER: Player is null!");
                return;
            }
            
            // The open screen handler is read when the task runs, so if it is not a
            // DecobenchScreenHandler, nothing is crafted.
            class_1703 screenHandler = player.field_7512;
            if (!(screenHandler instanceof DecobenchScreenHandler handler)) {
                System.out.println("SERVER: Wrong screen handler type: " + screenHandler.getClass());
                return;
            }
            
            System.out.println("SERVER: Calling craft(" + payload.craft + ") on screen handler");
            handler.craft(payload.craft);
        });
    }
}
