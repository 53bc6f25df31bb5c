/*
 * Connects the client-only parts of the mod to the game at startup. register stores client
 * handlers in static callback fields on common classes, so shared code can call into particles,
 * sounds and screens. It also subscribes mod-bus listeners for registration, pipeline and reload
 * events, and game-bus listeners for render stages, ticks, chunks, commands and level lifecycle.
 * Per-level caches are emptied through forgetLevel whenever a client level loads or the player
 * logs out. Render-stage work is wrapped in profiled so each renderer shows up under its own
 * profiler section.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.command.DecoPbrCommand;
import com.lanvorio.decocraft.client.command.GuidebookEditorCommand;
import com.lanvorio.decocraft.client.command.MirrorReflectionCommand;
import com.lanvorio.decocraft.client.command.VehicleRiderCommand;
import com.lanvorio.decocraft.client.gui.PageDocument;
import com.lanvorio.decocraft.client.music.AmbientSounds;
import com.lanvorio.decocraft.client.music.DanceTrack;
import com.lanvorio.decocraft.client.music.NoteParticles;
import com.lanvorio.decocraft.client.music.NoteSound;
import com.lanvorio.decocraft.client.music.StateSounds;
import com.lanvorio.decocraft.client.music.TrackedBlockSounds;
import com.lanvorio.decocraft.client.particles.ParticleEmitterManager;
import com.lanvorio.decocraft.client.particles.StaticParticleIndex;
import com.lanvorio.decocraft.client.particles.VehicleParticles;
import com.lanvorio.decocraft.client.particles.WorldParticles;
import com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoPbrLights;
import com.lanvorio.decocraft.client.pbr.DecoPbrSettings;
import com.lanvorio.decocraft.client.render.DecoPlacementRenderer;
import com.lanvorio.decocraft.client.render.StaticParticleRenderer;
import com.lanvorio.decocraft.client.render.UnderlayAnimations;
import com.lanvorio.decocraft.client.render.UnderlayWorldRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.client.render.animated.PlayerLayers;
import com.lanvorio.decocraft.client.render.chain.ChainGpuRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainPreviewRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorPanePipeline;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderHooks;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;
import com.lanvorio.decocraft.client.render.vehicle.FirstPersonArmsRenderer;
import com.lanvorio.decocraft.client.render.vehicle.SeatPreviewRenderer;
import com.lanvorio.decocraft.client.screens.GuidebookScreen;
import com.lanvorio.decocraft.client.screens.RelatedTooltip;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.TablePlay;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.common.items.DecoTooltip;
import com.lanvorio.decocraft.common.items.GuideBookItem;
import com.lanvorio.decocraft.common.music.DancePlayer;
import com.lanvorio.decocraft.common.music.MusicPlayer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoadingPlugin;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchBakery;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Wires the client-side listeners and static dispatch hooks onto NeoForge's mod bus and game bus.
 */
@SuppressWarnings("deprecation")
public final class NeoForgeClientSetup {

    /**
     * Not instantiable; the class only holds static wiring.
     */
    private NeoForgeClientSetup() {}

    /**
     * Expected to run once during mod construction, with the mod's event bus and container. Each
     * static hook assigned here replaces whatever value the field held before, and nothing in this
     * class removes the listeners it adds.
     */
    public static void register(IEventBus modBus, ModContainer container) {
        // ===== Block-entity hooks (plain statics, set once at startup) =====
        // Animated block entities forward particle cues to the world particle system.
        AnimatedTileEntity.particleCues = WorldParticles::play;
        // Ambient prop sounds.
        DecocraftBlock.ambientSounds = AmbientSounds::want;
        // Client input handlers for underlays, blueprints and naps.
        UnderlayClicks.register();
        BlueprintClicks.register();
        NapControls.register();

        // Installs the related-items tooltip hook.
        RelatedTooltip.install();

        // ===== Mod-bus lifecycle / registry events =====
        // Tooltip component factory for decoration cards.
        modBus.addListener(
                RegisterClientTooltipComponentFactoriesEvent.class,
                event -> event.register(DecoTooltip.Card.class, RelatedTooltip::new));

        // Extra player render layers.
        modBus.addListener(EntityRenderersEvent.AddLayers.class, PlayerLayers::addLayers);
        // Drop per-level client state when a new client level loads.
        NeoForge.EVENT_BUS.addListener(LevelEvent.Load.class, event -> {
            // On an integrated server, LevelEvent.Load also fires for server levels, so the
            // instanceof check limits the reset to the client's own level.
            if (event.getLevel() instanceof ClientLevel) forgetLevel();
        });

        // Mod-list config screen.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        modBus.addListener(ClientEvents::onRegisterRenderers);
        modBus.addListener(ClientEvents::onRegisterClientReloadListeners);
        modBus.addListener(ClientHandler::onRegisterMenuScreens);

        // ===== MusicPlayer note dispatch (plain static) =====
        MusicPlayer.sink = NoteSound::play;
        DancePlayer.onSpeaker = NoteParticles::noteAt;
        // TrackSink has two methods, so it needs an anonymous class rather than a method
        // reference. stop receives only the speaker position, so that position alone identifies
        // which DanceTrack to end.
        DancePlayer.sink = new DancePlayer.TrackSink() {
            @Override
            public void start(BlockPos speaker, String track, float volume) {
                DanceTrack.start(speaker, track, volume);
            }

            @Override
            public void stop(BlockPos speaker) {
                DanceTrack.stop(speaker);
            }
        };
        AnimatedTileEntity.stateSounds = StateSounds::want;

        // ===== One-shot notes =====
        MusicPlayer.onNote = NoteParticles::note;

        // ===== Vehicle repaint particles =====
        DecoVehicleEntity.onRepaint = WorldParticles::onVehicleRepainted;

        // ===== Render pipelines =====
        modBus.addListener(
                RegisterRenderPipelinesEvent.class,
                event -> {
                    // Every pipeline constant the renderers draw with is listed here, so a newly
                    // added pipeline constant needs its own line in this block.
                    event.registerPipeline(MirrorPanePipeline.PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.CUTOUT_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.CUTOUT_DEPTH_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.CUTOUT_SHADE_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.TRANSLUCENT_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.DITHER_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.CUTOUT_SKINNED_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.DITHER_SKINNED_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.PARTICLE_GPU_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.PARTICLE_GPU_GLOW_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.OIT_ACCUM_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.OIT_SOLID_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.OIT_REVEAL_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.GLOW_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.ITEM_SOFT_CUTOUT_PIPELINE);
                    event.registerPipeline(DecoBlockRenderTypes.ITEM_SOFT_TRANSLUCENT_PIPELINE);
                });
        modBus.addListener(BBModelLoadingPlugin::registerLoader);
        // Drop cached materials, model boxes and underlay models on each resource reload.
        modBus.addListener(
                AddClientReloadListenersEvent.class,
                event -> event.addListener(Identifier.fromNamespaceAndPath("decocraft", "model_cache_clearer"),
                        (ResourceManagerReloadListener) resources -> {
                            BlockbenchBakery.clearMaterials();
                            DecoModelBoxes.clearModels();
                            UnderlayWorldRenderer.clearCache();
                        }));
        modBus.addListener(BBModelLoadingPlugin::onModelBake);

        // ===== World render stages =====
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterTranslucentBlocks.class,
                event -> profiled("decocraft_placement_preview", () -> DecoPlacementRenderer.renderPlacementPreview(event)));
        // All AfterTranslucentBlocks listeners share the default priority and run in the order
        // they are added: placement preview, chain preview, underlays, mirror panes, static particles,
        // chains, rider arms, then seat preview. Reordering these calls changes the draw order.
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterTranslucentBlocks.class,
                event -> profiled("decocraft_chain_preview", () -> ChainPreviewRenderer.renderChainPreview(event)));
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterTranslucentBlocks.class,
                event -> profiled("decocraft_underlays", () -> UnderlayWorldRenderer.renderUnderlays(event)));
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterTranslucentBlocks.class,
                event -> profiled("decocraft_mirror_panes", MirrorRenderer::drawQueuedPanes));
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterTranslucentBlocks.class,
                event -> profiled("decocraft_static_particles", () -> StaticParticleRenderer.renderStaticParticles(event)));
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterTranslucentBlocks.class,
                event -> profiled("decocraft_chains", () -> ChainGpuRenderer.renderAllChains(event)));
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterTranslucentBlocks.class,
                event -> profiled("decocraft_rider_arms", () -> FirstPersonArmsRenderer.render(event)));
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterTranslucentBlocks.class,
                event -> profiled("decocraft_seat_preview", () -> SeatPreviewRenderer.render(event)));

        // Underlay mirror frames are submitted after opaque features, so they come before any of
        // the translucent passes.
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterOpaqueFeatures.class,
                event -> profiled("decocraft_underlay_frames", () -> UnderlayWorldRenderer.submitMirrorFrames(event)));
        // Animated models are drawn in three separate passes: solid after opaque features,
        // translucent layers after translucent features, and the remaining translucent geometry
        // after translucent particles.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterOpaqueFeatures.class, AnimatedGpuRenderer::drawSolid);
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterTranslucentFeatures.class, event -> AnimatedGpuRenderer.drawTranslucentLayers());
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterTranslucentParticles.class, AnimatedGpuRenderer::drawTranslucent);

        // Client-side chain entity hooks.
        ChainEntityRegistry.register();

        // On logout, the local player may already be gone. In that case only the pending-chain
        // cleanup is skipped, and the level caches and the static particle index are still
        // cleared.
        NeoForge.EVENT_BUS.addListener(
                ClientPlayerNetworkEvent.LoggingOut.class,
                event -> {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.player != null) {
                        ChainItem.clearClientPendingForPlayer(mc.player.getUUID());
                    }
                    forgetLevel();
                    // The static particle index belongs to one level.
                    StaticParticleIndex.clear();
                });
        // Chunk load and unload keep the static particle index in step with the chunks held in
        // memory. The logout listener above empties the index as a whole.
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, StaticParticleIndex::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, StaticParticleIndex::onChunkUnload);
        // ===== Mirror rendering =====
        NeoForge.EVENT_BUS.addListener(
                RenderLevelStageEvent.AfterSky.class, event -> profiled("decocraft_mirrors", MirrorRenderHooks::renderMirrors));
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, MirrorReflectionCommand::register);
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, DecoPbrCommand::register);
        // The guidebook editor command is only registered when the editor is enabled.
        if (PageDocument.editorEnabled())
            NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, GuidebookEditorCommand::register);
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, VehicleRiderCommand::register);
        // Guidebook item code opens the screen through this static hook instead of naming the
        // client screen class directly.
        GuideBookItem.clientScreenOpener = GuidebookScreen::open;
        // Config is loaded during registration, so it is in place before any listener added above
        // can fire.
        Config.load();
        // Release mirror textures when the client level unloads.
        NeoForge.EVENT_BUS.addListener(
                LevelEvent.Unload.class,
                event -> {
                    // releaseAll also runs from forgetLevel on client level load and on logout, so
                    // it may be called several times with nothing held.
                    if (event.getLevel() instanceof ClientLevel) MirrorTextureManager.releaseAll();
                });

        // ===== Client tick: particles and animations, skipped while paused =====
        NeoForge.EVENT_BUS.addListener(
                ClientTickEvent.Post.class,
                event -> {
                    ClientLevel particleLevel = Minecraft.getInstance().level;
                    // Returns early when no level is loaded or the game is paused, so emitters,
                    // notes, vehicle particles and underlay animations freeze while the pause menu
                    // is open.
                    if (particleLevel == null || Minecraft.getInstance().isPaused()) return;
                    ParticleEmitterManager.tickAllEmitters();
                    ParticleEmitterManager.tickEntityEmitters();
                    NoteParticles.tick();
                    VehicleParticles.tick(particleLevel);
                    WorldParticles.tick();
                    UnderlayAnimations.tick(particleLevel);
                });

        // ===== Client tick: PBR settings, lights, model boxes and material atlas =====
        NeoForge.EVENT_BUS.addListener(
                ClientTickEvent.Post.class,
                event -> {
                    // Unlike the particle tick, this listener ignores pause, so PBR settings,
                    // lights and model boxes keep updating while the game is paused.
                    ClientLevel pbrLevel = Minecraft.getInstance().level;
                    if (pbrLevel != null) {
                        DecoPbrSettings.tick(pbrLevel);
                        DecoPbrLights.tick(pbrLevel);
                        DecoModelBoxes.tick(pbrLevel);
                    }
                    // The atlas advances even without a level.
                    DecoMaterialAtlas.tick();
                });
    }

    /**
     * Runs on every client level load, including a dimension change, and on logout. Anything
     * listed here must be rebuilt from the new level, including the shared static
     * MusicPlayer.CARRIED collection.
     */
    private static void forgetLevel() {
        // Clear client caches that belong to a single level.
        UnderlayAnimations.clear();
        MirrorTextureManager.releaseAll();
        DecoModelBoxes.clearCache();
        AnimatedGpuRenderer.reset();
        ParticleEmitterManager.clearAll();
        TrackedBlockSounds.clear();
        MusicPlayer.CARRIED.clear();
        UnderlayManager.resetClient();
        TablePlay.clear();
        StaticParticleIndex.clear();
    }

    /**
     * Pushes a named section on the current profiler and pops it in finally, so an exception from
     * body still leaves the profiler stack balanced before it propagates.
     */
    private static void profiled(String section, Runnable body) {
        ProfilerFiller profiler = Profiler.get();
        profiler.push(section);
        try {
            body.run();
        } finally {
            profiler.pop();
        }
    }
}
