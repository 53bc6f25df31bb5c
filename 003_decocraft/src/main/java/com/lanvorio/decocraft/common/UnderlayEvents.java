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
 * Handles underlay interaction events
 */
public class UnderlayEvents {
    
    /**
     * Left-clicking can remove an underlay either on the clicked block or on the face the player
     * clicked.
     */
    public static void register() {
        // Handle left-click (attack) to break underlays
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            return handleUnderlayBreak(player, world, hand, pos, direction);
        });
    }
    
    /**
     * Handle underlay breaking via left-click (attack)
     */
    private static class_1269 handleUnderlayBreak(
            class_1657 player,
            class_1937 world,
            class_1268 hand,
            class_2338 pos,
            class_2350 direction) {
        
        // The clicked block is checked first, then its neighbour on the clicked face. The first
        // one with an underlay is removed and the method returns, so one click removes at most one
        // underlay.
        UnderlayManager manager = UnderlayManager.get(world);
        
        // Check positions the player could be looking at
        class_2338[] positionsToCheck = {
            pos,                              // The block itself
            pos.method_10093(direction)       // The adjacent position on the clicked face
        };
        
        if (player != null && player.method_7325()) {
            return class_1269.field_5811;
        }
        
        for (class_2338 checkPos : positionsToCheck) {
            if (manager.hasUnderlay(checkPos)) {
                // The data is read before removal so its material id is still available for the
                // drop. Removal runs on both client and server, and only the steps below are
                // server-only.
                UnderlayData data = manager.getUnderlay(checkPos);
                
                // Remove the underlay
                manager.removeUnderlay(checkPos);
                
                // Only run on server
                if (!world.field_9236) {
                    // Play break sound
                    world.method_8396(null, checkPos, class_3417.field_14983, 
                                  class_3419.field_15245, 1.0f, 1.0f);
                    
                    // Drop the material item if player is not in creative mode
                    if (player != null && !player.method_7337()) {
                        // There is no drop for a null player, a creative player, an empty material
                        // id, or an id with no matching deco block.
                        String materialId = data.getMaterialId();
                        if (materialId != null && !materialId.isEmpty()) {
                            // Get the DecoBlock for this material ID
                            class_2248 block = ModuleBlocks.DECOBLOCKS.get(materialId);
                            if (block != null) {
                                // Drop the actual block item
                                class_1799 dropStack = new class_1799(block.method_8389());
                                // The item spawns at the centre of the underlay's block, so
                                // position (10, 64, -3) drops at (10.5, 64.5, -2.5).
                                class_1542 itemEntity = new class_1542(world, 
                                        checkPos.method_10263() + 0.5, checkPos.method_10264() + 0.5, checkPos.method_10260() + 0.5, 
                                        dropStack);
                                world.method_8649(itemEntity);
                            }
                        }
                    }
                    
                    // Sync to clients
                    if (world instanceof class_3218 serverWorld) {
                        // The removal is sent to every player in this world, not only to those
                        // nearby.
                        SSyncUnderlayRemove packet = 
                            SSyncUnderlayRemove.createPacket(checkPos);
                            
                        // Send to all players in this world
                        for (class_3222 serverPlayer : serverWorld.method_18456()) {
                            ServerPlayNetworking.send(serverPlayer, packet);
                        }
                    }
                }
                
                return class_1269.field_5812;
            }
        }
        
        return class_1269.field_5811;
    }
}
