/*
 * Exposes the private static terrain, multidraw terrain and entity snippets of RenderPipelines as
 * static getters. Mixin supplies each body when the accessor is applied, so the AssertionError is
 * reached only if that application did not happen.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to the private pipeline snippets in RenderPipelines. */
@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {

    @Accessor("TERRAIN_SNIPPET")
    static RenderPipeline.Snippet decocraft$terrainSnippet() {
        throw new AssertionError();
    }

    @Accessor("MULTIDRAW_TERRAIN_SNIPPET")
    static RenderPipeline.Snippet decocraft$multidrawTerrainSnippet() {
        throw new AssertionError();
    }

    @Accessor("ENTITY_SNIPPET")
    static RenderPipeline.Snippet decocraft$entitySnippet() {
        throw new AssertionError();
    }
}
