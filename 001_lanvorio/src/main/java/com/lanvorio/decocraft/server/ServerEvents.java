/*
 * Handles breaking underlays on the server. breakUnderlay removes an underlay, syncs the removal
 * to every player in the level, drops its material block for non-creative players and plays a
 * sound. onLeftClickBlock stops left-clicks from reaching the block behind an underlay. The two
 * share UNDERLAY_BROKEN, which holds the game tick of each player's last break, so a click that
 * lands on the exposed block right after a break is also cancelled.
 */
package com.lanvorio.decocraft.server;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SSyncUnderlayRemove;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "decocraft")
public class ServerEvents {
    
    /**
     * Keyed by player UUID. Each new break overwrites the entry, and the first left-click that
     * misses every underlay consumes it.
     */
    private static final Map<UUID, Long> UNDERLAY_BROKEN = new ConcurrentHashMap<>();
    
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide() || event.getEntity().isSpectator()) return;

        ServerLevel world = (ServerLevel) event.getLevel();
        var player = event.getEntity();
        
        // Check if player is pointing at an underlay
        BlockPos underlayPos = UnderlayTargeting.pick(world, player);
        
        if (underlayPos == null) {
            // Not pointing at an underlay, clean up tracking and ignore
            Long lastBreakTime = UNDERLAY_BROKEN.remove(player.getUUID());
            // If it was recently broken (within 1 tick), cancel the event
            if (lastBreakTime != null && world.getGameTime() - lastBreakTime <= 1) {
                event.setCanceled(true);
            }
            return;
        }
        
        // Pointing at an underlay: cancel the click on the block behind it
        event.setCanceled(true);
    }

    
    public static void breakUnderlay(ServerLevel world, ServerPlayer player, UnderlayManager manager, BlockPos pos) {
        UnderlayData data = manager.getUnderlay(pos);
        
        // Check if there's actually an underlay to break
        if (data == null || !data.isValid()) {
            return;
        }

        // Remove underlay first and immediately notify clients BEFORE playing break sound
        manager.removeUnderlay(pos);
        // This tick lets onLeftClickBlock swallow the same player's next missed left-click if it
        // comes within one tick of this break.
        UNDERLAY_BROKEN.put(player.getUUID(), world.getGameTime());
        DecoLift.refresh(world, pos);

        // Immediately notify all clients to remove the underlay
        SSyncUnderlayRemove packet = new SSyncUnderlayRemove(pos);
        // Only players in this same level receive the removal packet.
        for (ServerPlayer serverPlayer : world.players()) {
            DecocraftPacketHandler.sendToPlayer(packet, serverPlayer);
        }

        // Give item back to survival players
        if (!player.isCreative()) {
            String materialId = data.getMaterialId();
            Block baseBlock = ModuleBlocks.DECOBLOCKS.get(materialId);
            // The material id is looked up in ModuleBlocks.DECOBLOCKS. If it has no entry, no item
            // drops, but the removal still stands.
            if (baseBlock != null) {
                ItemStack itemStack = new ItemStack(baseBlock);
                ItemEntity itemEntity = new ItemEntity(world, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, itemStack);
                itemEntity.setDefaultPickUpDelay();
                world.addFreshEntity(itemEntity);
            }
        }
        
        // Play break sound AFTER removal
        world.playSound(null, pos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        // Intentionally empty
    }
}
