/*
 * Stores a model's name and its animations by name in a CompoundNBT tag. The map is flattened into
 * indexed keys: a size entry, then one key string and one animation tag per index, each animation
 * written and read by NBTAnimation. fromNBT rebuilds a new HashMap from them; no other model field
 * is stored.
 */
package com.lanvorio.decocraft.utils.nbt;

import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundNBT;

/**
 * This is a reflection to a JSON that will be stored as NBT
 */
public class NBTModel {

    private static final String NBT_ANIMATIONS_PER_NAME_SIZE = "animationsPerName.size";
    private static final String NBT_ANIMATIONS_PER_NAME_KEYS = "animationsPerName.keys[%d]";
    private static final String NBT_ANIMATIONS_PER_NAME_VALUES = "animationsPerName.values[%d]";
    private static final String NBT_NAME = "name";

    public static CompoundNBT toNBT(BBModel model) {
        CompoundNBT nbt = new CompoundNBT();

        nbt.func_74778_a(NBT_NAME, model.name);

        int size = model.animationPerName.size();
        nbt.func_74768_a(NBT_ANIMATIONS_PER_NAME_SIZE, size);
        // The same i indexes both the key and the value entry, so keys[i] and values[i] always
        // belong together even though map iteration order is not fixed; two animations give size 2
        // and indices 0 and 1.
        int i = 0;
        for (Map.Entry<String, BBModelParts.Animation> entry : model.animationPerName.entrySet()) {
            nbt.func_74778_a(String.format(NBT_ANIMATIONS_PER_NAME_KEYS, i), entry.getKey());
            nbt.func_218657_a(String.format(NBT_ANIMATIONS_PER_NAME_VALUES, i), NBTAnimation.toNBT(entry.getValue()));
            i++;
        }

        return nbt;
    }

    public static BBModel fromNBT(CompoundNBT nbt) {
        BBModel model = new BBModel();
        model.name = nbt.func_74779_i(NBT_NAME);

        int size = nbt.func_74762_e(NBT_ANIMATIONS_PER_NAME_SIZE);
        model.animationPerName = new HashMap<>();
        for (int i = 0; i < size; i++) {
            model.animationPerName.put(
                    nbt.func_74779_i(String.format(NBT_ANIMATIONS_PER_NAME_KEYS, i)),
                    NBTAnimation.fromNBT(nbt.func_74775_l(String.format(NBT_ANIMATIONS_PER_NAME_VALUES, i))));
        }

        return model;
    }
}
