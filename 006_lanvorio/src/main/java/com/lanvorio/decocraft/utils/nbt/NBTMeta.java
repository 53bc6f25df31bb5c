/*
 * Copies a model entry's metadata to and from a CompoundNBT tag, with each field under a key of
 * the same name. The two methods mirror each other key for key, so toNBT followed by fromNBT gives
 * back the same thirteen fields, and any field absent from both lists is dropped.
 */
package com.lanvorio.decocraft.utils.nbt;

import com.lanvorio.decocraft.common.JsonContainer;

import net.minecraft.nbt.CompoundNBT;

/**
 * This is a reflection to a JSON that will be stored as NBT
 */
public class NBTMeta {

    public static JsonContainer.Entry fromNBT(CompoundNBT nbt) {
        JsonContainer.Entry meta = new JsonContainer.Entry();
        // fromNBT always builds a fresh Entry filled only from the tag, so no Entry held elsewhere
        // is changed by a load.
        meta.name = nbt.func_74779_i("name");
        meta.decoref = nbt.func_74779_i("decoref");
        meta.model = nbt.func_74779_i("model");
        meta.material = nbt.func_74779_i("material");
        meta.shape = nbt.func_74779_i("shape");
        meta.type = nbt.func_74779_i("type");
        meta.scale = nbt.func_74760_g("scale");
        meta.hidden = nbt.func_74767_n("hidden");
        meta.tabs = nbt.func_74779_i("tabs");
        meta.transparency = nbt.func_74767_n("transparency");
        meta.passable = nbt.func_74767_n("passable");
        meta.culling = nbt.func_74767_n("culling");
        meta.default_animation = nbt.func_74779_i("default_animation");
        return meta;
    }

    public static CompoundNBT toNBT(JsonContainer.Entry meta) {
        CompoundNBT nbt = new CompoundNBT();
        // Key order does not matter to the tag, but each key string here must match the one read
        // in fromNBT exactly.
        nbt.func_74778_a("name", meta.name);
        nbt.func_74778_a("decoref", meta.decoref);
        nbt.func_74778_a("model", meta.model);
        nbt.func_74778_a("material", meta.material);
        nbt.func_74778_a("shape", meta.shape);
        nbt.func_74778_a("type", meta.type);
        nbt.func_74776_a("scale", meta.scale);
        nbt.func_74757_a("hidden", meta.hidden);
        nbt.func_74778_a("tabs", meta.tabs);
        nbt.func_74757_a("transparency", meta.transparency);
        nbt.func_74757_a("passable", meta.passable);
        nbt.func_74757_a("culling", meta.culling);
        nbt.func_74778_a("default_animation", meta.default_animation);
        return nbt;
    }
}
