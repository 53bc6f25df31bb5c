/*
 * Keeps one underlay entry per block position for a world and converts the whole set to and from a
 * tag list. get returns a shared static instance when world.field_9236 is true. Otherwise it asks
 * the server world's method_17983() storage for the instance saved under DATA_NAME, built by the
 * constructor or by fromNbt. setUnderlay calls method_80 after storing valid data, and
 * removeUnderlay calls it only when an entry was present. method_75 writes each entry as x, y, z
 * plus a data compound, and fromNbt reads these back with the same keys.
 */
package com.lanvorio.decocraft.common.underlay;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

/**
 * Global manager for all underlays in the world.
 * Handles saving/loading underlay data.
 */
public class UnderlayManager extends class_18 {
    
    /**
     * Storage key for this data; changing it would leave underlays saved under the old key unread.
     */
    private static final String DATA_NAME = "decocraft_underlays";
    
    // Map from block position to underlay data
    private final Map<class_2338, UnderlayData> underlays = new ConcurrentHashMap<>();
    
    public UnderlayManager() {
        super();
    }
    
    public static UnderlayManager get(class_1937 world) {
        // The static instance is created on first call and reused for every world where field_9236
        // is true.
        if (world.field_9236) {
            // On client, keep a single local copy
            if (clientInstance == null) {
                clientInstance = new UnderlayManager();
            }
            return clientInstance;
        }
        
        class_3218 serverWorld = (class_3218) world;
        // The factory pairs the no-argument constructor for a fresh manager with fromNbt for saved
        // data.
        return serverWorld.method_17983().method_17924(
            new class_18.class_8645<>(UnderlayManager::new, UnderlayManager::fromNbt, null),
            DATA_NAME
        );
    }
    
    // Client-side instance
    private static UnderlayManager clientInstance = null;
    
    /**
     * Invalid data, such as UnderlayData.NONE, is ignored rather than clearing the position; only
     * removeUnderlay clears it. The key stored is pos.method_10062(), not the caller's object.
     */
    public void setUnderlay(class_2338 pos, UnderlayData data) {
        if (data.isValid()) {
            underlays.put(pos.method_10062(), data);
            this.method_80();
        }
    }
    
    /**
     * Returns UnderlayData.NONE, never null, for positions with no entry.
     */
    public UnderlayData getUnderlay(class_2338 pos) {
        return underlays.getOrDefault(pos, UnderlayData.NONE);
    }
    
    public void removeUnderlay(class_2338 pos) {
        if (underlays.remove(pos) != null) {
            this.method_80();
        }
    }
    
    /**
     * setUnderlay and fromNbt admit only valid data, so any entry found here passes isValid.
     */
    public boolean hasUnderlay(class_2338 pos) {
        UnderlayData data = underlays.get(pos);
        return data != null && data.isValid();
    }
    
    /**
     * A HashMap copy, so callers can iterate or change it without touching this manager's map.
     */
    public Map<class_2338, UnderlayData> getAllUnderlays() {
        return new HashMap<>(underlays);
    }
    
    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registryLookup) {
        // Each entry becomes one compound in the list, and fromNbt depends on these exact key
        // names.
        class_2499 list = new class_2499();
        for (Map.Entry<class_2338, UnderlayData> entry : underlays.entrySet()) {
            class_2487 entryNbt = new class_2487();
            class_2338 pos = entry.getKey();
            entryNbt.method_10569("x", pos.method_10263());
            entryNbt.method_10569("y", pos.method_10264());
            entryNbt.method_10569("z", pos.method_10260());
            entryNbt.method_10566("data", entry.getValue().toNbt());
            list.add(entryNbt);
        }
        nbt.method_10566("underlays", list);
        return nbt;
    }
    
    public static UnderlayManager fromNbt(class_2487 nbt, class_7225.class_7874 registryLookup) {
        UnderlayManager manager = new UnderlayManager();
        if (nbt.method_10545("underlays")) {
            // 10 is the compound tag type
            class_2499 list = nbt.method_10554("underlays", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 entryNbt = list.method_10602(i);
                class_2338 pos = new class_2338(
                    entryNbt.method_10550("x"),
                    entryNbt.method_10550("y"),
                    entryNbt.method_10550("z")
                );
                // Entries whose data comes back invalid (empty modelId or materialId) are dropped,
                // so a load never restores an invalid underlay.
                UnderlayData data = UnderlayData.fromNbt(entryNbt.method_10562("data"));
                if (data.isValid()) {
                    manager.underlays.put(pos, data);
                }
            }
        }
        return manager;
    }
}
