/*
 * Boots the mod. The constructor loads the module classes, hooks every deferred register onto the
 * mod event bus and wires each part onto the mod bus and the game bus. Registration has to happen
 * here, before the loader posts its registry events, so that the deferred holders resolve.
 */
package com.lanvorio.decocraft;

import java.util.Map;

import org.slf4j.Logger;

import com.lanvorio.decocraft.client.NeoForgeClientSetup;
import com.lanvorio.decocraft.common.BlockSounds;
import com.lanvorio.decocraft.common.DecoSleepEvents;
import com.lanvorio.decocraft.common.DecoVersionData;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.ModuleParticleTypes;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.ModuleSounds;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.RoofRain;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.common.structure.AirOnlyStructureProcessor;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SModVersions;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;
import com.lanvorio.decocraft.resources.DynamicDecocraftPack;
import com.lanvorio.mods.Mods;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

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
		ModuleEntities.initialize();
		ModuleTileEntities.initialize();
		ModuleScreenHandlers.initialize();

		ENTITY_TYPES.register(modBus);
		BLOCK_ENTITY_TYPES.register(modBus);
		ModuleSounds.SOUND_EVENTS.register(modBus);
		ModuleScreenHandlers.MENU_TYPES.register(modBus);
		ModuleParticleTypes.PARTICLE_TYPES.register(modBus);

		modBus.addListener(RegisterEvent.class, Decocraft::onRegister);
		modBus.addListener(RegisterPayloadHandlersEvent.class, DecocraftPacketHandler::register);
		modBus.addListener(AddPackFindersEvent.class, DynamicDecocraftPack::onAddPackFinders);
		modBus.addListener(FMLCommonSetupEvent.class, event -> ModuleSounds.initialize());
		// The sounds scripts queue during a server tick go out to the players at its end.
		BlockSounds.register();
		NeoForge.EVENT_BUS.register(DecoSleepEvents.class);
		if (dist.isClient()) {
			NeoForgeClientSetup.register(modBus, container);
		}

		// A player who logs in gets the server's Decocraft mods to check against their own, and, as
		// on a change of dimension, the underlays of the level they are in.
		NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
			if (event.getEntity() instanceof ServerPlayer player) {
				DecocraftPacketHandler.sendToPlayer(SModVersions.local(), player);
			}
			syncUnderlays(event.getEntity());
		});
		NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, event -> syncUnderlays(event.getEntity()));
		// A chain's first click is forgotten when its player leaves.
		NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> ChainItem.clearPendingForPlayer(event.getEntity().getUUID()));

		// A world opened with this version is marked with it once, so WorldOpenFlowsMixin's warning
		// for worlds of older versions does not come again.
		String version = container.getModInfo().getVersion().toString();
		NeoForge.EVENT_BUS.addListener(LevelEvent.Load.class, event -> {
			if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) {
				DecoVersionData data = DecoVersionData.get(level);
				if (data.needsUpgradeWarning()) data.setVersion(version);
			}
		});

		// A chunk loaded on the server gets its decorations' missing fillers back and its roofs' fillers as roof fillers.
		NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> {
			if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
				RoofRain.onChunkLoad(level, chunk);
			}
		});
	}

	/** Sends the player all underlays of their level in one payload; nothing when it has none. */
	private static void syncUnderlays(Player player) {
		if (player instanceof ServerPlayer serverPlayer) {
			Map<BlockPos, UnderlayData> underlays = UnderlayManager.get(serverPlayer.level()).getAllUnderlays();
			if (!underlays.isEmpty()) {
				DecocraftPacketHandler.sendToPlayer(SSyncAllUnderlays.createPacket(underlays), serverPlayer);
			}
		}
	}

	/**
	 * One listener for every registry: ModuleBlocks.initialize latches on its first call, so it
	 * may only run in the block phase, and the item and tab registration needs the blocks.
	 */
	private static void onRegister(RegisterEvent event) {
		if (event.getRegistryKey().equals(Registries.BLOCK)) {
			ModuleBlocks.initialize(event);
		} else if (event.getRegistryKey().equals(Registries.ITEM)) {
			ModuleBlocks.registerBlockItems(event);
			ModuleBlocks.registerChainItems(event);
			ModuleItems.initialize();
		} else if (event.getRegistryKey().equals(Registries.CREATIVE_MODE_TAB)) {
			GroupSelector.registerCreativeTabs(event);
		} else if (event.getRegistryKey().equals(Registries.STRUCTURE_PROCESSOR)) {
			AirOnlyStructureProcessor.TYPE = () -> AirOnlyStructureProcessor.CODEC;
			event.register(Registries.STRUCTURE_PROCESSOR, Identifier.fromNamespaceAndPath(Mods.MOD_ID, "air_only"),
				() -> AirOnlyStructureProcessor.TYPE);
		}
	}
}
