/*
 * Stores a BBModel's name and its animationPerName map in a flat compound tag, delegating each
 * animation to NBTAnimation. The map is flattened into indexed keys: a size entry, then a keys[i]
 * and values[i] pair for i from 0 to size−1. fromNBT walks these back in the same index order.
 */
package com.lanvorio.decocraft.utils.nbt;

import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2487;

public class NBTModel {
    private static final String NBT_ANIMATIONS_PER_NAME_SIZE = "animationsPerName.size";
    /**
     * Example: with two animations, the tag holds animationsPerName.size = 2 plus keys[0],
     * values[0], keys[1] and values[1]. The shared index pairs each key with its value, whatever
     * order the map iterated in.
     */
    private static final String NBT_ANIMATIONS_PER_NAME_KEYS = "animationsPerName.keys[%d]";
    private static final String NBT_ANIMATIONS_PER_NAME_VALUES = "animationsPerName.values[%d]";
    private static final String NBT_NAME = "name";

    public static class_2487 toNBT(BBModel model) {
        class_2487 nbt = new class_2487();
        nbt.method_10582(NBT_NAME, model.name);
        int size = model.animationPerName.size();
        nbt.method_10569(NBT_ANIMATIONS_PER_NAME_SIZE, size);
        int i = 0;
        for(Map.Entry<String, BBModelParts.Animation> entry : model.animationPerName.entrySet()) {
            nbt.method_10582(String.format(NBT_ANIMATIONS_PER_NAME_KEYS, i), entry.getKey());
            nbt.method_10566(String.format(NBT_ANIMATIONS_PER_NAME_VALUES, i), NBTAnimation.toNBT(entry.getValue()));
            i++;
        }

        return nbt;
    }

    public static BBModel fromNBT(class_2487 nbt) {
        // Only name and animationPerName are restored, and other BBModel fields keep what new
        // BBModel() gives them. A size of 0 yields an empty map.
        BBModel model = new BBModel();
        model.name = nbt.method_10558(NBT_NAME);
        int size = nbt.method_10550(NBT_ANIMATIONS_PER_NAME_SIZE);
        model.animationPerName = new HashMap<>();
        for(int i = 0; i < size; i++) {
            model.animationPerName.put(nbt.method_10558(String.format(NBT_ANIMATIONS_PER_NAME_KEYS, i)), NBTAnimation.fromNBT(nbt.method_10562(String.format(NBT_ANIMATIONS_PER_NAME_VALUES, i))));
        }
        return model;
    }
}
