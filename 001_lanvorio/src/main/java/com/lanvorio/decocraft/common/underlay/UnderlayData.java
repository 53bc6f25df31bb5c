/*
 * Describes one underlay as its model id, material id, facing and current animation, and is never
 * changed after construction. The constructor replaces a null id or animation with an empty string
 * and a null facing with UP. Only a non-empty model id and material id make the data valid. toNbt
 * and fromNbt round-trip it, and fromNbt falls back to UP for unknown facings.
 */
package com.lanvorio.decocraft.common.underlay;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

public class UnderlayData {

    /**
     * Invalid because both ids are empty; lookups return it when no underlay is stored.
     */
    public static final UnderlayData NONE = new UnderlayData("", "", Direction.UP);

    private final String modelId;
    private final String materialId;
    private final Direction facing;
    private final String animation;

    public UnderlayData(String modelId, String materialId, Direction facing) {
        this(modelId, materialId, facing, "");
    }

    public UnderlayData(String modelId, String materialId, Direction facing, String animation) {
        this.modelId = modelId != null ? modelId : "";
        this.materialId = materialId != null ? materialId : "";
        this.facing = facing != null ? facing : Direction.UP;
        this.animation = animation != null ? animation : "";
    }

    public String getAnimation() {
        return animation;
    }

    /**
     * Returns a new object, so a change of animation replaces the stored value instead of mutating
     * it.
     */
    public UnderlayData withAnimation(String animation) {
        return new UnderlayData(modelId, materialId, facing, animation);
    }

    public String getModelId() {
        return modelId;
    }

    public String getMaterialId() {
        return materialId;
    }

    public Direction getFacing() {
        return facing;
    }

    /**
     * Facing and animation play no part in validity.
     */
    public boolean isValid() {
        return !modelId.isEmpty() && !materialId.isEmpty();
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("modelId", modelId);
        nbt.putString("materialId", materialId);
        nbt.putString("facing", facing.getName());
        // An empty animation is left out; fromNbt reads a missing key back as empty, so the value
        // round-trips.
        if (!animation.isEmpty()) {
            nbt.putString("animation", animation);
        }
        return nbt;
    }

    public static UnderlayData fromNbt(CompoundTag nbt) {
        if (nbt == null) {
            return NONE;
        }
        String facingName = nbt.getStringOr("facing", "");
        Direction facing;
        try {
            // An unknown name gives null, and bad input may throw; both become UP, matching the
            // constructor default.
            facing = Direction.byName(facingName);
            if (facing == null) {
                facing = Direction.UP;
            }
        } catch (Exception e) {
            facing = Direction.UP;
        }
        return new UnderlayData(
                nbt.getStringOr("modelId", ""),
                nbt.getStringOr("materialId", ""),
                facing,
                nbt.getStringOr("animation", "")
        );
    }
}
