package com.lanvorio.decocraft;

import com.lanvorio.decocraft.client.ClientHandler;
import com.lanvorio.decocraft.common.DecoBedSleepHandler;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.ModuleParticleTypes;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.ModuleSounds;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.UnderlayEvents;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point run once at mod load: it registers content, network receivers and server events, and
 * sends client-only setup through initializeClient.
 */
public class Decofabric implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("decocraft");
	
	// Store decocraft bed spawn points per player (UUID -> BlockPos)
	private static final Map<UUID, class_2338> DECOCRAFT_SPAWN_POINTS = new HashMap<>();

	@Override
	public void onInitialize() {
		LOGGER.info("Initializing Decocraft mod");

		// Initialize modules
		LOGGER.info("Initializing ModuleBlocks...");
		// Keep this order: creative tabs are registered only after blocks and items, and receivers
		// and events only after all content registries.
		ModuleBlocks.initialize();
		LOGGER.info("ModuleBlocks initialized successfully");

		LOGGER.info("Initializing ModuleItems...");
		ModuleItems.initialize();
		LOGGER.info("ModuleItems initialized successfully");

		LOGGER.info("Registering creative mode tabs...");
		GroupSelector.onCreativeModeTabRegister();
		LOGGER.info("Creative mode tabs registered successfully");

		LOGGER.info("Initializing ModuleEntities...");
		ModuleEntities.initialize();
		LOGGER.info("ModuleEntities initialized successfully");

		LOGGER.info("Initializing ModuleTileEntities...");
		ModuleTileEntities.initialize();
		LOGGER.info("ModuleTileEntities initialized successfully");

		LOGGER.info("Initializing ModuleSounds...");
		ModuleSounds.initialize();
		LOGGER.info("ModuleSounds initialized successfully");

		LOGGER.info("Initializing ModuleParticleTypes...");
		ModuleParticleTypes.initialize();
		LOGGER.info("ModuleParticleTypes initialized successfully");

		LOGGER.info("Initializing ModuleScreenHandlers...");
		ModuleScreenHandlers.initialize();
		LOGGER.info("ModuleScreenHandlers initialized successfully");

		// Register packet handlers
		LOGGER.info("Registering packet handlers...");
		DecocraftPacketHandler.registerServerReceivers();
		LOGGER.info("Packet handlers registered successfully");

		// Register bed sleep handler
		LOGGER.info("Registering bed sleep handler...");
		DecoBedSleepHandler.register();
		LOGGER.info("Bed sleep handler registered successfully");

		// Register underlay events
		LOGGER.info("Registering underlay events...");
		UnderlayEvents.register();
		LOGGER.info("Underlay events registered successfully");

		// Register respawn handler for DecoBeds
		LOGGER.info("Registering player respawn events...");
		// Fabric passes alive=true when a player returns from the End without dying. Only death
		// respawns are redirected to a deco bed.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			if (!alive) {
				// Player is respawning (death), check for DecoBed spawn point
				handleDecoBedRespawn(newPlayer);
			}
		});
		LOGGER.info("Player respawn events registered successfully");

		// Register player join event to sync underlays
		LOGGER.info("Registering player join events for underlay sync...");
		// Runs on the server for each joining player. Only the underlays of the player's current
		// world are sent, all in one packet. Nothing is sent when that world has none.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			class_3222 player = handler.method_32311();
			class_3218 world = player.method_51469();
			UnderlayManager manager = UnderlayManager.get(world);

			// Get all underlays and sync them to the joining player
			Map<class_2338, UnderlayData> underlays = manager.getAllUnderlays();
			if (!underlays.isEmpty()) {
				SSyncAllUnderlays packet = SSyncAllUnderlays.createPacket(underlays);
				ServerPlayNetworking.send(player, packet);
			}
		});
		LOGGER.info("Player join events registered successfully");

		// Initialize client-side handlers (only runs on client)
		if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
			LOGGER.info("Initializing client-side components...");
			initializeClient();
			LOGGER.info("Client-side components initialized successfully");
		}

		LOGGER.info("Decocraft mod initialization complete");
	}

	/**
	 * Only reached after the environment check in onInitialize, so ClientHandler is never touched
	 * on a dedicated server.
	 */
	@Environment(EnvType.CLIENT)
	private void initializeClient() {
		ClientHandler.setup();
	}

	/**
	 * Handle DecoBed respawn when player dies
	 */
	private static void handleDecoBedRespawn(class_3222 player) {
		// The saved position has no dimension. It is looked up in the player's current world after
		// respawn, so the same coordinates are tested in whichever world that is.
		UUID playerId = player.method_5667();
		// Entries live only in this static map. setDecoBedSpawnPoint adds them and only a missing
		// bed removes them. Nothing in this class saves them, so they are gone after a restart.
		class_2338 decoBedPos = DECOCRAFT_SPAWN_POINTS.get(playerId);

		if (decoBedPos != null) {
			// Check if the DecoBed still exists
			class_1937 world = player.method_51469();
			class_2248 block = world.method_8320(decoBedPos).method_26204();

			// If the block is no longer a DecoBedBlock, the entry is forgotten and the respawn the
			// game already chose stands unchanged.
			if (block instanceof DecoBedBlock) {
				// Try to find a safe spawn position around the bed
				// Check positions in order: above, north, south, east, west, two above
				class_243 respawnPos = findSafeRespawnPosition(world, decoBedPos);

				// findSafeRespawnPosition never returns null, so this branch always runs while the
				// bed block still stands.
				if (respawnPos != null) {
					// Move player to the respawn position
					player.method_14251((class_3218) world, respawnPos.field_1352, respawnPos.field_1351, respawnPos.field_1350,
						player.method_36454(), player.method_36455());
					player.method_18799(class_243.field_1353);
					player.field_6017 = 0;
				}
			} else {
				// DecoBed was removed, clear the spawn point
				DECOCRAFT_SPAWN_POINTS.remove(playerId);
			}
		}
	}

	/**
	 * Update DecoBed spawn point for a player
	 */
	public static void setDecoBedSpawnPoint(UUID playerId, class_2338 bedPos) {
		// Each player has one point, and a later call replaces the earlier bed. Storing null
		// behaves the same as having no entry.
		DECOCRAFT_SPAWN_POINTS.put(playerId, bedPos);
	}

	/**
	 * Find a safe position for respawning around the DecoBed
	 * Checks positions in order: above, north, south, east, west, two above
	 */
	private static class_243 findSafeRespawnPosition(class_1937 world, class_2338 bedPos) {
		// Offsets to check: above, north, south, east, west (each one up), two above
		class_243[] offsets = {
			class_243.method_24955(bedPos.method_10084()),
			class_243.method_24955(bedPos.method_10095().method_10084()),
			class_243.method_24955(bedPos.method_10072().method_10084()),
			class_243.method_24955(bedPos.method_10078().method_10084()),
			class_243.method_24955(bedPos.method_10067().method_10084()),
			class_243.method_24955(bedPos.method_10086(2))
		};

		// Check each offset for a safe position
		for (class_243 pos : offsets) {
			// A candidate is accepted when its block and the block above both pass method_26215
			// and the block beneath does not. The first candidate in array order that passes wins.
			// If none pass, the first candidate is returned unchecked, so the result is never
			// null.
			class_2338 blockPos = class_2338.method_49638(pos);
			if (world.method_8320(blockPos).method_26215() &&
				world.method_8320(blockPos.method_10084()).method_26215() &&
				!world.method_8320(blockPos.method_10074()).method_26215()) {
				return pos;
			}
		}

		// If no good spot found, just try one above the bed
		return class_243.method_24955(bedPos.method_10084());
	}

	/**
	 * Builds an id in the "decocraft" namespace, the same string used for the logger. name must
	 * already be a valid id path.
	 */
	public static class_2960 getResource(String name) {
		return class_2960.method_60655("decocraft", name);
	}
}
