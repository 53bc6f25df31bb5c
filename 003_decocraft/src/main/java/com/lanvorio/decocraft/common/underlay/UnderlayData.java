package com.lanvorio.decocraft.common.underlay;

import net.minecraft.class_2350;
import net.minecraft.class_2487;

/**
 * Data class representing an underlay placed under a block.
 * An underlay is a model placed on a specific face of a block.
 */
public class UnderlayData {
    
    /**
     * NONE has empty ids, so isValid() is false for it and getUnderlay can return it instead of
     * null.
     */
    public static final UnderlayData NONE = new UnderlayData("", "", class_2350.field_11036);
    
    private final String modelId; // Model identifier
    private final String materialId; // Material texture used
    private final class_2350 facing; // Which face the underlay is on (defaults to UP)
    
    public UnderlayData(String modelId, String materialId, class_2350 facing) {
        // Null ids become empty strings, so the getters never return null and isValid() cannot
        // throw.
        this.modelId = modelId != null ? modelId : "";
        this.materialId = materialId != null ? materialId : "";
        this.facing = facing != null ? facing : class_2350.field_11036;
    }
    
    public String getModelId() {
        return modelId;
    }
    
    public String getMaterialId() {
        return materialId;
    }
    
    public class_2350 getFacing() {
        return facing;
    }
    
    /**
     * Only the two ids decide validity; facing never makes data invalid.
     */
    public boolean isValid() {
        return !modelId.isEmpty() && !materialId.isEmpty();
    }
    
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("modelId", modelId);
        nbt.method_10582("materialId", materialId);
        nbt.method_10582("facing", facing.method_10151());
        return nbt;
    }
    
    public static UnderlayData fromNbt(class_2487 nbt) {
        if (nbt == null) return NONE;
        
        // Unknown or missing facing names fall back to UP
        String facingName = nbt.method_10558("facing");
        class_2350 facing = class_2350.field_11036;
        try {
            // Both a null result and an exception fall back to field_11036, so fromNbt never fails
            // on a bad facing.
            facing = class_2350.method_10168(facingName);
            if (facing == null) facing = class_2350.field_11036;
        } catch (Exception e) {
            facing = class_2350.field_11036;
        }
        
        return new UnderlayData(
            nbt.method_10558("modelId"),
            nbt.method_10558("materialId"),
            facing
        );
    }
}
