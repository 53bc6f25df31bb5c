/*
 * Sends one underlay placement from server to client: a position, a model id, a material id and a
 * facing. handle rebuilds an UnderlayData from these and stores it in the client's
 * UnderlayManager. The record holds the three values flat rather than an UnderlayData, so
 * createPacket unpacks one and handle packs it again. The write and read order matches the
 * per-entry layout of SSyncAllUnderlays.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SSyncUnderlayAdd(class_2338 pos, String modelId, String materialId, class_2350 facing) implements class_8710 {
    public static final class_8710.class_9154<SSyncUnderlayAdd> ID = new class_8710.class_9154<>(class_2960.method_60655("decocraft", "sync_underlay_add"));
    
    public static final class_9139<class_9129, SSyncUnderlayAdd> CODEC = class_9139.method_56438(
        (payload, buf) -> write(payload, buf),
        buf -> read(buf)
    );

    /**
     * The order is position, model id, material id, facing. read must consume the fields in
     * exactly this order.
     */
    public static void write(SSyncUnderlayAdd payload, class_9129 buf) {
        buf.method_10807(payload.pos);
        buf.method_10814(payload.modelId);
        buf.method_10814(payload.materialId);
        buf.method_10817(payload.facing);
    }

    public static SSyncUnderlayAdd read(class_9129 buf) {
        class_2338 pos = buf.method_10811();
        String modelId = buf.method_19772();
        String materialId = buf.method_19772();
        class_2350 facing = buf.method_10818(class_2350.class);
        return new SSyncUnderlayAdd(pos, modelId, materialId, facing);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Sender-side helper that pulls the three values out of data through its getters. data must be
     * non-null, because it is dereferenced right away.
     */
    public static SSyncUnderlayAdd createPacket(class_2338 pos, UnderlayData data) {
        return new SSyncUnderlayAdd(pos, data.getModelId(), data.getMaterialId(), data.getFacing());
    }

    public static void handle(SSyncUnderlayAdd payload, ClientPlayNetworking.Context context) {
        class_310 client = context.client();
        // Deferred to the client thread. When field_1687 is null the placement is discarded, not
        // kept for later.
        client.execute(() -> {
            if (client.field_1687 == null) return;
            
            UnderlayData data = new UnderlayData(
                payload.modelId,
                payload.materialId,
                payload.facing
            );
            
            UnderlayManager manager = UnderlayManager.get(client.field_1687);
            // Stores data under payload.pos in the manager obtained for the level that is current
            // when the task runs.
            manager.setUnderlay(payload.pos, data);
        });
    }
}
