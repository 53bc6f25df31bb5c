/*
 * Converts a BBModelParts.Animation to and from a compound NBT tag, using one key per field with
 * the key spelled like the field. toNBT and fromNBT use the same thirteen key names, and each key
 * is read with the accessor that pairs with the one used to write it. Any field added to Animation
 * therefore needs a matching line in both methods, or it will not survive the trip.
 */
package com.lanvorio.decocraft.utils.nbt;

import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import net.minecraft.class_2487;

public class NBTAnimation {
    public static BBModelParts.Animation fromNBT(class_2487 nbt) {
        // Starts from a new Animation and fills only these thirteen fields. Any other field keeps
        // what the constructor gives it.
        BBModelParts.Animation animation = new BBModelParts.Animation();
        animation.uuid = nbt.method_10558("uuid");
        animation.name = nbt.method_10558("name");
        animation.loop = nbt.method_10558("loop");
        animation.override = nbt.method_10577("override");
        animation.length = nbt.method_10583("length");
        animation.snapping = nbt.method_10550("snapping");
        animation.selected = nbt.method_10577("selected");
        animation.saved = nbt.method_10577("saved");
        animation.path = nbt.method_10558("path");
        animation.anim_time_update = nbt.method_10558("anim_time_update");
        animation.blend_weight = nbt.method_10558("blend_weight");
        animation.start_delay = nbt.method_10558("start_delay");
        animation.loop_delay = nbt.method_10558("loop_delay");
        return animation;
    }

    /**
     * The key names here must stay identical to those in fromNBT. A key renamed on one side would
     * not be found by the other.
     */
    public static class_2487 toNBT(BBModelParts.Animation animation) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("uuid", animation.uuid);
        nbt.method_10582("name", animation.name);
        nbt.method_10582("loop", animation.loop);
        nbt.method_10556("override", animation.override);
        nbt.method_10548("length", animation.length);
        nbt.method_10569("snapping", animation.snapping);
        nbt.method_10556("selected", animation.selected);
        nbt.method_10556("saved", animation.saved);
        nbt.method_10582("path", animation.path);
        nbt.method_10582("anim_time_update", animation.anim_time_update);
        nbt.method_10582("blend_weight", animation.blend_weight);
        nbt.method_10582("start_delay", animation.start_delay);
        nbt.method_10582("loop_delay", animation.loop_delay);
        return nbt;
    }
}
