/*
 * Wires up the client side of the mod at startup. register fills static hook fields on shared
 * classes (particles, sounds, music notes, dance tracks, the guidebook screen) with client
 * implementations, so code that runs on both sides can reach client behavior through them. It then
 * adds listeners on two buses: the mod bus for registration, setup, reload and model baking, and
 * NeoForge.EVENT_BUS for level, chunk, network, command and tick events. forgetLevel is the shared
 * reset, run both when a client level loads and when the player logs out.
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
import com.lanvorio.decocraft.client.render.DecoMainPass;
import com.lanvorio.decocraft.client.render.UnderlayAnimations;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.PlayerLayers;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;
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
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client-side startup: hand the shared logic its client implementations
 * and register the client listeners.
 */
public final class NeoForgeClientSetup {
    private NeoForgeClientSetup() {}

    public static void register(IEventBus modBus, ModContainer container) {
        // These hook assignments happen while register runs, before any of the listeners added
        // below can fire.
        AnimatedTileEntity.particleCues = WorldParticles::play;
        DecocraftBlock.ambientSounds = AmbientSounds::want;
        // the underlay, blueprint and nap input
        UnderlayClicks.register();
        BlueprintClicks.register();
        NapControls.register();
        // related-item tooltips
        RelatedTooltip.install();
        // Tooltip data of type DecoTooltip.Card becomes a RelatedTooltip component when the game
        // builds a tooltip. RelatedTooltip.install has already run before this factory is
        // registered.
        modBus.addListener(RegisterClientTooltipComponentFactoriesEvent.class,
                e -> e.register(DecoTooltip.Card.class, RelatedTooltip::new));
        // player render layers
        modBus.addListener(EntityRenderersEvent.AddLayers.class, PlayerLayers::addLayers);
        // loading a client level flushes the per-level caches
        NeoForge.EVENT_BUS.addListener(LevelEvent.Load.class,
                e -> { if (e.getLevel() instanceof ClientLevel) forgetLevel(); });
        // the config screen
        container.registerExtensionPoint(IConfigScreenFactory.class, (IConfigScreenFactory) ConfigurationScreen::new);

        // client setup: screens and models
        modBus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(ClientHandler::setup));
        // entity and block entity renderers register from our mod bus
        ClientEvents.registerRenderers(modBus);
        // No event class is passed here, so the bus takes the event type from the parameter of
        // firstPersonLimbs.
        NeoForge.EVENT_BUS.addListener(DecoMainPass::firstPersonLimbs);
        // renderer caches clear on resource reload
        modBus.addListener((AddClientReloadListenersEvent e) -> ClientEvents.onRegisterClientReloadListeners(e));
        // menu screens
        ClientHandler.registerMenuScreens(modBus);
        // notes from the music players go to the synth
        MusicPlayer.sink = NoteSound::play;
        // dance tracks start and stop at a position
        DancePlayer.onSpeaker = NoteParticles::noteAt;
        // The anonymous sink forwards start and stop straight to DanceTrack, passing the same
        // block position, track name and volume.
        DancePlayer.sink =
                new DancePlayer.TrackSink() {
                    @Override public void start(BlockPos at, String track, float volume) {
                        DanceTrack.start(at, track, volume);
                    }
                    @Override public void stop(BlockPos at) {
                        DanceTrack.stop(at);
                    }
                };
        // state transitions play their sounds
        AnimatedTileEntity.stateSounds = StateSounds::want;
        MusicPlayer.onNote = NoteParticles::note;
        DecoVehicleEntity.onRepaint = WorldParticles::onVehicleRepainted;
        // the custom model-type reader
        BBModelLoadingPlugin.registerLoader(modBus);
        // invalidate cached materials
        modBus.addListener((AddClientReloadListenersEvent e) -> e.addListener(
                Identifier.fromNamespaceAndPath(container.getModId(), "clear_materials"),
                (ResourceManagerReloadListener) rm -> {
                    BlockbenchBakery.clearMaterials();
                    DecoModelBoxes.clearModels();
                }));
        // recreate custom models when baking
        modBus.addListener((ModelEvent.ModifyBakingResult e) -> BBModelLoadingPlugin.onModelBake(e));
        // chain entity renderers
        ChainEntityRegistry.register();
        // logging out drops pending chain connections and the level's caches
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> {
            // client.player can be null during logout, so pending chain connections are cleared
            // only when a player UUID is available. The level caches and the static-particle index
            // are cleared either way.
            Minecraft client = Minecraft.getInstance();
            if (client.player != null)
                ChainItem.clearClientPendingForPlayer(client.player.getUUID());
            forgetLevel();
        });
        // the static-particle index tracks chunks as they load and unload
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, StaticParticleIndex::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, StaticParticleIndex::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, MirrorReflectionCommand::register);
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, DecoPbrCommand::register);
        // the guidebook editor only with its flag
        if (PageDocument.editorEnabled())
            NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, GuidebookEditorCommand::register);
        // vehicle rider command
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, VehicleRiderCommand::register);
        // the guidebook item opens its screen on the client
        GuideBookItem.clientScreenOpener = GuidebookScreen::open;
        // load the config
        Config.load();
        // unloading a client level releases the mirror textures
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, e -> {
            // forgetLevel also releases mirror textures, so they are dropped both when a client
            // level unloads and when a new one loads.
            if (e.getLevel() instanceof ClientLevel)
                MirrorTextureManager.releaseAll();
        });
        // step particles and underlay animations, only in a running, unpaused world
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
            ClientLevel level = Minecraft.getInstance().level;
            // With no level, or while the game is paused, the whole tick is skipped. Emitters,
            // note particles, vehicle particles, world particles and underlay animations stay
            // frozen until play resumes.
            if (level == null || Minecraft.getInstance().isPaused()) return;
            ParticleEmitterManager.tickAllEmitters();
            ParticleEmitterManager.tickEntityEmitters();
            NoteParticles.tick();
            VehicleParticles.tick(level);
            WorldParticles.tick();
            UnderlayAnimations.tick(level);
        });
        // This second listener has no pause check. PBR settings, lights and model boxes tick
        // whenever a level exists, even while the game is paused.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                DecoPbrSettings.tick(level);
                DecoPbrLights.tick(level);
                DecoModelBoxes.tick(level);
            }
            // the material atlas ticks even without a level
            DecoMaterialAtlas.tick();
        });
    }

    /** Drops everything tied to the current client level. */
    private static void forgetLevel() {
        // Called from both the client LevelEvent.Load listener and the logout listener, so each
        // step runs on both paths. Nothing held for the previous level carries into the next one,
        // including the play table state cleared at the end.
        UnderlayAnimations.clear();
        MirrorTextureManager.releaseAll();
        DecoModelBoxes.clearCache();
        AnimatedGpuRenderer.reset();
        ParticleEmitterManager.clearAll();
        TrackedBlockSounds.clear();
        MusicPlayer.CARRIED.clear();
        UnderlayManager.resetClient();
        // the play table's state
        TablePlay.clear();
        StaticParticleIndex.clear();
    }

    /** Runs the body inside a named profiler section. */
    private static void profiled(String section, Runnable body) {
        ProfilerFiller profiler = Profiler.get();
        profiler.push(section);
        try { body.run(); } finally { profiler.pop(); }
    }
}
