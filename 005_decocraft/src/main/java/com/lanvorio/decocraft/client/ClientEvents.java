/*
 * Sets up the client side at startup. It loads the configuration, binds renderer factories to the
 * mod's entity and block entity types in the client registries, registers client commands, and
 * hooks world-render and tick callbacks before walking the block map for model metadata. Every
 * hook is added once here and then called by Fabric each frame or tick, so this must run a single
 * time; calling it again would attach every event listener a second time. On AFTER_RENDER_PASS,
 * listeners run in registration order: the immediate buffers are flushed first, then pending
 * animated meshes are drawn, then translucent output.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.particles.ParticleEmitterManager;
import com.lanvorio.decocraft.client.particles.StaticParticleIndex;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.core.registries.BuiltInClientRegistries;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

@Environment(EnvType.CLIENT)
public class ClientEvents {

    /**
     * Keys the provider by the entity type's id in BuiltInRegistries.ENTITY_TYPE, so the type must
     * already be registered there. The bound lets a provider written for a supertype E serve any
     * subtype's EntityType.
     */
    private static <E extends Entity> void entityRenderer(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        Registry.register(BuiltInClientRegistries.ENTITY_RENDERER, BuiltInRegistries.ENTITY_TYPE.getKey(type), provider);
    }

    /**
     * The provider is wrapped in a raw lambda so that a renderer typed for supertype T can be
     * stored under a subtype's key, which the registry's generic signature would otherwise reject;
     * that raw, unchecked conversion is why both warnings are suppressed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends BlockEntity, S extends BlockEntityRenderState> void blockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        Registry.register(BuiltInClientRegistries.BLOCK_ENTITY_RENDERER, BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type),
            (BlockEntityRendererProvider) context -> provider.create(context));
    }

    public static void register() {
        // Runs before any registration below, so the configuration is loaded before any renderer,
        // command or hook is in place.
        Config.load();

        // Entity renderers
        entityRenderer(ModuleEntities.SEAT, NoopRenderer::new);
        // Seat and sleep entities use NoopRenderer, which draws nothing, so they stay invisible
        // while their types still have a renderer bound.
        entityRenderer(ModuleEntities.SLEEP, NoopRenderer::new);

        // Chain connection entity renderer
        entityRenderer(
            com.lanvorio.decocraft.common.ModuleEntities.CHAIN_CONNECTION,
            com.lanvorio.decocraft.client.render.chain.ChainConnectionRenderer::new
        );

        // Decovehicle entity renderer
        entityRenderer(
            com.lanvorio.decocraft.common.ModuleEntities.VEHICLE,
            com.lanvorio.decocraft.client.render.animated.DecoVehicleRenderer::new
        );

        // Block entity renderers
        if (com.lanvorio.decocraft.common.ModuleTileEntities.ANIMATED_TE != null) {
            // Each block entity renderer is bound only when its type field is non-null, so an
            // unset type is skipped instead of being passed to getKey.
            blockEntityRenderer(
                com.lanvorio.decocraft.common.ModuleTileEntities.ANIMATED_TE,
                com.lanvorio.decocraft.client.render.animated.CompositeRenderer::new
            );
        }

        if (com.lanvorio.decocraft.common.ModuleTileEntities.JUKEBOX_TE != null) {
            blockEntityRenderer(
                com.lanvorio.decocraft.common.ModuleTileEntities.JUKEBOX_TE,
                com.lanvorio.decocraft.client.render.animated.RecordPlayerRenderer::new
            );
        }

        // MIRROR gets its own MirrorRenderer binding; the array below gives the same renderer to
        // further types.
        if (com.lanvorio.decocraft.common.ModuleTileEntities.MIRROR != null) {
            blockEntityRenderer(
                com.lanvorio.decocraft.common.ModuleTileEntities.MIRROR,
                com.lanvorio.decocraft.client.render.mirror.MirrorRenderer::new
            );
        }

        // Block entity types that share the mirror renderer.
        var mirrorReflectingTeTypes = new net.minecraft.world.level.block.entity.BlockEntityType<?>[] {
            com.lanvorio.decocraft.common.ModuleTileEntities.DECOCRAFT,
            com.lanvorio.decocraft.common.ModuleTileEntities.DECO_STORAGE,
            com.lanvorio.decocraft.common.ModuleTileEntities.DECOBENCH,
            com.lanvorio.decocraft.common.ModuleTileEntities.DECOMPOSER,
            com.lanvorio.decocraft.common.ModuleTileEntities.GROWABLE,
        };
        // A null entry in the array is skipped the same way as the single checks above, so only
        // the non-null types among the five get a MirrorRenderer.
        for (var teType : mirrorReflectingTeTypes) {
            if (teType != null) {
                blockEntityRenderer(teType,
                    com.lanvorio.decocraft.client.render.mirror.MirrorRenderer::new);
            }
        }

        com.lanvorio.decocraft.client.render.mirror.MirrorRenderHooks.register();

        // Client commands.
        com.lanvorio.decocraft.client.command.MirrorReflectionCommand.register();

        com.lanvorio.decocraft.client.command.DecoPbrCommand.register();

        // The guidebook editor command is only registered when the editor is enabled.
        if (com.lanvorio.decocraft.client.gui.PageDocument.editorEnabled()) {
            com.lanvorio.decocraft.client.command.GuidebookEditorCommand.register();
        }

        com.lanvorio.decocraft.client.command.VehicleRiderCommand.register();

        // Lets the Guide Book item open its screen on the client.
        com.lanvorio.decocraft.common.items.GuideBookItem.clientScreenOpener =
            com.lanvorio.decocraft.client.screens.GuidebookScreen::open;

        // World render hooks, each wrapped in its own profiler section.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.END_MAIN.register(ctx ->
            profiled("decocraft_underlays", () ->
                com.lanvorio.decocraft.client.render.UnderlayWorldRenderer.renderUnderlays(ctx)));

        // Several listeners share END_MAIN, and Fabric calls them in registration order. Underlays
        // therefore draw before mirror panes, then the placement preview, chain preview, static
        // particles, chains and seat preview.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.END_MAIN.register(ctx ->
            profiled("decocraft_mirror_panes",
                com.lanvorio.decocraft.client.render.mirror.MirrorRenderer::drawQueuedPanes));

        // Placement preview.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.END_MAIN.register(ctx ->
            profiled("decocraft_placement_preview", () ->
                com.lanvorio.decocraft.client.render.DecoPlacementRenderer.renderPlacementPreview(ctx)));

        // Chain preview.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.END_MAIN.register(ctx ->
            profiled("decocraft_chain_preview", () ->
                com.lanvorio.decocraft.client.render.chain.ChainPreviewRenderer
                    .renderChainPreview(ctx)));

        // Static particle emitters.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.END_MAIN.register(ctx ->
            profiled("decocraft_static_particles", () ->
                com.lanvorio.decocraft.client.render.StaticParticleRenderer
                    .renderStaticParticles(ctx)));

        // Chains.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.END_MAIN.register(ctx ->
            profiled("decocraft_chains", () ->
                com.lanvorio.decocraft.client.render.chain.ChainGpuRenderer
                    .renderAllChains(ctx)));

        // First-person rider arms.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
            .AFTER_SOLID_FEATURES.register(ctx ->
                profiled("decocraft_rider_arms", () ->
                    com.lanvorio.decocraft.client.render.vehicle.FirstPersonArmsRenderer
                        .render(ctx)));

        // Seat preview.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.END_MAIN.register(ctx ->
            profiled("decocraft_seat_preview", () ->
                com.lanvorio.decocraft.client.render.vehicle.SeatPreviewRenderer
                    .render(ctx)));

        // Underlay mirror frames are submitted before the render pass starts, while the underlays
        // themselves are drawn later at END_MAIN.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
            .BEFORE_RENDER_PASS.register(ctx -> profiled("decocraft_underlay_frames", () ->
                com.lanvorio.decocraft.client.render.UnderlayWorldRenderer
                    .submitMirrorFrames(ctx)));

        // Flush the immediate buffers at the end of every render pass.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
            .AFTER_RENDER_PASS.register(ctx ->
                com.lanvorio.decocraft.client.render.DecoBuffers.immediate().endBatch());

        // Draw queued animated meshes.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
            .AFTER_RENDER_PASS.register(ctx ->
                com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer
                    .drawPendingMeshes());

        // Draw queued translucent output.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
            .AFTER_RENDER_PASS.register(
                com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer::drawTranslucent);

        ChainEntityRegistry.register();

        StaticParticleIndex.register();

        // Clear the player's client-pending chain placements on disconnect.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The null check covers a disconnect when no player exists. Pending chain placements
            // are cleared by the player's UUID, so only this player's entries are dropped.
            if (client.player != null) {
                ChainItem.clearClientPendingForPlayer(client.player.getUUID());
            }
        });

        // Runs after each client level tick: emitters tick first, then notes, vehicles, world
        // particles, underlay animations and the PBR updates. The level is passed to the steps
        // that take it. Nothing here runs without a loaded level, unlike the END_CLIENT_TICK hook
        // below.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_LEVEL_TICK.register(level -> {
            ParticleEmitterManager.tickAllEmitters();
            ParticleEmitterManager.tickEntityEmitters();
            com.lanvorio.decocraft.client.music.NoteParticles.tick();
            com.lanvorio.decocraft.client.particles.VehicleParticles.tick(level);
            com.lanvorio.decocraft.client.particles.WorldParticles.tick();
            com.lanvorio.decocraft.client.render.UnderlayAnimations.tick(level);
            com.lanvorio.decocraft.client.pbr.DecoPbrSettings.tick(level);
            com.lanvorio.decocraft.client.pbr.DecoPbrLights.tick(level);
            com.lanvorio.decocraft.client.pbr.DecoModelBoxes.tick(level);
        });

        // Runs every client tick, also while no level is loaded.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(mc ->
                com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas.tick());

        setupRenderLayers();

        // Register block models
        registerBBModels();
    }

    private static void setupRenderLayers() {
    }

    /**
     * Passes the model of every Decocraft block to {@link #registerBBModelForBlock}.
     */
    private static void registerBBModels() {
        // Map keys serve as material names. Blocks that are neither DecocraftBlock nor
        // DecoBedBlock, and blocks whose model is null, are skipped. The instanceof checks run in
        // order, so a block matching DecocraftBlock always takes the first branch.
        for (Map.Entry<String, Block> entry : ModuleBlocks.DECOBLOCKS.entrySet()) {
            String materialName = entry.getKey();
            Block block = entry.getValue();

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

    /**
     * Only reads the block's model scale; no model is registered here.
     */
    private static void registerBBModelForBlock(String materialName, BBModel model, JsonContainer.Entry meta) {
        // A metadata scale of 0 is replaced by 1.0, so 0 becomes 1.0 while 0.5 stays 0.5. A null
        // meta would throw here, and this version has no catch.
        float scale = meta.scale != 0 ? meta.scale : 1.0f;
    }

    /**
     * Runs {@code body} inside a profiler section named {@code section}.
     */
    private static void profiled(String section, Runnable body) {
        // Pop sits in finally so push and pop stay paired even if body throws; otherwise a failing
        // hook would leave its section open and nest every later section inside it.
        var profiler = net.minecraft.util.profiling.Profiler.get();
        profiler.push(section);
        try { body.run(); }
        finally { profiler.pop(); }
    }
}
