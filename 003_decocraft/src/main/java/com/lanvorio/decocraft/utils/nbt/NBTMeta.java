/*
 * Converts a JsonContainer.Entry to and from a compound NBT tag, with one key per field named
 * after the field. fromNBT and toNBT cover the same thirteen fields with paired accessors, so both
 * must be edited together when Entry gains or loses a field.
 */
package com.lanvorio.decocraft.utils.nbt;

import com.lanvorio.decocraft.common.JsonContainer;

import net.minecraft.class_2487;

public class NBTMeta {
    public static JsonContainer.Entry fromNBT(class_2487 nbt) {
        // Starts from a new Entry, so Entry fields not listed here keep their default rather than
        // being read from the tag.
        JsonContainer.Entry meta = new JsonContainer.Entry();
        meta.name = nbt.method_10558("name");
        meta.decoref = nbt.method_10558("decoref");
        meta.model = nbt.method_10558("model");
        meta.material = nbt.method_10558("material");
        meta.shape = nbt.method_10558("shape");
        meta.type = nbt.method_10558("type");
        meta.scale = nbt.method_10583("scale");
        meta.hidden = nbt.method_10577("hidden");
        meta.tabs = nbt.method_10558("tabs");
        meta.transparency = nbt.method_10577("transparency");
        meta.passable = nbt.method_10577("passable");
        meta.culling = nbt.method_10577("culling");
        meta.default_animation = nbt.method_10558("default_animation");
        return meta;
    }

    /**
     * tabs is stored as one string, so any separators inside it pass through unchanged.
     */
    public static class_2487 toNBT(JsonContainer.Entry meta) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("name", meta.name);
        nbt.method_10582("decoref", meta.decoref);
        nbt.method_10582("model", meta.model);
        nbt.method_10582("material", meta.material);
        nbt.method_10582("shape", meta.shape);
        nbt.method_10582("type", meta.type);
        nbt.method_10548("scale", meta.scale);
        nbt.method_10556("hidden", meta.hidden);
        nbt.method_10582("tabs", meta.tabs);
        nbt.method_10556("transparency", meta.transparency);
        nbt.method_10556("passable", meta.passable);
        nbt.method_10556("culling", meta.culling);
        nbt.method_10582("default_animation", meta.default_animation);
        return nbt;
    }
}
