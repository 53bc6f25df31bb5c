/*
 * Keeps every storage block's item grid in one world-wide saved-data map, keyed by a string id,
 * and persists that map through CODEC. getInstance always resolves to the overworld's data
 * storage, so all dimensions share one instance, and the client gets null. Each entry holds a
 * width×height slot list plus its dimensions. Methods that change the map call setDirty so the
 * game writes it out on the next save.
 */
package com.lanvorio.decocraft.common.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

/**
 * Manages shared storage across multiple storage block entities.
 * Each storage block can reference its own storage by a unique identifier.
 */
public class SharedStorageManager extends SavedData {
    private static final Identifier DATA_NAME = Identifier.fromNamespaceAndPath("decocraft", "shared_storage");
    
    /**
     * Every entry in this map, and nothing else, is what CODEC writes and reads back.
     */
    private final Map<String, StorageData> storageMap = new ConcurrentHashMap<>();
    
    public static class StorageData {
        public NonNullList<ItemStack> inventory;
        public int width;
        public int height;
        
        public StorageData(int width, int height) {
            this.width = width;
            this.height = height;
            this.inventory = NonNullList.withSize(width * height, ItemStack.EMPTY);
        }
        
        /**
         * Keeps the given list itself rather than a copy, so later edits to that list show up in
         * this entry. The dimensions are not checked against the list's size.
         */
        public StorageData(NonNullList<ItemStack> inventory, int width, int height) {
            this.inventory = inventory;
            this.width = width;
            this.height = height;
        }
        
        /**
         * Used when decoding: it lays the loaded items into a fresh width×height grid and copies
         * only as many as fit. For example, 20 saved items with width 3 and height 6 keep the
         * first 18, while 10 saved items leave slots 10 to 17 empty.
         */
        public StorageData(List<ItemStack> items, int width, int height) {
            this.width = width;
            this.height = height;
            this.inventory = NonNullList.withSize(width * height, ItemStack.EMPTY);
            for (int i = 0; i < Math.min(items.size(), inventory.size()); i++) {
                inventory.set(i, items.get(i));
            }
        }
        
        public List<ItemStack> getItemsAsList() {
            // Returns an unmodifiable snapshot for encoding, so the codec never sees later changes
            // to the live list.
            return List.copyOf(inventory);
        }
    }
    
    /**
     * Each entry saves as items, width and height. OPTIONAL_CODEC lets empty slots round-trip as
     * empty stacks.
     */
    private static final Codec<StorageData> STORAGE_DATA_CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    ItemStack.OPTIONAL_CODEC.listOf().fieldOf("items").forGetter(StorageData::getItemsAsList),
                    Codec.INT.fieldOf("width").forGetter(data -> data.width),
                    Codec.INT.fieldOf("height").forGetter(data -> data.height)
            ).apply(instance, (itemList, widthValue, heightValue) -> new StorageData(itemList, widthValue, heightValue))
    );
    
    /**
     * Decoding builds a new manager and fills its map. Encoding copies the live map into a plain
     * HashMap first.
     */
    private static final Codec<SharedStorageManager> CODEC = Codec.unboundedMap(Codec.STRING, STORAGE_DATA_CODEC)
            .xmap(map -> {
                SharedStorageManager manager = new SharedStorageManager();
                manager.storageMap.putAll(map);
                return manager;
            }, manager -> new HashMap<>(manager.storageMap));
    
    private static final SavedDataType<SharedStorageManager> TYPE =
            new SavedDataType<>(DATA_NAME, SharedStorageManager::new, CODEC, null);
    
    /**
     * Gets or creates the shared storage manager for a level.
     * Uses the overworld's data storage.
     */
    public static SharedStorageManager getInstance(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            // Always use overworld data storage
            ServerLevel overworld = serverLevel.getServer().overworld();
            SavedDataStorage storage = overworld.getDataStorage();
            // Loads the manager from disk the first time, or builds an empty one through the
            // no-argument constructor, and returns that same cached instance afterward.
            return storage.computeIfAbsent(TYPE);
        }
        // Client-side doesn't use shared storage
        return null;
    }
    
    /**
     * Gets or creates storage data for a given identifier.
     * If storage doesn't exist, creates it with the specified dimensions.
     */
    public StorageData getOrCreateStorage(String storageId, int width, int height) {
        // An existing entry is returned unchanged even if its size differs from the one asked for.
        // Only a new entry is sized from the arguments, and only that case marks the data dirty.
        StorageData existing = storageMap.get(storageId);
        if (existing != null) {
            return existing;
        }
        
        StorageData newData = new StorageData(width, height);
        storageMap.put(storageId, newData);
        setDirty();
        return newData;
    }
    
    /**
     * Gets storage data for a given identifier.
     * Returns null if storage doesn't exist.
     */
    public StorageData getStorage(String storageId) {
        return storageMap.get(storageId);
    }
    
    /**
     * Updates storage data for a given identifier.
     */
    public void updateStorage(String storageId, StorageData data) {
        storageMap.put(storageId, data);
        setDirty();
    }
    
    /**
     * Removes storage for a given identifier.
     */
    public void removeStorage(String storageId) {
        // Marks dirty only when an entry was actually removed, so removing an unknown id triggers
        // no save.
        if (storageMap.remove(storageId) != null) {
            setDirty();
        }
    }
    
    /**
     * Gets the number of active storage instances.
     */
    public int getStorageCount() {
        return storageMap.size();
    }
}
