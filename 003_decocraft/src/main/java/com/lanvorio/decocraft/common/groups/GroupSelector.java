/*
 * Builds and registers the decocraft creative tabs. SELECT holds each tab key with its label and
 * icon block id; it is filled statically and, for paintings, at registration time.
 * onCreativeModeTabRegister turns each entry into an item group and registers it under
 * decocraft:<key>, keeping the result in TABS. Each group's icon and contents are resolved lazily
 * by reading the meta field of blocks through reflection. It expects ModuleBlocks to have filled
 * its block maps first, since both the paintings check and the tab contents read them.
 */
package com.lanvorio.decocraft.common.groups;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.utils.MapUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Assigns each addon specific icons to tabs
 */
public class GroupSelector {
    /**
     * Maps a tab key to its group. The key is both the registry path and the value matched against
     * each block's meta.tabs, and group.icon() is looked up as a key of ModuleBlocks.DECOBLOCKS.
     */
    public static final Map<String, DecocraftGroup> SELECT = new HashMap<>();
    /**
     * Filled by onCreativeModeTabRegister with the value returned from registering each tab, keyed
     * like SELECT.
     */
    public static final Map<String, class_1761> TABS = new HashMap<>();
    
    static {
        // Each entry pairs a tab key with the label used in the itemGroup translation key and the
        // DECOBLOCKS id of the block shown as its icon.
        if (Objects.equals("decocraft", "decocraft")) {
            SELECT.put("bathroom", new DecocraftGroup("decocraft.bathroom", "toilet_white"));
            SELECT.put("clutter", new DecocraftGroup("decocraft.clutter", "coin_pile_gold"));
            SELECT.put("comfort", new DecocraftGroup("decocraft.comfort", "rocking_chair_oak"));
            SELECT.put("crafting", new DecocraftGroup("decocraft.crafting", "decobench"));
            SELECT.put("flags", new DecocraftGroup("decocraft.flags", "mexico"));
            SELECT.put("food", new DecocraftGroup("decocraft.food", "bowl_of_cereal_minecraft"));
            SELECT.put("hobby", new DecocraftGroup("decocraft.hobby", "spinning_wheel"));
            SELECT.put("kitchen", new DecocraftGroup("decocraft.kitchen", "toaster_silver"));
            SELECT.put("laundry", new DecocraftGroup("decocraft.laundry", "washer"));
            SELECT.put("lighting", new DecocraftGroup("decocraft.lighting", "stained_glass_table_lamp_popsicle"));
            SELECT.put("medieval", new DecocraftGroup("decocraft.medieval", "medieval_high_canopy_bed_queen_red"));
            SELECT.put("patreon", new DecocraftGroup("decocraft.patreon", "000_dpop_razz"));
            SELECT.put("pets", new DecocraftGroup("decocraft.pets", "cat_tree"));
            SELECT.put("seasonal", new DecocraftGroup("decocraft.seasonal", "papel_picado_white"));
            SELECT.put("shops", new DecocraftGroup("decocraft.shops", "clothes_rack_4"));
            SELECT.put("signs", new DecocraftGroup("decocraft.signs", "hanging_apothecary"));
            SELECT.put("storage", new DecocraftGroup("decocraft.storage", "barrel"));
            SELECT.put("surface", new DecocraftGroup("decocraft.surface", "wooden_table_oak"));
            SELECT.put("tech", new DecocraftGroup("decocraft.tech", "atm"));
            SELECT.put("toys", new DecocraftGroup("decocraft.toys", "stuffed_creeper"));
            SELECT.put("wall_decor", new DecocraftGroup("decocraft.wall_decor", "empire_strikes_back"));
        } else if (Objects.equals("decocraft", "decocraft_nature")) {
            SELECT.put("crafting", new DecocraftGroup("decocraft_nature.crafting", "decobench"));
            SELECT.put("ground_cover", new DecocraftGroup("decocraft_nature.ground_cover", "clovers_1"));
            SELECT.put("climbing_plants", new DecocraftGroup("decocraft_nature.climbing_plants", "ivy_wall_full"));
            SELECT.put("other_plants", new DecocraftGroup("decocraft_nature.other_plants", "venus_flytrap"));
            SELECT.put("flowers", new DecocraftGroup("decocraft_nature.flowers", "foxglove_group_pink"));
            SELECT.put("trees", new DecocraftGroup("decocraft_nature.trees", "log_broken_oak"));
            SELECT.put("potted_plants", new DecocraftGroup("decocraft_nature.potted_plants", "potted_calathea"));
            SELECT.put("cacti_succulents", new DecocraftGroup("decocraft_nature.cacti_succulents", "nopal_3"));
            SELECT.put("fungi", new DecocraftGroup("decocraft_nature.fungi", "fly_agaric_2"));
            SELECT.put("aquatic_plants", new DecocraftGroup("decocraft_nature.aquatic_plants", "lotus_flower"));
            SELECT.put("garden_decor", new DecocraftGroup("decocraft_nature.garden_decor", "bird_house_3"));
        }
    }

    /**
     * Register paintings tab for the main decocraft addon if any painting blocks exist
     */
    @SuppressWarnings("unchecked")
    private static void registerPaintingsTabIfPresent() {
        // Only register paintings tab for the main decocraft addon
        if (!Objects.equals("decocraft", "decocraft")) {
            return;
        }


        // Check if we have paintings blocks
        if (ModuleBlocks.BLOCKS_PER_GROUP.containsKey("paintings") && !ModuleBlocks.BLOCKS_PER_GROUP.get("paintings").isEmpty()) {
            List<class_2248> paintingBlocks = ModuleBlocks.BLOCKS_PER_GROUP.get("paintings");

            // Get the icon from the first painting block using reflection
            class_2248 firstPainting = paintingBlocks.get(0);
            String iconMaterialId = null;

            try {
                // Use reflection to read the meta field
                java.lang.reflect.Field metaField = null;
                Class<?> currentClass = firstPainting.getClass();

                // Walk up the class hierarchy to find the meta field
                while (currentClass != null && metaField == null) {
                    try {
                        metaField = currentClass.getDeclaredField("meta");
                    } catch (NoSuchFieldException e) {
                        currentClass = currentClass.getSuperclass();
                    }
                }

                if (metaField != null) {
                    // setAccessible lets get read the field whatever its declared visibility.
                    metaField.setAccessible(true);
                    Object metaObj = metaField.get(firstPainting);

                    if (metaObj instanceof com.lanvorio.decocraft.common.JsonContainer.Entry) {
                        // decoref wins over material when set; if both are null the id stays null
                        // and the tab is not added.
                        com.lanvorio.decocraft.common.JsonContainer.Entry paintMeta =
                                (com.lanvorio.decocraft.common.JsonContainer.Entry) metaObj;
                        // Prefer decoref, fall back to material
                        iconMaterialId = paintMeta.decoref != null ? paintMeta.decoref : paintMeta.material;
                    }
                }
            } catch (Exception e) {
                // Any reflection failure leaves iconMaterialId null, so the second message also
                // prints and no paintings tab is added.
                System.err.println("[GroupSelector] Error getting icon for paintings tab: " + e.getMessage());
            }

            // Only register if we successfully got an icon
            if (iconMaterialId != null) {
                // The icon supplier later looks this id up in ModuleBlocks.DECOBLOCKS, so unless
                // it is also a block key there, the tab shows the class_1802.field_20391 fallback
                // icon.
                SELECT.put("paintings", new DecocraftGroup("decocraft.paintings", iconMaterialId));
            } else {
                System.err.println("[GroupSelector] Could not determine icon for paintings tab - tab not registered");
            }
        }
    }

    public static void onCreativeModeTabRegister() {
        // Check if blocks are loaded before registering creative tabs
        if (ModuleBlocks.DECOBLOCKS.isEmpty()) {
            // Only a warning; registration continues anyway.
            System.err.println("WARNING: Attempting to register creative tabs before blocks are loaded!");
        }

        // Register paintings tab if we have paintings
        registerPaintingsTabIfPresent();

        // registerPaintingsTabIfPresent has to run before this loop so that a paintings entry is
        // included. Tabs are built and registered in the order MapUtil.sortByKey returns.
        for (Map.Entry<String, DecocraftGroup> entry : MapUtil.sortByKey(SELECT).entrySet()) {
            // Captured by the icon and entries lambdas, which run later and need this tab's key.
            final String key = entry.getKey();

            DecocraftGroup group = entry.getValue();

            // The icon and the entries are lambdas evaluated later, while the title uses the
            // translation key itemGroup.<label>, e.g. itemGroup.decocraft.bathroom.
            class_1761 itemGroup = FabricItemGroup.builder()
                .method_47320(() -> {
                    // Look up the icon block
                    class_2248 iconBlock = ModuleBlocks.DECOBLOCKS.get(group.icon());
                    // Icon preference: first the item registered under decocraft:<decoref or
                    // material>, then the icon block's own item, then class_1802.field_20391 when
                    // the icon id is not a DECOBLOCKS key.
                    if (iconBlock != null) {
                        try {
                            // Use reflection to get the meta field
                            java.lang.reflect.Field metaField = null;
                            Class<?> currentClass = iconBlock.getClass();

                            while (currentClass != null && metaField == null) {
                                try {
                                    metaField = currentClass.getDeclaredField("meta");
                                } catch (NoSuchFieldException e) {
                                    currentClass = currentClass.getSuperclass();
                                }
                            }

                            if (metaField != null) {
                                metaField.setAccessible(true);
                                Object metaObj = metaField.get(iconBlock);

                                if (metaObj instanceof com.lanvorio.decocraft.common.JsonContainer.Entry) {
                                    com.lanvorio.decocraft.common.JsonContainer.Entry meta =
                                            (com.lanvorio.decocraft.common.JsonContainer.Entry) metaObj;
                                    String itemId = meta.decoref != null ? meta.decoref : meta.material;

                                    if (itemId != null) {
                                        // With decoref null and material "barrel" this is
                                        // decocraft:barrel; the registry must contain it, and the
                                        // item must not be class_1802.field_8162.
                                        class_2960 identifier = class_2960.method_60655("decocraft", itemId);
                                        if (class_7923.field_41178.method_10250(identifier)) {
                                            class_1792 item = class_7923.field_41178.method_10223(identifier);
                                            if (item != null && !item.equals(class_1802.field_8162)) {
                                                return new class_1799(item);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Fall back to block item
                        }
                        // Reached when there is no meta field, the meta is not an Entry, no usable
                        // item is registered, or reflection threw.
                        return new class_1799(iconBlock);
                    }
                    return new class_1799(class_1802.field_20391);
                })
                .method_47317((displayContext, entries) -> {

                    // A block joins this tab when its meta is an Entry that is not hidden and
                    // whose tabs equals the key. Blocks without a readable Entry meta go only to a
                    // tab keyed "all", and none of the keys put into SELECT here is "all".
                    ModuleBlocks.DECOBLOCKS_TABS.stream().filter(block -> {
                        try {
                            // Use reflection to get the meta field
                            java.lang.reflect.Field metaField = null;
                            Class<?> currentClass = block.getClass();

                            while (currentClass != null && metaField == null) {
                                try {
                                    metaField = currentClass.getDeclaredField("meta");
                                } catch (NoSuchFieldException e) {
                                    currentClass = currentClass.getSuperclass();
                                }
                            }

                            if (metaField == null) {
                                return "all".equals(key);
                            }

                            metaField.setAccessible(true);
                            Object metaObj = metaField.get(block);

                            if (metaObj instanceof com.lanvorio.decocraft.common.JsonContainer.Entry) {
                                com.lanvorio.decocraft.common.JsonContainer.Entry meta =
                                        (com.lanvorio.decocraft.common.JsonContainer.Entry) metaObj;
                                // Because the comparison uses Objects.equals, a null tabs value
                                // matches no key.
                                return !meta.hidden && Objects.equals(meta.tabs, key);
                            }
                        } catch (Exception e) {
                            return "all".equals(key);
                        }
                        return "all".equals(key);
                    }).forEach(block -> {
                        // Adds the item registered under decocraft:<decoref or material>, not the
                        // block itself, so a selected block with no such registered item adds
                        // nothing. The reflection lookup is repeated here because the filter does
                        // not pass the meta on.
                        try {
                            // Use reflection to get the meta field
                            java.lang.reflect.Field metaField = null;
                            Class<?> currentClass = block.getClass();

                            while (currentClass != null && metaField == null) {
                                try {
                                    metaField = currentClass.getDeclaredField("meta");
                                } catch (NoSuchFieldException e) {
                                    currentClass = currentClass.getSuperclass();
                                }
                            }

                            if (metaField == null) {
                                return;
                            }

                            metaField.setAccessible(true);
                            Object metaObj = metaField.get(block);

                            if (metaObj instanceof com.lanvorio.decocraft.common.JsonContainer.Entry) {
                                com.lanvorio.decocraft.common.JsonContainer.Entry meta =
                                        (com.lanvorio.decocraft.common.JsonContainer.Entry) metaObj;
                                String itemId = meta.decoref != null ? meta.decoref : meta.material;
                                if (itemId != null) {
                                    class_2960 identifier = class_2960.method_60655("decocraft", itemId);

                                    if (class_7923.field_41178.method_10250(identifier)) {
                                        class_1792 item = class_7923.field_41178.method_10223(identifier);
                                        if (item != null && !item.equals(class_1802.field_8162)) {
                                            entries.method_45420(new class_1799(item));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // If reflection fails, skip this block entirely
                        }
                    });

                    // The crafting tab also lists RAW_MATERIAL and, when present, DECOBRUSH after
                    // the block items.
                    if (key.equals("crafting")) {
                        entries.method_45420(new class_1799(ModuleItems.RAW_MATERIAL));
                        // Only add DecoBrush if it exists
                        if (ModuleItems.DECOBRUSH != null) {
                            entries.method_45420(new class_1799(ModuleItems.DECOBRUSH));
                        }
                    }
                })
                .method_47321(class_2561.method_43471("itemGroup." + group.label()))
                .method_47324();

            try {
                // The builder's result is checked before registering, so a null group fails with
                // its key named.
                if (itemGroup == null) {
                    System.err.println("CRITICAL ERROR: Attempting to register null item group! key: " + key);
                    throw new RuntimeException("Null item group registration detected for: " + key);
                }
                // Registered in class_7923.field_44687 under decocraft:<key>, e.g.
                // decocraft:bathroom; TABS keeps what the register call returns.
                TABS.put(key, class_2378.method_10230(
                        class_7923.field_44687,
                        class_2960.method_60655("decocraft", key),
                        itemGroup
                ));
            } catch (Exception e) {
                System.err.println("ITEM GROUP REGISTRATION ERROR for " + key + ": " + e.getMessage());
                e.printStackTrace();
                // Rethrowing ends the loop, so tabs after a failing key are not registered.
                throw e; // Don't fail silently
            }
        }
    }
}
