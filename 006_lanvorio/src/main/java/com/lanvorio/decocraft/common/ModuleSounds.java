/*
 * Creates the doorbell sound event, stores it in the shared SOUNDS map under "doorbell" and
 * registers that same instance with Forge as decocraft:doorbell.
 */
package com.lanvorio.decocraft.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public class ModuleSounds {
    /**
     * Keyed by the sound's registry path; empty until register runs.
     */
    public static Map<String, SoundEvent> SOUNDS = new HashMap<>();

    public static void register(RegisterEvent event) {
        SOUNDS.put("doorbell", new SoundEvent(new ResourceLocation("decocraft", "doorbell")));
        event.register(ForgeRegistries.Keys.SOUND_EVENTS, helper -> {
            helper.register(new ResourceLocation("decocraft", "doorbell"), SOUNDS.get("doorbell"));
        });
    }
}
