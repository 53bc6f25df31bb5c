/*
 * Creates and registers the mod's items: one block item per decoration block, then a plain raw
 * material item and the brush tool. For every entry in ModuleBlocks.DECOBLOCKS it reads a meta
 * field by reflection, skips hidden or id-less entries, and registers a DecoBlockItem under the
 * decocraft namespace. A failure on one block is logged and that block is skipped, while a failure
 * on either fixed item propagates out of initialize. ModuleBlocks.DECOBLOCKS must be filled before
 * initialize runs, and the static item fields stay null until it does.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.common.items.ToolModelSwitch;

import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class ModuleItems {
    public static class_1792 RAW_MATERIAL;
    public static class_1792 DECOBRUSH;

    public static void initialize() {
        ModuleBlocks.DECOBLOCKS.forEach((id, block) -> {
            try {
                // Try to get field value, with fallback for superclass fields
                java.lang.reflect.Field metaField = null;
                Class<?> currentClass = block.getClass();
                
                // Search through class hierarchy for the meta field
                while (currentClass != null && metaField == null) {
                    try {
                        metaField = currentClass.getDeclaredField("meta");
                    } catch (NoSuchFieldException e) {
                        currentClass = currentClass.getSuperclass();
                    }
                }
                
                // This return leaves only the lambda, so just this block is skipped and forEach
                // continues.
                if (metaField == null) return; // Skip if meta field not found
                
                // Needed when meta is not public; if access is refused, the exception falls to the
                // outer catch and the block is skipped.
                metaField.setAccessible(true);
                Object metaObj = metaField.get(block);
                if (metaObj instanceof JsonContainer.Entry meta && !meta.hidden) {
                    // decoref wins over material: an entry with decoref "oak_chair" and material
                    // "wood" gets the id decocraft:oak_chair, and with both null no item is made.
                    String itemId = meta.decoref != null ? meta.decoref : meta.material;
                    if (itemId != null) {
                        class_1792.class_1793 settings = new class_1792.class_1793();
                        DecoBlockItem blockItem = new DecoBlockItem(block, settings);
                        
                        try {
                            if (blockItem == null) {
                                System.err.println("CRITICAL ERROR: Attempting to register null item! itemId: " + itemId + ", block: " + id);
                                throw new RuntimeException("Null item registration detected for: " + itemId);
                            }
                            
                            if (block == null) {
                                System.err.println("CRITICAL ERROR: Attempting to register item for null block! itemId: " + itemId + ", block: " + block);
                                throw new RuntimeException("Null block in item registration for: " + itemId);
                            }
                            
                            // Never register an item for AIR
                            if (block == class_2246.field_10124) {
                                System.err.println("CRITICAL ERROR: Attempting to register item for AIR block! itemId: " + itemId + ", this could cause null registry reference");
                                throw new RuntimeException("Air block item registration detected for: " + itemId);
                            }
                            
                            class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("decocraft", itemId), blockItem);
                        } catch (Exception registrationException) {
                            System.err.println("ITEM REGISTRATION ERROR for " + itemId + ": " + registrationException.getMessage());
                            registrationException.printStackTrace();
                            // The rethrow reaches the outer catch, which discards it, so a failed
                            // registration is logged here and the loop moves on to the next block.
                            throw registrationException;
                        }
                    }
                }
            } catch (Exception e) {
                // Can't access meta field or registration failed, skip this block
            }
        });

        try {
            // Registered only after every block item; unlike the loop above, an exception here
            // leaves initialize and stops DECOBRUSH from being registered.
            RAW_MATERIAL = new class_1792(new class_1792.class_1793());
            if (RAW_MATERIAL == null) {
                System.err.println("CRITICAL ERROR: RAW_MATERIAL is null!");
                throw new RuntimeException("RAW_MATERIAL creation failed");
            }
            class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("decocraft", "raw_material"), RAW_MATERIAL);
        } catch (Exception e) {
            System.err.println("RAW_MATERIAL REGISTRATION ERROR: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
        
        try {
            DECOBRUSH = new ToolModelSwitch(new class_1792.class_1793());
            if (DECOBRUSH == null) {
                System.err.println("CRITICAL ERROR: DECOBRUSH is null!");
                throw new RuntimeException("DECOBRUSH creation failed");
            }
            class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("decocraft", "decobrush"), DECOBRUSH);
        } catch (Exception e) {
            System.err.println("DECOBRUSH REGISTRATION ERROR: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
}
