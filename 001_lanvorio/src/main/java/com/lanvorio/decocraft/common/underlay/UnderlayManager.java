/*
 * Stores every underlay of one level, keyed by block position, as saved data that persists with
 * the world. It also owns the collision index built over that same map. Server managers come from
 * the level's data storage and are recorded in a weak map, so peek can find them later. The client
 * keeps one shared instance, which resetClient discards. Every change through setUnderlay or
 * removeUnderlay invalidates the collision index and marks the data dirty for saving.
 */
package com.lanvorio.decocraft.common.underlay;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class UnderlayManager extends SavedData {

    private static final Identifier DATA_NAME = Identifier.fromNamespaceAndPath("decocraft", "underlays");
    /**
     * Concurrent, so collision builds can iterate it while edits happen. UnderlayCollision holds
     * this same map, not a copy.
     */
    private final Map<BlockPos, UnderlayData> underlays = new ConcurrentHashMap<>();
    /**
     * Shared by whichever level the client is in and not keyed by level.
     */
    private static UnderlayManager clientInstance = null;
    private final UnderlayCollision collision = new UnderlayCollision(underlays);

    /**
     * Weak keys let unloaded levels be collected. The map is synchronized because peek can read it
     * from other threads.
     */
    private static final Map<Level, UnderlayManager> SERVER_INSTANCES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Stores positions as comma-joined strings, so (1,-2,3) becomes 1,-2,3 and can serve as a map
     * key in the saved data.
     */
    private static final Codec<BlockPos> BLOCKPOS_STRING_CODEC = Codec.STRING.xmap(
            str -> {
                String[] parts = str.split(",");
                return new BlockPos(
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2])
                );
            },
            pos -> pos.getX() + "," + pos.getY() + "," + pos.getZ()
    );

    public static final Codec<UnderlayData> UNDERLAY_DATA_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("modelId").forGetter(UnderlayData::getModelId),
            Codec.STRING.fieldOf("materialId").forGetter(UnderlayData::getMaterialId),
            Direction.CODEC.fieldOf("facing").forGetter(UnderlayData::getFacing),
            Codec.STRING.optionalFieldOf("animation", "").forGetter(UnderlayData::getAnimation)
    ).apply(instance, UnderlayData::new));

    /**
     * Encoding copies the map. Decoding goes through the map constructor.
     */
    public static final Codec<UnderlayManager> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(BLOCKPOS_STRING_CODEC, UNDERLAY_DATA_CODEC).fieldOf("underlays")
                    .forGetter(m -> new HashMap<>(m.underlays))
    ).apply(instance, UnderlayManager::new));

    public static final SavedDataType<UnderlayManager> TYPE = new SavedDataType<>(
            DATA_NAME,
            UnderlayManager::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    public UnderlayManager() {
    }

    /**
     * Copies the entries into this manager's concurrent map. The collision index is still null, so
     * the first query builds it.
     */
    public UnderlayManager(Map<BlockPos, UnderlayData> underlays) {
        this.underlays.putAll(underlays);
    }

    public static void resetClient() {
        clientInstance = null;
    }

    public static UnderlayManager get(Level level) {
        if (level.isClientSide()) {
            if (clientInstance == null) {
                clientInstance = new UnderlayManager();
            }
            return clientInstance;
        } else {
            ServerLevel serverLevel = (ServerLevel) level;
            // computeIfAbsent loads or creates the data. Recording the result lets peek answer
            // later without a storage lookup.
            UnderlayManager manager = serverLevel.getDataStorage().computeIfAbsent(TYPE);
            SERVER_INSTANCES.put(level, manager);
            return manager;
        }
    }

    /**
     * Unlike get, this never creates the client instance. On the server it falls back to get only
     * on the server thread; elsewhere an unrecorded level yields null.
     */
    static UnderlayManager peek(Level level) {
        if (level.isClientSide()) {
            return clientInstance;
        }
        UnderlayManager manager = SERVER_INSTANCES.get(level);
        if (manager == null && level instanceof ServerLevel serverLevel && serverLevel.getServer().isSameThread()) {
            manager = get(level);
        }
        return manager;
    }

    UnderlayCollision collision() {
        return collision;
    }

    public void setUnderlay(BlockPos pos, UnderlayData data) {
        // Invalid data is ignored here; underlays are cleared through removeUnderlay.
        if (data.isValid()) {
            // immutable() ensures a mutable position passed in cannot change the key afterward.
            underlays.put(pos.immutable(), data);
            collision.invalidate();
            setDirty();
        }
    }

    public UnderlayData getUnderlay(BlockPos pos) {
        return underlays.getOrDefault(pos, UnderlayData.NONE);
    }

    public void removeUnderlay(BlockPos pos) {
        // Only an actual removal invalidates the index and marks the data dirty.
        if (underlays.remove(pos) != null) {
            collision.invalidate();
            setDirty();
        }
    }

    public boolean hasUnderlay(BlockPos pos) {
        UnderlayData data = underlays.get(pos);
        return data != null && data.isValid();
    }

    public Map<BlockPos, UnderlayData> getAllUnderlays() {
        // Returns a snapshot copy; changes to it do not reach the stored data.
        return new HashMap<>(underlays);
    }
}
