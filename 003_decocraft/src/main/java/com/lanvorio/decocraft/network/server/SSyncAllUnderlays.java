/*
 * Carries a whole map of underlay entries, keyed by position, from server to client in one
 * payload. write and read must stay in step: a count, then for each entry the position, model id,
 * material id and facing, in that order. On arrival, handle copies every entry into the client's
 * UnderlayManager on the client thread. It only calls setUnderlay, so client entries that are
 * missing from the map are not cleared here.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SSyncAllUnderlays(Map<class_2338, UnderlayData> underlays) implements class_8710 {
    /**
     * Identifier returned by method_56479 so this payload type can be told apart from the add and
     * remove payloads.
     */
    public static final class_8710.class_9154<SSyncAllUnderlays> ID = new class_8710.class_9154<>(class_2960.method_60655("decocraft", "sync_all_underlays"));
    
    /**
     * Binds write and read as the codec pair. A change to the field order in one must be made in
     * the other, or the reader consumes the wrong bytes for every later field.
     */
    public static final class_9139<class_9129, SSyncAllUnderlays> CODEC = class_9139.method_56438(
        (payload, buf) -> write(payload, buf),
        buf -> read(buf)
    );

    public static void write(SSyncAllUnderlays payload, class_9129 buf) {
        // The entry count goes first so read knows how many records follow. An empty map writes 0
        // and reads back as an empty map.
        buf.method_53002(payload.underlays.size());
        for (Map.Entry<class_2338, UnderlayData> entry : payload.underlays.entrySet()) {
            class_2338 pos = entry.getKey();
            UnderlayData data = entry.getValue();
            buf.method_10807(pos);
            buf.method_10814(data.getModelId());
            buf.method_10814(data.getMaterialId());
            buf.method_10817(data.getFacing());
        }
    }

    public static SSyncAllUnderlays read(class_9129 buf) {
        // Example: a count of 2 makes the loop read two records, each a position, two strings and
        // a facing. The map is rebuilt as a HashMap, so the sender's iteration order is not kept.
        int count = buf.readInt();
        Map<class_2338, UnderlayData> underlays = new HashMap<>();
        for (int i = 0; i < count; i++) {
            class_2338 pos = buf.method_10811();
            String modelId = buf.method_19772();
            String materialId = buf.method_19772();
            class_2350 facing = buf.method_10818(class_2350.class);
            underlays.put(pos, new UnderlayData(modelId, materialId, facing));
        }
        return new SSyncAllUnderlays(underlays);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static SSyncAllUnderlays createPacket(Map<class_2338, UnderlayData> underlays) {
        return new SSyncAllUnderlays(underlays);
    }

    public static void handle(SSyncAllUnderlays payload, ClientPlayNetworking.Context context) {
        class_310 client = context.client();
        // setUnderlay runs inside execute, so the manager is touched on the client thread rather
        // than the network thread. If field_1687 is null, the whole snapshot is dropped, not
        // queued.
        client.execute(() -> {
            if (client.field_1687 == null) return;
            UnderlayManager manager = UnderlayManager.get(client.field_1687);
            for (Map.Entry<class_2338, UnderlayData> entry : payload.underlays.entrySet()) {
                manager.setUnderlay(entry.getKey(), entry.getValue());
            }
        });
    }
}
