/*
 * Plays particle effects at free points in the client world: the particle keyframes of block
 * animations, and the puffs when an underlay or a vehicle changes its look. A name with a
 * namespace that names a vanilla particle type is spawned through the level; any other name is a
 * Snowstorm effect, decocraft:particles/<name>.particle.json with the namespace dropped, run by an
 * emitter of its own. Effects keeps those emitters by a caller's key, so a cue replayed at the same
 * key restarts its emitter rather than stacking a new one; a looping effect stops spawning a second
 * after its last cue, and an emitter is dropped once it has nothing left to show.
 */
package com.lanvorio.decocraft.client.particles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class WorldParticles {

    private WorldParticles() {}

    /** The animation cues' effects, keyed by point and effect name. */
    private static final Effects CUES = new Effects();

    /** Plays an animation's particle keyframe: {@code effect} at the locator's world point. */
    public static void play(Level level, Vec3 at, String effect) {
        CUES.play(level, List.of(at, effect), at, effect);
    }

    /** A new or changed underlay puffs particles of its material block. */
    public static void onUnderlayChanged(BlockPos pos, @Nullable UnderlayData previous, UnderlayData data) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || data == null || !data.isValid()) return;
        // Only a change of what is shown puffs; a changed animation alone does not.
        if (previous != null && previous.isValid() && previous.getMaterialId().equals(data.getMaterialId())
                && previous.getModelId().equals(data.getModelId()) && previous.getFacing() == data.getFacing()) return;
        Block block = ModuleBlocks.DECOBLOCKS.get(data.getMaterialId());
        if (block == null) return;
        BlockState state = block.defaultBlockState();
        // Only horizontal facings fit HORIZONTAL_FACING.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && data.getFacing().getAxis().isHorizontal())
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, data.getFacing());
        level.addDestroyBlockEffect(pos, state);
    }

    /** A vehicle that took another entry puffs particles of its new block where it stands. */
    public static void onVehicleRepainted(DecoVehicleEntity vehicle) {
        DecoVehicleBlock block = vehicle.block();
        if (block != null) vehicle.level().addDestroyBlockEffect(vehicle.blockPosition(), block.defaultBlockState());
    }

    public static void tick() {
        CUES.tick();
    }

    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 cameraPos) {
        CUES.render(pose, buffers, cameraPos);
    }

    /** Effects running at free world points, one emitter per caller key. */
    public static final class Effects {
        /** Seconds per client tick, the step every emitter advances by. */
        private static final float TICK = 1.0f / 20.0f;
        /** Ticks a looping effect keeps spawning after its last cue. */
        private static final int CUE_TICKS = 20;

        private static final class Running {
            final SnowstormEmitter emitter;
            Vec3 at;
            /** Ticks since the last cue. */
            int quiet;

            Running(SnowstormEmitter emitter) {
                this.emitter = emitter;
            }
        }

        private final Map<Object, Running> running = new HashMap<>();

        /** Plays the named effect at a world point; see the class comment for how names resolve. */
        public void play(Level level, Object key, Vec3 at, String name) {
            if (name == null) return;
            ParticleOptions vanilla = DecocraftBlock.getParticleType(name);
            if (vanilla != null) {
                level.addParticle(vanilla, at.x, at.y, at.z, 0, 0, 0);
                return;
            }
            SnowstormParticle data = SnowstormParticleLoader.loadParticle(
                    Minecraft.getInstance().getResourceManager(), name.substring(name.indexOf(':') + 1));
            if (data == null || data.particleEffect == null || data.particleEffect.components == null) return;
            Running r = running.get(key);
            if (r != null && r.emitter.getParticleData() == data) {
                r.emitter.burst();
            } else {
                if (r != null) DecoGpuParticles.release(r.emitter);
                running.put(key, r = new Running(new SnowstormEmitter(data)));
            }
            r.at = at;
            r.quiet = 0;
        }

        public void tick() {
            for (Iterator<Running> it = running.values().iterator(); it.hasNext(); ) {
                Running r = it.next();
                // Without a once-lifetime an emitter would loop for ever; it stops spawning once
                // it has not been cued for CUE_TICKS.
                r.emitter.paused = ++r.quiet > CUE_TICKS
                        && r.emitter.getParticleData().particleEffect.components.emitterLifetimeOnce == null;
                r.emitter.tick(TICK, r.at);
                if (!r.emitter.isActive() || r.emitter.paused && !r.emitter.hasLiveParticles()) {
                    DecoGpuParticles.release(r.emitter);
                    it.remove();
                }
            }
        }

        /** Draws each emitter with the pose at its point, lit by the light there. */
        public void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 cameraPos) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;
            for (Running r : running.values()) {
                pose.pushPose();
                pose.translate(r.at.x - cameraPos.x, r.at.y - cameraPos.y, r.at.z - cameraPos.z);
                SnowstormParticleRenderer.render(r.emitter, pose, buffers,
                        LevelRenderer.getLightCoords(level, BlockPos.containing(r.at)), r.at, cameraPos);
                pose.popPose();
            }
        }
    }
}
