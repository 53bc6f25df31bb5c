/*
 * Wires every client-only part of the mod at startup: loads the config, registers entity and block
 * entity renderers, client commands and the guidebook screen opener, then hooks render, tick and
 * disconnect events. Callbacks on the same level render event fire in the order they are
 * registered, and each is wrapped by profiled in its own named profiler section so its cost shows
 * separately. Per-level tick work advances particles, underlay animations and PBR state, while the
 * material atlas ticks every client tick.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.command.DecoPbrCommand;
import com.lanvorio.decocraft.client.command.GuidebookEditorCommand;
import com.lanvorio.decocraft.client.command.MirrorReflectionCommand;
import com.lanvorio.decocraft.client.command.VehicleRiderCommand;
import com.lanvorio.decocraft.client.gui.PageDocument;
import com.lanvorio.decocraft.client.music.NoteParticles;
import com.lanvorio.decocraft.client.particles.ParticleEmitterManager;
import com.lanvorio.decocraft.client.particles.StaticParticleIndex;
import com.lanvorio.decocraft.client.particles.VehicleParticles;
import com.lanvorio.decocraft.client.particles.WorldParticles;
import com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoPbrLights;
import com.lanvorio.decocraft.client.pbr.DecoPbrSettings;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.DecoPlacementRenderer;
import com.lanvorio.decocraft.client.render.StaticParticleRenderer;
import com.lanvorio.decocraft.client.render.UnderlayAnimations;
import com.lanvorio.decocraft.client.render.UnderlayWorldRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.CompositeRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoVehicleRenderer;
import com.lanvorio.decocraft.client.render.animated.RecordPlayerRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainConnectionRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainGpuRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainPreviewRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderHooks;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.client.render.vehicle.FirstPersonArmsRenderer;
import com.lanvorio.decocraft.client.render.vehicle.SeatPreviewRenderer;
import com.lanvorio.decocraft.client.screens.GuidebookScreen;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.common.items.GuideBookItem;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

@Environment(EnvType.CLIENT)
public class ClientEvents {
    /**
     * Call once during client initialisation; each call adds every listener again, so a second
     * call would run each callback twice.
     */
    public static void register() {
        // The config is loaded ahead of every registration below.
        Config.load();

        // Entity renderers; seat and sleep entities draw nothing.
        EntityRendererRegistry.register(ModuleEntities.SEAT, NoopRenderer::new);
        EntityRendererRegistry.register(ModuleEntities.SLEEP, NoopRenderer::new);
        EntityRendererRegistry.register(ModuleEntities.CHAIN_CONNECTION, ChainConnectionRenderer::new);
        EntityRendererRegistry.register(ModuleEntities.VEHICLE, DecoVehicleRenderer::new);

        // Block entity renderers
        if (ModuleTileEntities.ANIMATED_TE != null) {
            BlockEntityRenderers.register(ModuleTileEntities.ANIMATED_TE, CompositeRenderer::new);
        }
        if (ModuleTileEntities.JUKEBOX_TE != null) {
            BlockEntityRenderers.register(ModuleTileEntities.JUKEBOX_TE, RecordPlayerRenderer::new);
        }

        // Mirror renderer for mirror blocks
        if (ModuleTileEntities.MIRROR != null) {
            BlockEntityRenderers.register(ModuleTileEntities.MIRROR, MirrorRenderer::new);
        }
        // Other Decocraft block entities also go through the mirror renderer
        for (BlockEntityType<?> beType : new BlockEntityType<?>[]{
                ModuleTileEntities.DECOCRAFT, ModuleTileEntities.DECO_STORAGE, ModuleTileEntities.DECOBENCH,
                ModuleTileEntities.DECOMPOSER, ModuleTileEntities.GROWABLE }) {
            if (beType != null) {
                BlockEntityRenderers.register(beType, MirrorRenderer::new);
            }
        }
        // Mirror rendering hooks and client commands
        MirrorRenderHooks.register();
        MirrorReflectionCommand.register();
        DecoPbrCommand.register();
        // The guidebook editor command is registered only when the editor is enabled; the other
        // commands always are.
        if (PageDocument.editorEnabled())
            GuidebookEditorCommand.register();
        VehicleRiderCommand.register();

        // Wire the Guidebook item (common code) to the client-only screen.
        GuideBookItem.clientScreenOpener = GuidebookScreen::open;

        // Underlay world rendering
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_underlays",
                () -> UnderlayWorldRenderer.renderUnderlays(ctx)));
        // Queued mirror panes
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_mirror_panes",
                MirrorRenderer::drawQueuedPanes));

        // Placement preview
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_placement_preview",
                () -> DecoPlacementRenderer.renderPlacementPreview(ctx)));

        // Chain placement preview
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_chain_preview",
                () -> ChainPreviewRenderer.renderChainPreview(ctx)));
        // Static particles (before chain rendering)
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_static_particles",
                () -> StaticParticleRenderer.renderStaticParticles(ctx)));
        // Chain rendering
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_chains",
                () -> ChainGpuRenderer.renderAllChains(ctx)));
        // First-person rider arms
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_rider_arms",
                () -> FirstPersonArmsRenderer.render(ctx)));
        // Seat preview
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_seat_preview",
                () -> SeatPreviewRenderer.render(ctx)));
        // Underlay mirror frames are submitted before the render pass
        LevelRenderEvents.BEFORE_RENDER_PASS.register(ctx -> profiled("decocraft_underlay_frames",
                () -> UnderlayWorldRenderer.submitMirrorFrames(ctx)));
        // Animated models: solid before the pass, pending meshes and translucent
        // layers after it, translucent at END_MAIN below.
        LevelRenderEvents.BEFORE_RENDER_PASS.register(AnimatedGpuRenderer::drawSolid);
        // Flush the decorative immediate buffers after the pass.
        LevelRenderEvents.AFTER_RENDER_PASS.register(ctx ->
                DecoBuffers.immediate().endBatch());
        // AFTER_RENDER_PASS listeners run in registration order, so pending meshes draw after the
        // decorative buffers are flushed and translucent layers after the meshes.
        LevelRenderEvents.AFTER_RENDER_PASS.register(ctx -> AnimatedGpuRenderer.drawPendingMeshes());
        LevelRenderEvents.AFTER_RENDER_PASS.register(ctx -> AnimatedGpuRenderer.drawTranslucentLayers());
        // Registered last on END_MAIN, so animated translucent geometry draws after the underlays,
        // mirror panes, previews, static particles, chains, rider arms and seat preview registered
        // above.
        LevelRenderEvents.END_MAIN.register(AnimatedGpuRenderer::drawTranslucent);
        // Chain entity client-side hooks
        ChainEntityRegistry.register();
        // Static particle index
        StaticParticleIndex.register();
        // Clear this player's pending chain state on disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Without a local player there is no UUID to clear by, so nothing is cleared.
            if (client.player != null) {
                ChainItem.clearClientPendingForPlayer(client.player.getUUID());
            }
        });

        // Per level tick: particles, underlay animations and PBR state
        ClientTickEvents.END_LEVEL_TICK.register(level -> {
            // Runs after each client level tick in this fixed order: emitters, note and vehicle
            // particles and world particles first, then underlay animations, PBR settings, lights
            // and model boxes.
            ParticleEmitterManager.tickAllEmitters();
            ParticleEmitterManager.tickEntityEmitters();
            NoteParticles.tick();
            VehicleParticles.tick(level);
            WorldParticles.tick();
            UnderlayAnimations.tick(level);
            DecoPbrSettings.tick(level);
            DecoPbrLights.tick(level);
            DecoModelBoxes.tick(level);
        });

        // Unlike the level hook above, this runs on every client tick, including while no level is
        // loaded.
        ClientTickEvents.END_CLIENT_TICK.register(client -> DecoMaterialAtlas.tick());

        // Register render layers
        setupRenderLayers();

        // Register BBModels for all deco blocks
        registerBBModels();
    }

    private static void setupRenderLayers() {
    }

    private static void registerBBModels() {
        // Every deco or bed block that has a model.
        for (Map.Entry<String, Block> entry : ModuleBlocks.DECOBLOCKS.entrySet()) {
            String materialName = entry.getKey();
            Block block = entry.getValue();

            // Only DecocraftBlock and DecoBedBlock entries with a model are passed on, with the
            // map key as the material name; entries of other block classes are skipped.
            if (block instanceof DecocraftBlock decoBlock) {
                if (decoBlock.model != null) {
                    registerBBModelForBlock(materialName, decoBlock.model, decoBlock.meta);
                }
            } else if (block instanceof DecoBedBlock bedBlock) {
                if (bedBlock.model != null) {
                    registerBBModelForBlock(materialName, bedBlock.model, bedBlock.meta);
                }
            }
        }
    }

    private static void registerBBModelForBlock(String materialName, BBModel model, JsonContainer.Entry meta) {
        float scale = meta.scale != 0 ? meta.scale : 1.0f;
    }

    /** Runs an event callback inside a named profiler section. */
    private static void profiled(String section, Runnable body) {
        // The pop sits in finally so a throwing callback still leaves the profiler stack balanced
        // for the sections after it.
        ProfilerFiller profiler = Profiler.get();
        profiler.push(section);
        try {
            body.run();
        } finally {
            profiler.pop();
        }
    }
}
