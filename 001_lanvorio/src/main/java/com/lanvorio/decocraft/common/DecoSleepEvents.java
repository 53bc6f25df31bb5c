/*
 * Changes vanilla sleeping for deco beds and cosmetic sleep, and returns players to where they
 * stood before being moved into a bed. Callers record the pre-sleep position with rememberEntry
 * and mark cosmetic sleepers with startCosmeticSleep. The event handlers then keep those sleepers
 * asleep and block the night skip while any remain. On wake-up they queue the recorded position,
 * and the post-tick handler performs that teleport. All three maps are concurrent and keyed by
 * player UUID.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.blocks.DecoBedBlock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class DecoSleepEvents {

    /**
     * Players sleeping cosmetically, with their bed position; while any is present the night is not skipped.
     */
    private static final Map<UUID, BlockPos> COSMETIC_SLEEPERS = new ConcurrentHashMap<>();

    /**
     * The player's position just before going to sleep, so the teleport to the bed is undone on wake.
     */
    private static final Map<UUID, Vec3> ENTRY_POSITIONS = new ConcurrentHashMap<>();

    /**
     * Entry positions of woken players, applied on the next server tick.
     */
    private static final Map<UUID, Vec3> PENDING_WAKE_RETURN = new ConcurrentHashMap<>();

    /**
     * Remember where the player stands before a bed teleport.
     */
    public static void rememberEntry(Player player) {
        ENTRY_POSITIONS.put(player.getUUID(), player.position());
    }

    /**
     * Mark the player as sleeping cosmetically at {@code bedPos}.
     */
    public static void startCosmeticSleep(Player player, BlockPos bedPos) {
        COSMETIC_SLEEPERS.put(player.getUUID(), bedPos);
    }

    public static boolean isCosmeticSleeping(Player player) {
        return COSMETIC_SLEEPERS.containsKey(player.getUUID());
    }

    /**
     * End the player's cosmetic sleep.
     */
    public static void stopCosmeticSleep(Player player) {
        COSMETIC_SLEEPERS.remove(player.getUUID());
    }

    /**
     * All three maps are cleared so a stale entry position can never be applied to this player
     * later.
     */
    public static void clearForPlayer(UUID playerId) {
        COSMETIC_SLEEPERS.remove(playerId);
        ENTRY_POSITIONS.remove(playerId);
        PENDING_WAKE_RETURN.remove(playerId);
    }

    @SubscribeEvent
    public static void onCanContinueSleeping(CanContinueSleepingEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // A cosmetic sleeper keeps sleeping whatever block stands at the sleeping position.
        if (COSMETIC_SLEEPERS.containsKey(player.getUUID())) {
            event.setContinueSleeping(true);
            return;
        }
        // A player sleeping on a DecoBedBlock may keep sleeping.
        player.getSleepingPos().ifPresent(pos -> {
            BlockState state = player.level().getBlockState(pos);
            if (state.getBlock() instanceof DecoBedBlock) {
                event.setContinueSleeping(true);
            }
        });
    }

    @SubscribeEvent
    public static void onCanPlayerSleep(CanPlayerSleepEvent event) {
        BlockState state = event.getEntity().level().getBlockState(event.getPos());
        if (state.getBlock() instanceof DecoBedBlock) {
            // Deco beds clear every sleep problem.
            event.setProblem(null);
        }
    }

    @SubscribeEvent
    public static void onPlayerWakeUp(PlayerWakeUpEvent event) {
        UUID id = event.getEntity().getUUID();
        // Waking also ends cosmetic sleep, so a woken player no longer holds back the night.
        COSMETIC_SLEEPERS.remove(id);
        // The return to the entry position is deferred to the next server tick.
        Vec3 entry = ENTRY_POSITIONS.remove(id);
        if (entry != null) PENDING_WAKE_RETURN.put(id, entry);
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        if (PENDING_WAKE_RETURN.isEmpty()) return;
        var it = PENDING_WAKE_RETURN.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // A player who has since logged out gives null, and the entry is dropped without a
            // teleport.
            var p = event.getServer().getPlayerList().getPlayer(e.getKey());
            if (p != null) {
                p.teleportTo(e.getValue().x, e.getValue().y, e.getValue().z);
                // Any velocity left from the bed is cleared so the player does not drift after the
                // return.
                p.setDeltaMovement(Vec3.ZERO);
                // No fall damage from the return teleport.
                p.fallDistance = 0;
            }
            // Every entry is removed whether or not the teleport happened, so each return is
            // attempted once.
            it.remove();
        }
    }

    @SubscribeEvent
    public static void onSleepFinished(SleepFinishedTimeEvent event) {
        // The map is shared by all levels, so a cosmetic sleeper anywhere stops the sleep from
        // finishing in every level.
        if (!COSMETIC_SLEEPERS.isEmpty()) {
            event.setCanceled(true);
        }
    }
}
