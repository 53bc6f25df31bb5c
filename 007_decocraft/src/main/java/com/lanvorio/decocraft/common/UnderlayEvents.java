/*
 * Registers a block-attack listener that removes an underlay tracked by UnderlayManager at the
 * attacked position or at the neighbouring position on the clicked face. On the client side only
 * the stored entry is removed. On the server the listener also plays a sound, drops the matching
 * deco block for non-creative players, and sends SSyncUnderlayRemove to every player in that
 * world. Each call to register adds one more listener, so it should run once during
 * initialization.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.server.SSyncUnderlayRemove;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Handles underlay-related events such as breaking
 */
public class UnderlayEvents {

	public static void register() {
		System.out.println("[UnderlayEvents] Registering AttackBlockCallback...");
		// Break underlay when the player attacks its block
		AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
			System.out.println("[UnderlayEvents] AttackBlockCallback FIRED!");
			System.out.println("  World: " + world);
			System.out.println("  IsClient: " + world.field_9236);
			System.out.println("  Pos: " + pos);
			System.out.println("  Direction: " + direction);
			System.out.println("  Player: " + player);
			System.out.println("  Hand: " + hand);
			return handleUnderlayBreak(player, world, hand, pos, direction);
		});
		System.out.println("[UnderlayEvents] AttackBlockCallback registered successfully!");
	}

	/**
	 * The attacked position is checked first and then its neighbour on the clicked face, and only
	 * the first one holding an underlay is handled. A non-null player for whom method_7325 is true
	 * gets the same early result as when nothing is found.
	 */
	private static class_1269 handleUnderlayBreak(class_1657 player, class_1937 world, class_1268 hand, class_2338 pos, class_2350 direction) {
		if (player != null && player.method_7325()) {
			return class_1269.field_5811;
		}
		UnderlayManager manager = UnderlayManager.get(world);

		System.out.println("[UnderlayEvents] Manager has " + manager.getAllUnderlays().size() + " underlays");

		// Check this position and the one in the direction clicked
		class_2338[] positionsToCheck = new class_2338[] {
			pos,
			pos.method_10093(direction)
		};

		// Example: if the attacked face points up from a block at y=64, y=64 is checked and then
		// y=65. An underlay stored one block past the clicked face can therefore be broken by
		// hitting the block it sits against.
		for (class_2338 checkPos : positionsToCheck) {
			System.out.println("[UnderlayEvents] Checking pos: " + checkPos);
			if (manager.hasUnderlay(checkPos)) {
				// The data is read before removeUnderlay so that its material id is still
				// available for the drop below.
				UnderlayData underlayData = manager.getUnderlay(checkPos);
				System.out.println("[UnderlayEvents] Found underlay! Removing...");

				// Remove the underlay data on both client and server
				manager.removeUnderlay(checkPos);

				// Client-side only: just update visually, don't drop items or try to sync
				if (world.field_9236) {
					// The client returns here, so the sound, the drop and the packet happen only
					// on the server, which then tells all clients.
					return class_1269.field_5812;
				}

				{
					// Play break sound
					world.method_8396(null, checkPos, class_3417.field_14983, class_3419.field_15245, 1.0f, 1.0f);

					// Drop the item (unless creative mode)
					if (player != null && !player.method_7337()) {
						// A null or empty material id, or one missing from
						// ModuleBlocks.DECOBLOCKS, still removes the underlay but drops nothing.
						String materialId = underlayData.getMaterialId();
						if (materialId != null && !materialId.isEmpty()) {
							// Drop the deco block matching the underlay material
							class_2248 block = ModuleBlocks.DECOBLOCKS.get(materialId);
							if (block != null) {
								class_1799 dropStack = new class_1799(block.method_8389());
								// The item spawns at the centre of the removed position, offset by
								// 0.5 on each axis.
								class_1542 itemEntity = new class_1542(
									world,
									checkPos.method_10263() + 0.5,
									checkPos.method_10264() + 0.5,
									checkPos.method_10260() + 0.5,
									dropStack
								);
								world.method_8649(itemEntity);
							}
						}
					}

					// Sync removal to all clients
					if (world instanceof class_3218 serverWorld) {
						// One packet object is built and sent to every player in this server
						// world, not only to players near the position.
						SSyncUnderlayRemove packet = SSyncUnderlayRemove.createPacket(checkPos);
						for (class_3222 serverPlayer : serverWorld.method_18456()) {
							ServerPlayNetworking.send(serverPlayer, packet);
						}
					}

					return class_1269.field_5812;
				}
			}
		}

		// Neither position held an underlay, so the listener returns the same result as the early
		// exit above.
		System.out.println("[UnderlayEvents] No underlay found");
		return class_1269.field_5811;
	}
}
