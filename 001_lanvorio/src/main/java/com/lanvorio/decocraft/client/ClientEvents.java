/*
 * Client registration hooks: onRegisterRenderers binds each mod entity type and block entity type
 * to its renderer, and onRegisterClientReloadListeners adds a reload listener that empties
 * renderer, particle and shader caches. Both must be handed their events by other code, since
 * nothing in this class subscribes them. Block entity types may be null and are then skipped,
 * while the entity types are always registered.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.client.particles.ParticleEmitterManager;
import com.lanvorio.decocraft.client.particles.SnowstormParticleLoader;
import com.lanvorio.decocraft.client.pbr.DecoShaderPatcher;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.animated.CompositeRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoVehicleRenderer;
import com.lanvorio.decocraft.client.render.animated.RecordPlayerRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainConnectionRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.ModuleTileEntities;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public class ClientEvents {
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Seat and sleep entities get NoopRenderer, so they draw nothing. The raw EntityType and
        // BlockEntityType casts let the registry objects be passed without matching the methods'
        // type parameters.
        event.registerEntityRenderer((EntityType) ModuleEntities.SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer((EntityType) ModuleEntities.SLEEP.get(), NoopRenderer::new);
        event.registerEntityRenderer((EntityType) ModuleEntities.CHAIN_CONNECTION.get(), ChainConnectionRenderer::new);
        event.registerEntityRenderer((EntityType) ModuleEntities.VEHICLE.get(), DecoVehicleRenderer::new);

        // Each block entity type is tested for null first, so a type that was never set is skipped
        // instead of throwing a NullPointerException on get.
        if (ModuleTileEntities.ANIMATED_TE != null) {
            event.registerBlockEntityRenderer((BlockEntityType) ModuleTileEntities.ANIMATED_TE.get(), CompositeRenderer::new);
        }

        if (ModuleTileEntities.JUKEBOX_TE != null) {
            event.registerBlockEntityRenderer((BlockEntityType) ModuleTileEntities.JUKEBOX_TE.get(), RecordPlayerRenderer::new);
        }

        if (ModuleTileEntities.MIRROR != null) {
            event.registerBlockEntityRenderer((BlockEntityType) ModuleTileEntities.MIRROR.get(), MirrorRenderer::new);
        }
        // These block entities also use the mirror renderer.
        if (ModuleTileEntities.DECOCRAFT != null) {
            event.registerBlockEntityRenderer((BlockEntityType) ModuleTileEntities.DECOCRAFT.get(), MirrorRenderer::new);
        }
        if (ModuleTileEntities.DECO_STORAGE != null) {
            event.registerBlockEntityRenderer((BlockEntityType) ModuleTileEntities.DECO_STORAGE.get(), MirrorRenderer::new);
        }
        if (ModuleTileEntities.DECOBENCH != null) {
            event.registerBlockEntityRenderer((BlockEntityType) ModuleTileEntities.DECOBENCH.get(), MirrorRenderer::new);
        }
        if (ModuleTileEntities.DECOMPOSER != null) {
            event.registerBlockEntityRenderer((BlockEntityType) ModuleTileEntities.DECOMPOSER.get(), MirrorRenderer::new);
        }
        if (ModuleTileEntities.GROWABLE != null) {
            event.registerBlockEntityRenderer((BlockEntityType) ModuleTileEntities.GROWABLE.get(), MirrorRenderer::new);
        }
    }

    /**
     * Listener that fires on every resource reload and clears all asset-derived caches, so renderers
     * don't keep serving data from the previous resources.
     */
    public static void onRegisterClientReloadListeners(AddClientReloadListenersEvent event) {
        event.addListener(
                Identifier.fromNamespaceAndPath("decocraft", "renderer_cache_clearer"),
                new SimplePreparableReloadListener<Void>() {
                    @Override
                    protected Void prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
                        // Nothing is loaded in the preparation step; it returns null and all the
                        // work happens in apply.
                        return null;
                    }

                    @Override
                    protected void apply(Void object, ResourceManager resourceManager, ProfilerFiller profiler) {
                        // Everything is cleared together, after the new resources are in place, so
                        // no renderer mixes data from the old and new assets.
                        AnimatedRenderer.clearSpriteCache();
                        CompositeRenderer.clearCaches();
                        ChainConnectionRenderer.clearCache();
                        SnowstormParticleLoader.clearCache();
                        ParticleEmitterManager.clearAll();
                        // Drop cached shader includes so they are read again from the new resources.
                        DecoShaderPatcher.invalidateIncludes();
                    }
                });
    }
}
