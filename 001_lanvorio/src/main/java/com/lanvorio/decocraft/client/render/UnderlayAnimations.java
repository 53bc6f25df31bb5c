/*
 * Keeps one AnimatedTileEntity per underlay position, so that underlay surfaces whose model has
 * animations can play them. of creates the entity on first use from the material's block, model
 * and entry, and on each call it brings the entity's level and animation name in line with the
 * surface data. tick runs once per client tick over every stored entity. It drops those whose
 * surface is no longer animated, refreshes the rest through of, and advances them. An entity that
 * throws while ticking is marked failed and skipped from then on, while the others keep running.
 */
package com.lanvorio.decocraft.client.render;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.common.underlay.UnderlayUse;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps one running {@link AnimatedTileEntity} per animated underlay surface.
 *
 * <p>Driven from the client tick, not the render path, so the entity advances on
 * the game clock.
 */
public final class UnderlayAnimations {

    private UnderlayAnimations() {}

    /**
     * Pairs a running entity with the animation last pushed to it.
     */
    private static final class Running {
        final AnimatedTileEntity entity;
        /** Last animation pushed, so the entity is updated only on change. */
        String applied;
        /**
         * Set when ticking throws. The entry then stays in the map but is no longer advanced,
         * until it is removed.
         */
        boolean failed;

        Running(AnimatedTileEntity entity, String applied) {
            this.entity = entity;
            this.applied = applied;
        }
    }

    /**
     * Keyed by immutable block position, so a key cannot change after it is stored.
     */
    private static final Map<BlockPos, Running> RUNNING = new HashMap<>();

    /** Whether this surface has an animation to run. */
    public static boolean animated(@Nullable UnderlayData data) {
        // A surface with no entry is treated as not animated.
        JsonContainer.Entry meta = UnderlayUse.entryOf(data);
        if (meta == null) {
            return false;
        }
        BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
        // The model must have at least one named animation, and the entry needs either a default
        // animation or to be usable.
        return model != null
                && model.animationPerName != null
                && !model.animationPerName.isEmpty()
                && (meta.default_animation != null || UnderlayUse.usable(meta));
    }

    /** The running entity for this surface, made and kept current with {@code data}. */
    @Nullable
    public static AnimatedTileEntity of(Level level, BlockPos pos, UnderlayData data) {
        // A mutable position passed in is copied, so later changes to it cannot move the stored
        // key.
        BlockPos key = pos.immutable();
        Running running = RUNNING.get(key);
        if (running == null) {
            JsonContainer.Entry meta = UnderlayUse.entryOf(data);
            BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
            Block block = ModuleBlocks.DECOBLOCKS.get(data.getMaterialId());
            // If the entry, model or block is missing, no entity is made or stored, and the method
            // returns null.
            if (meta == null || model == null || block == null) {
                return null;
            }
            // Use the block's default state, turned to the surface's facing.
            BlockState state = block.defaultBlockState();
            // Facing is applied only when the state has a horizontal facing and the surface's
            // facing is horizontal. Otherwise the default facing stays.
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                    && data.getFacing().getAxis().isHorizontal()) {
                state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, data.getFacing());
            }
            AnimatedTileEntity entity = new AnimatedTileEntity(key, state, meta, model);
            entity.setLevel(level);
            // Starting from an empty name means that the first call with a non-empty animation
            // pushes it at once.
            running = new Running(entity, "");
            RUNNING.put(key, running);
        }
        // The stored entity is pointed at the level it is now being used in.
        if (running.entity.getLevel() != level) {
            running.entity.setLevel(level);
        }
        String wanted = data.getAnimation();
        // The entity is updated only when the wanted name differs from the one last applied.
        if (!wanted.equals(running.applied)) {
            // An empty name clears the animation; the current one is passed along as the previous.
            running.entity.setAnimationName(wanted.isEmpty() ? null : wanted,
                    running.entity.getAnimationName());
            running.applied = wanted;
        }
        return running.entity;
    }

    /**
     * Advances every running entity, dropping any whose surface is no longer animated.
     * Called once per client tick.
     */
    public static void tick(@Nullable Level level) {
        // With nothing running, the underlay manager is never looked up.
        if (level == null || RUNNING.isEmpty()) {
            return;
        }
        UnderlayManager manager = UnderlayManager.get(level);
        Iterator<Map.Entry<BlockPos, Running>> it = RUNNING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            UnderlayData data = manager.getUnderlay(e.getKey());
            // The entry is removed through the iterator, which is how it can be removed while the
            // map is being walked.
            if (!animated(data)) {
                it.remove();
                continue;
            }
            Running running = e.getValue();
            if (running.failed) {
                continue;
            }
            try {
                // of is called before tick so an animation change from the surface takes effect
                // this tick.
                of(level, e.getKey(), data); // keeps the animation current
                running.entity.tick();
            } catch (RuntimeException ex) {
                // The exception is logged together with its position. Later ticks skip this entry,
                // and the loop carries on with the others.
                running.failed = true; // stop ticking this one, keep the others going
                Decocraft.LOGGER.warn("Animated underlay at {} stopped ticking", e.getKey(), ex);
            }
        }
    }

    /** Drops the running entity at this position. */
    public static void forget(BlockPos pos) {
        // Removes only this position. The next call to of at that position builds a new entity.
        RUNNING.remove(pos);
    }

    /**
     * Drops every running entity, so each surface gets a fresh one on its next use.
     */
    public static void clear() {
        RUNNING.clear();
    }
}
