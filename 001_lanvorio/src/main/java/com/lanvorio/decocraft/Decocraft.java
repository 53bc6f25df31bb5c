/*
 * Boots the mod. The constructor loads the module classes, hooks every deferred register onto the
 * mod event bus and wires each part onto the mod bus and the game bus. Registration has to happen
 * here, before the loader posts its registry events, so that the deferred holders resolve.
 */
package com.lanvorio.decocraft;

import org.slf4j.Logger;

import com.lanvorio.decocraft.common.ModuleParticleTypes;
import com.lanvorio.decocraft.common.ModuleSounds;
import com.lanvorio.mods.Mods;
import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(Mods.MOD_ID)
public class Decocraft {

	public static final Logger LOGGER = LogUtils.getLogger();

	public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
		DeferredRegister.create(Registries.ENTITY_TYPE, Mods.MOD_ID);

	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
		DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Mods.MOD_ID);

	public Decocraft(IEventBus modBus, ModContainer container, Dist dist) {
		// Loading the module classes runs their static register calls.
		ModuleParticleTypes.initialize();

		ENTITY_TYPES.register(modBus);
		BLOCK_ENTITY_TYPES.register(modBus);
		ModuleSounds.SOUND_EVENTS.register(modBus);
		ModuleParticleTypes.PARTICLE_TYPES.register(modBus);

		modBus.addListener(FMLCommonSetupEvent.class, event -> ModuleSounds.initialize());
	}
}
