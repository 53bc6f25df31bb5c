/*
 * Registers five simple particle types in the particle registry under the decocraft namespace,
 * keeping each registered instance in a static field that is null until initialize runs. Each call
 * passes a fresh FabricParticleTypes.simple() instance, so the five types are distinct objects.
 */
package com.lanvorio.decocraft.common;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.class_2378;
import net.minecraft.class_2400;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class ModuleParticleTypes {
    public static class_2400 SMOKE_NORMAL;
    public static class_2400 SMOKE_SMALL;
    public static class_2400 FLAME_NORMAL;
    public static class_2400 FLAME_SMALL;
    public static class_2400 FALLING_WATER;
    
    public static void initialize() {
        // Register particle types
        SMOKE_NORMAL = class_2378.method_10230(class_7923.field_41180, 
            class_2960.method_60655("decocraft", "smoke_normal"), FabricParticleTypes.simple());
        SMOKE_SMALL = class_2378.method_10230(class_7923.field_41180, 
            class_2960.method_60655("decocraft", "smoke_small"), FabricParticleTypes.simple());
        FLAME_NORMAL = class_2378.method_10230(class_7923.field_41180, 
            class_2960.method_60655("decocraft", "flame_normal"), FabricParticleTypes.simple());
        FLAME_SMALL = class_2378.method_10230(class_7923.field_41180, 
            class_2960.method_60655("decocraft", "flame_small"), FabricParticleTypes.simple());
        // The registry id is falling_water_random, not falling_water, so anything looking this
        // particle up by id must use that name.
        FALLING_WATER = class_2378.method_10230(class_7923.field_41180, 
            class_2960.method_60655("decocraft", "falling_water_random"), FabricParticleTypes.simple());
    }
}
