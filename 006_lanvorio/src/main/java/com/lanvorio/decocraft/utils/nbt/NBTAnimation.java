/*
 * Copies an animation's settings to and from a CompoundNBT tag, one tag key per field, with each
 * key named after its field. fromNBT and toNBT use the same keys, so a tag written by toNBT reads
 * back to the same thirteen values; any other field of the animation is not carried and keeps what
 * a new Animation gives it.
 */
package com.lanvorio.decocraft.utils.nbt;

import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import net.minecraft.nbt.CompoundNBT;

/**
 * This is a reflection to a JSON that will be stored as NBT
 */
public class NBTAnimation {

    public static BBModelParts.Animation fromNBT(CompoundNBT nbt) {
        BBModelParts.Animation animation = new BBModelParts.Animation();
        // Each key read here must match the key written in toNBT; renaming one without the other
        // breaks the round trip after a save and load.
        animation.uuid = nbt.func_74779_i("uuid");
        animation.name = nbt.func_74779_i("name");
        animation.loop = nbt.func_74779_i("loop");
        animation.override = nbt.func_74767_n("override");
        animation.length = nbt.func_74760_g("length");
        animation.snapping = nbt.func_74762_e("snapping");
        animation.selected = nbt.func_74767_n("selected");
        animation.saved = nbt.func_74767_n("saved");
        animation.path = nbt.func_74779_i("path");
        animation.anim_time_update = nbt.func_74779_i("anim_time_update");
        animation.blend_weight = nbt.func_74779_i("blend_weight");
        animation.start_delay = nbt.func_74779_i("start_delay");
        animation.loop_delay = nbt.func_74779_i("loop_delay");
        return animation;
    }

    public static CompoundNBT toNBT(BBModelParts.Animation animation) {
        CompoundNBT nbt = new CompoundNBT();
        // Each write pairs with the read of the same key in fromNBT, so adding a field to the
        // animation needs a line in both methods for it to survive storage.
        nbt.func_74778_a("uuid", animation.uuid);
        nbt.func_74778_a("name", animation.name);
        nbt.func_74778_a("loop", animation.loop);
        nbt.func_74757_a("override", animation.override);
        nbt.func_74776_a("length", animation.length);
        nbt.func_74768_a("snapping", animation.snapping);
        nbt.func_74757_a("selected", animation.selected);
        nbt.func_74757_a("saved", animation.saved);
        nbt.func_74778_a("path", animation.path);
        nbt.func_74778_a("anim_time_update", animation.anim_time_update);
        nbt.func_74778_a("blend_weight", animation.blend_weight);
        nbt.func_74778_a("start_delay", animation.start_delay);
        nbt.func_74778_a("loop_delay", animation.loop_delay);
        return nbt;
    }
}
