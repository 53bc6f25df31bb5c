/*
 * Registers sound events under the decocraft namespace and keeps each in SOUNDS keyed by its short
 * name, so doorbell maps to decocraft:doorbell.
 */
package com.lanvorio.decocraft.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public class ModuleSounds {
    public static Map<String, class_3414> SOUNDS = new HashMap<>();

    public static void initialize() {
        SOUNDS.put("doorbell", register("doorbell"));
    }

    /**
     * The same id names the registry entry and builds the event.
     */
    private static class_3414 register(String name) {
        class_2960 id = class_2960.method_60655("decocraft", name);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }
}
