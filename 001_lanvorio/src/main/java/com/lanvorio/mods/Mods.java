/*
 * Holds the mod's fixed strings: its id, internal registry names, display names and a decomposer
 * table. The table maps a key to an integer and is filled in the static block, so its entries
 * exist as soon as the class loads. It is a public, mutable HashMap, so a put from any code
 * changes it for every reader.
 */
package com.lanvorio.mods;

import java.util.HashMap;
import java.util.Map;

public class Mods {
    // Mod Info
    public static final String MOD_ID = "decocraft";

    // Items
    // Set this default item that can be burned
    public static final String DECOMPOSER_BURNING_ITEM = "";

    // internal registry name for items.
    public static final String OUTPUT_MATERIAL_NAME = "raw_material";
    /**
     * Registry names here are lowercase, like MOD_ID.
     */
    public static final String TOOL_ITEM_NAME = "decobrush";

    // Display Item's name.
    public static final String OUTPUT_MATERIAL_DISPLAY = "Raw Material";
    public static final String TOOL_ITEM_DISPLAY = "Deco Brush";
    public static final String GUIDE_BOOK_DISPLAY = "Decocraft Guidebook";

    // Display Container's name
    public static final String CONTAINER_DECOBENCH_DISPLAY = "DecoBench";
    public static final String CONTAINER_DECOMPOSER_DISPLAY = "Decomposer";

    // Containers
    public static final Map<String, Integer> DECOMPOSER_INGREDIENTS = new HashMap<>();

    static {
        // Keys without a leading '#' name single items, such as dirt here.
        DECOMPOSER_INGREDIENTS.put("minecraft:dirt",1);
        DECOMPOSER_INGREDIENTS.put("minecraft:podzol",1);
        DECOMPOSER_INGREDIENTS.put("minecraft:cobblestone",1);
        DECOMPOSER_INGREDIENTS.put("minecraft:stone",1);
        DECOMPOSER_INGREDIENTS.put("minecraft:coal",1);
        DECOMPOSER_INGREDIENTS.put("minecraft:charcoal",1);
        // Keys that start with '#' name tags, so one entry covers every item in that tag.
        DECOMPOSER_INGREDIENTS.put("#minecraft:logs",1);
        // Values differ by key: planks hold 2, slabs 4 and logs 1.
        DECOMPOSER_INGREDIENTS.put("#minecraft:planks",2);
        DECOMPOSER_INGREDIENTS.put("#minecraft:wooden_slabs",4);
        DECOMPOSER_INGREDIENTS.put("#minecraft:wooden_stairs",2);
        DECOMPOSER_INGREDIENTS.put("#minecraft:wooden_fences",2);
        DECOMPOSER_INGREDIENTS.put("#minecraft:fence_gates",1);
        DECOMPOSER_INGREDIENTS.put("#minecraft:wooden_doors",1);
        DECOMPOSER_INGREDIENTS.put("#minecraft:wooden_trapdoors",1);
        DECOMPOSER_INGREDIENTS.put("#minecraft:wooden_pressure_plates",1);
        DECOMPOSER_INGREDIENTS.put("#minecraft:wooden_buttons",1);
        DECOMPOSER_INGREDIENTS.put("#minecraft:wool",1);
    }
}
