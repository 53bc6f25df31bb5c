/*
 * Declares the mod's four entity types as deferred holders, each built by a supplier that runs
 * only when the entity type register creates the entry. Every type uses the MISC category and gets
 * its own resource key, whose path matches the name passed to register. The seat and sleep types
 * share a near-zero box and per-tick updates. The chain connection uses a mid-sized box and almost
 * never resends. The vehicle uses a one-block box.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.entities.DecoSleepEntity;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

// All entity type registration data lives here
public class ModuleEntities {

	/**
	 * The builder receives these keys in build(), so each key's path must stay equal to the
	 * register name below or the built type would carry a different id from its registry slot.
	 */
	private static final ResourceKey<EntityType<?>> SEAT_KEY 
	    = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("decocraft", "seat"));
	private static final ResourceKey<EntityType<?>> SLEEP_KEY 
	    = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("decocraft", "sleep"));
	private static final ResourceKey<EntityType<?>> VEHICLE_KEY 
	    = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("decocraft", "vehicle"));
	private static final ResourceKey<EntityType<?>> CHAIN_CONNECTION_KEY 
	   	= ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("decocraft", "chain_connection"));

	/**
	 * The 0.01 by 0.01 box is close to zero, and updateInterval(1) resends the entity's state
	 * every tick; the sleep type below uses the same settings.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DecoSeatEntity>> SEAT =
		Decocraft.ENTITY_TYPES.register("seat", () ->
		EntityType.Builder.<DecoSeatEntity>of(DecoSeatEntity::new, MobCategory.MISC)
			.sized(0.01F, 0.01F)
			.clientTrackingRange(8)
			.updateInterval(1)
			.build(SEAT_KEY));

	public static final DeferredHolder<EntityType<?>, EntityType<DecoSleepEntity>> SLEEP =
		Decocraft.ENTITY_TYPES.register("sleep", () ->
		EntityType.Builder.<DecoSleepEntity>of(DecoSleepEntity::new, MobCategory.MISC)
			.sized(0.01F, 0.01F)
			.clientTrackingRange(8)
			.updateInterval(1)
			.build(SLEEP_KEY));

	/**
	 * updateInterval(Integer.MAX_VALUE) spaces periodic updates so far apart that after spawn this
	 * entity is practically never resent; its tracking range of 10 is wider than the seat's 8.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ChainConnectionEntity>> CHAIN_CONNECTION =
		Decocraft.ENTITY_TYPES.register("chain_connection", () ->
		EntityType.Builder.of(ChainConnectionEntity::new, MobCategory.MISC)
			.sized(0.5F, 0.5F)
			.clientTrackingRange(10)
			.updateInterval(Integer.MAX_VALUE)
			.build(CHAIN_CONNECTION_KEY));

	// Rideable decorative vehicle
	public static final DeferredHolder<EntityType<?>, EntityType<DecoVehicleEntity>> VEHICLE =
		Decocraft.ENTITY_TYPES.register("vehicle", () ->
		EntityType.Builder.<DecoVehicleEntity>of(DecoVehicleEntity::new, MobCategory.MISC)
			.sized(1.0F, 1.0F)
			.clientTrackingRange(10)
			.updateInterval(1)
			.build(VEHICLE_KEY));

	/**
	 * Empty body; calling it still forces class initialization, which runs the static register
	 * calls above.
	 */
	public static void initialize() {
	}
}
