/*
 * Registers three sound events as deferred holders and, once initialize runs, copies them into a
 * map keyed by short name for lookup by string. The map is filled only by initialize. That call
 * resolves each holder, so it must come after the sound registry has been populated.
 */
package com.lanvorio.decocraft.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// All sound event registration data lives here
public class ModuleSounds {

	public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
		DeferredRegister.create(Registries.SOUND_EVENT, "decocraft");

	/**
	 * Mutable and empty until initialize; lookups before then find nothing, and a second
	 * initialize just overwrites the same three keys.
	 */
	public static Map<String, SoundEvent> SOUNDS = new HashMap<>();

	// All sound events use variable range
	public static final DeferredHolder<SoundEvent, SoundEvent> DOORBELL = SOUND_EVENTS
		.register("doorbell", () -> SoundEvent.createVariableRangeEvent(
			Identifier.fromNamespaceAndPath("decocraft", "doorbell")));

	public static final DeferredHolder<SoundEvent, SoundEvent> CUCKOO = SOUND_EVENTS
		.register("cuckoo", () -> SoundEvent.createVariableRangeEvent(
			Identifier.fromNamespaceAndPath("decocraft", "cuckoo")));

	public static final DeferredHolder<SoundEvent, SoundEvent> TICK = SOUND_EVENTS
		.register("tick", () -> SoundEvent.createVariableRangeEvent(
			Identifier.fromNamespaceAndPath("decocraft", "tick")));

	/**
	 * Each get() needs its holder already bound to a registered sound, so calling this before
	 * sound registration would fail.
	 */
	public static void initialize() {
		SOUNDS.put("doorbell", DOORBELL.get());
		SOUNDS.put("cuckoo", CUCKOO.get());
		SOUNDS.put("tick", TICK.get());
	}
}
