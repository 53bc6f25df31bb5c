/*
 * Collects furniture sound requests during a server tick and broadcasts them once the tick ends.
 * play() adds a record to a shared static list, and register() hooks flush() to the post-tick
 * event. flush() reads each sound's block and animation at send time, builds one packet per sound,
 * sends it to nearby players tracking that chunk, then empties the list. Until register() has run,
 * nothing flushes and the queue keeps growing.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SBlockSound;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Queued broadcaster for the furniture sounds.
 *
 * <p>Every play is queued and flushed at the end of the server tick: each queued sound is sent as one
 * {@link SBlockSound} packet to the players within its range.</p>
 *
 * <p>Server thread only.</p>
 */
public final class BlockSounds {

    private BlockSounds() {
    }

    /**
     * A snapshot of one request; the level is kept so flush() can read the block and block entity
     * later.
     */
    private record Pending(ServerLevel level, BlockPos pos, SoundEvent event, float volume, float pitch) {
    }

    private static final List<Pending> PENDING = new ArrayList<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> flush());
        // Drop any queued sounds when the server stops: their level/event references belong to the
        // server that is shutting down.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> PENDING.clear());
    }

    /** Queue a sound to be broadcast at the next server-tick flush. Server thread only. */
    public static void play(ServerLevel level, BlockPos pos, SoundEvent event, float volume, float pitch) {
        // A mutable BlockPos that the caller keeps moving would otherwise shift the queued sound
        // before the flush.
        PENDING.add(new Pending(level, pos.immutable(), event, volume, pitch));
    }

    private static void flush() {
        if (PENDING.isEmpty()) {
            return;
        }
        for (Pending p : PENDING) {
            // The block is read at flush time, so if it changed during the tick, the packet
            // carries the current block's registry id.
            Block block = p.level.getBlockState(p.pos).getBlock();
            // The furniture's selected model animation rides along so the client can resolve the variant.
            String animation = "";
            if (p.level.getBlockEntity(p.pos) instanceof AnimatedTileEntity te) {
                // The order is the chosen animation name, then the meta's default_animation, then
                // an empty string.
                animation = te.getAnimationName() != null ? te.getAnimationName()
                        : (te.getMeta() != null && te.getMeta().default_animation != null ? te.getMeta().default_animation : "");
            }
            SBlockSound packet = new SBlockSound(p.pos, p.event.location().toString(), p.volume, p.pitch,
                    BuiltInRegistries.BLOCK.getId(block), animation);
            // Only the players tracking this chunk and within the sound's range hear it,
            // not every logged-in player.
            double range = p.event.getRange(p.volume);
            for (ServerPlayer player : p.level.getChunkSource().chunkMap
                    .getPlayers(ChunkPos.containing(p.pos), false)) {
                if (player.distanceToSqr(p.pos.getX() + 0.5D, p.pos.getY() + 0.5D, p.pos.getZ() + 0.5D)
                        < range * range) {
                    DecocraftPacketHandler.sendToPlayer(packet, player);
                }
            }
        }
        // The list is cleared only after the loop, because removing entries while iterating would
        // throw.
        PENDING.clear();
    }
}
