/*
 * Groups DecoCraft's rendering inside the world pass into three static hooks, before, after and
 * end, which run in that order. before and end wrap the level renderer, render state, model-view
 * matrix and visible sections in NeoForge RenderLevelStageEvent objects and hand them to the
 * feature renderers. Each feature runs inside its own named profiler section. The class holds no
 * state of its own; what matters is the order of the calls across hooks and the order of the steps
 * inside each hook.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainGpuRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainPreviewRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderHooks;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.client.render.vehicle.FirstPersonArmsRenderer;
import com.lanvorio.decocraft.client.render.vehicle.SeatPreviewRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.client.IRenderableSection;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fc;

/**
 * DecoCraft's work inside the main world pass, split into three hooks.
 *
 * <p>{@link #before}: mirror underlay frames, the {@link AnimatedGpuRenderer} solid pipeline and mirrors,
 * driven by a {@link RenderLevelStageEvent.AfterOpaqueFeatures} event.
 *
 * <p>{@link #after}: flushes the {@link DecoBuffers} batch and draws the animated translucent layers.
 *
 * <p>{@link #end}: placement preview, pending meshes, chain preview, underlays, mirror panes,
 * static particles, chains, rider arms and seat preview, driven by a
 * {@link RenderLevelStageEvent.AfterTranslucentBlocks} event, and last the animated translucent pass
 * driven by a {@link RenderLevelStageEvent.AfterTranslucentParticles} event.
 */
public final class DecoMainPass {

    private DecoMainPass() {
    }

    /** First hook of the pass - see the class doc for the ordering. */
    public static void before(LevelRenderer levelRenderer, LevelRenderState levelRenderState,
            Matrix4fc modelViewMatrix, Iterable<? extends IRenderableSection> sections) {
        // The event only carries the renderer, state, matrix and sections to the callees. Pose
        // stack and render pass are passed as null, and the raw Iterable cast lets the
        // wildcard-typed sections fit the constructor's parameter.
        RenderLevelStageEvent.AfterOpaqueFeatures opaqueFeatures = new RenderLevelStageEvent.AfterOpaqueFeatures(
                levelRenderer, levelRenderState, (PoseStack) null, modelViewMatrix, (Iterable) sections,
                (RenderPass) null);
        // All three steps of this hook share the one AfterOpaqueFeatures event. The mirror
        // underlay frames are submitted before the animated solid pipeline and the mirrors draw.
        profiled("decocraft_underlay_frames", () -> UnderlayWorldRenderer.submitMirrorFrames(opaqueFeatures));
        profiled("decocraft_animated_solid", () -> AnimatedGpuRenderer.drawSolid(opaqueFeatures));
        profiled("decocraft_mirrors", MirrorRenderHooks::renderMirrors);
    }

    /** Flushes the DecoBuffers batch, then draws the animated translucent layers. */
    public static void after() {
        // Flushing first means everything queued into the shared DecoBuffers batch up to this
        // point is drawn before the animated translucent layers.
        DecoBuffers.immediate().endBatch();
        AnimatedGpuRenderer.drawTranslucentLayers();
    }

    /** Last hook of the pass - see the class doc for the ordering. */
    public static void end(LevelRenderer levelRenderer, LevelRenderState levelRenderState,
            Matrix4fc modelViewMatrix, Iterable<? extends IRenderableSection> sections) {
        // A single AfterTranslucentBlocks event is built once and shared by every step below
        // except the final translucent draw.
        RenderLevelStageEvent.AfterTranslucentBlocks translucentBlocks = new RenderLevelStageEvent.AfterTranslucentBlocks(
                levelRenderer, levelRenderState, (PoseStack) null, modelViewMatrix, (Iterable) sections,
                (RenderPass) null);
        profiled("decocraft_placement_preview", () -> DecoPlacementRenderer.renderPlacementPreview(translucentBlocks));
        // Unlike its neighbours, this step is not wrapped in profiled, so its time is counted
        // under whatever profiler section encloses the end call.
        AnimatedGpuRenderer.drawPendingMeshes();
        profiled("decocraft_chain_preview", () -> ChainPreviewRenderer.renderChainPreview(translucentBlocks));
        profiled("decocraft_underlays", () -> UnderlayWorldRenderer.renderUnderlays(translucentBlocks));
        profiled("decocraft_mirror_panes", MirrorRenderer::drawQueuedPanes);
        profiled("decocraft_static_particles", () -> StaticParticleRenderer.renderStaticParticles(translucentBlocks));
        profiled("decocraft_chains", () -> ChainGpuRenderer.renderAllChains(translucentBlocks));
        profiled("decocraft_rider_arms", () -> FirstPersonArmsRenderer.render(translucentBlocks));
        profiled("decocraft_seat_preview", () -> SeatPreviewRenderer.render(translucentBlocks));
        // Last: the mesh translucent pass.
        RenderLevelStageEvent.AfterTranslucentParticles last = new RenderLevelStageEvent.AfterTranslucentParticles(
                levelRenderer, levelRenderState, (PoseStack) null, modelViewMatrix, (Iterable) sections,
                (RenderPass) null);
        // This step alone gets an AfterTranslucentParticles event, built just before it, so it
        // receives that stage type while every earlier step in end shares the
        // AfterTranslucentBlocks one.
        profiled("decocraft_animated_translucent", () -> AnimatedGpuRenderer.drawTranslucent(last));
    }

    /** Runs {@code body} inside a named profiler section. */
    private static void profiled(String section, Runnable body) {
        ProfilerFiller profiler = Profiler.get();
        profiler.push(section);
        // The pop in finally keeps push and pop balanced even when body throws, so a failing
        // renderer does not leave its section open around the sections that follow.
        try {
            body.run();
        } finally {
            profiler.pop();
        }
    }
}
