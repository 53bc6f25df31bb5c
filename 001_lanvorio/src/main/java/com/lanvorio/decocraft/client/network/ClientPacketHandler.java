/*
 * Applies server underlay updates to the client's UnderlayManager for the current level and
 * discards client caches for the affected positions. Single adds and removes read the previous
 * underlay before changing it. This old value decides whether underlay animations restart and
 * drives particles: change particles on add and break particles on remove. A full sync clears
 * every animation and underlay, then installs the server's map. Every handler does nothing while
 * no level is loaded.
 */
package com.lanvorio.decocraft.client.network;

import com.lanvorio.decocraft.client.particles.WorldParticles;
import com.lanvorio.decocraft.client.render.UnderlayAnimations;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class ClientPacketHandler {

    public static void handleSyncUnderlayAdd(BlockPos pos, String customModelId, String materialId,
                                              Direction facing, String shapeId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        
        UnderlayData data = new UnderlayData(customModelId, materialId, facing, shapeId);
        UnderlayManager manager = UnderlayManager.get(mc.level);
        // Read before setUnderlay so the old value is still available for the animation check and
        // particles.
        UnderlayData previous = manager.getUnderlay(pos);
        // Only a new underlay, a new material or a new facing restarts the animation; a shape or
        // model change alone keeps it running.
        if (previous == null || !previous.getMaterialId().equals(materialId)
                || previous.getFacing() != facing) {
            UnderlayAnimations.forget(pos);
        }
        manager.setUnderlay(pos, data);
        WorldParticles.onUnderlayChanged(pos, previous, data);

        forgetCached(pos);
    }

    // Drops render data cached for this position.
    private static void forgetCached(BlockPos pos) {
        // Both caches are keyed by position, so they must be dropped whenever the underlay there
        // changes, or stale geometry and mirror textures stay.
        AnimatedGpuRenderer.onBlockChanged(pos);
        MirrorTextureManager.release(pos);
    }

    public static void handleSyncUnderlayRemove(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        UnderlayManager manager = UnderlayManager.get(mc.level);
        // Captured before removal because breakParticles needs the removed material and facing.
        UnderlayData previous = manager.getUnderlay(pos);
        manager.removeUnderlay(pos);

        forgetCached(pos);
        UnderlayAnimations.forget(pos);
        breakParticles(mc, pos, previous);
    }

    // Spawns break particles of the removed underlay's material block
    private static void breakParticles(Minecraft mc, BlockPos pos, UnderlayData u) {
        if (u == null || !u.isValid()) return;
        Block block = ModuleBlocks.DECOBLOCKS.get(u.getMaterialId());
        if (block == null) return;
        BlockState state = block.defaultBlockState();
        // Only horizontal facings are copied, since HORIZONTAL_FACING cannot hold up or down.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                && u.getFacing().getAxis().isHorizontal())
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                    u.getFacing());
        mc.level.addDestroyBlockEffect(pos, state);
    }

    public static void handleSyncAllUnderlays(Map<BlockPos, UnderlayData> underlays) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        
        UnderlayManager manager = UnderlayManager.get(mc.level);

        // Animations are cleared wholesale here because every position may change; no particles
        // are spawned for a full sync.
        UnderlayAnimations.clear();
        // Clear all existing underlays (and their cached render data)
        // Copy keys first to avoid ConcurrentModificationException during iteration
        java.util.List<BlockPos> existingKeys = new ArrayList<>(manager.getAllUnderlays().keySet());
        for (BlockPos oldPos : existingKeys) {
            manager.removeUnderlay(oldPos);
            forgetCached(oldPos);
        }
        
        // Add all underlays from server
        for (Map.Entry<BlockPos, UnderlayData> entry : underlays.entrySet()) {
            manager.setUnderlay(entry.getKey(), entry.getValue());
            // New positions are also forgotten, in case they still had cached render data from an
            // earlier underlay.
            forgetCached(entry.getKey());
        }
    }
}
