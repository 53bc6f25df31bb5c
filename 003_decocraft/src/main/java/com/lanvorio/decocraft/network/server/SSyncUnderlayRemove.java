/*
 * Tells the client to drop the underlay at one position. The payload carries only that position,
 * written and read as a single field. handle runs on the client thread and calls removeUnderlay on
 * the manager for the current level, and it does nothing when field_1687 is null.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.common.underlay.UnderlayManager;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SSyncUnderlayRemove(class_2338 pos) implements class_8710 {
    public static final class_8710.class_9154<SSyncUnderlayRemove> ID = new class_8710.class_9154<>(class_2960.method_60655("decocraft", "sync_underlay_remove"));
    
    public static final class_9139<class_9129, SSyncUnderlayRemove> CODEC = class_9139.method_56438(
        (payload, buf) -> write(payload, buf),
        buf -> read(buf)
    );

    public static void write(SSyncUnderlayRemove payload, class_9129 buf) {
        buf.method_10807(payload.pos);
    }

    public static SSyncUnderlayRemove read(class_9129 buf) {
        // Reads the single position that write produced. Nothing else is in the payload.
        return new SSyncUnderlayRemove(buf.method_10811());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static SSyncUnderlayRemove createPacket(class_2338 pos) {
        return new SSyncUnderlayRemove(pos);
    }

    /**
     * What removeUnderlay does for a position that holds no underlay is decided by
     * UnderlayManager. Nothing here checks for an entry first.
     */
    public static void handle(SSyncUnderlayRemove payload, ClientPlayNetworking.Context context) {
        class_310 client = context.client();
        client.execute(() -> {
            if (client.field_1687 == null) return;
            UnderlayManager manager = UnderlayManager.get(client.field_1687);
            manager.removeUnderlay(payload.pos);
        });
    }
}
