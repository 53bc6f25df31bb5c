/*
 * Static accessor interface that lets other code read the terrain pipeline snippet held privately
 * by RenderPipelines.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private {@code TERRAIN_SNIPPET}. */
@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {
    @Accessor("TERRAIN_SNIPPET")
    static RenderPipeline.Snippet decocraft$terrainSnippet() {
        // This body only runs if the accessor was not applied, so that failure shows up as an
        // error.
        throw new AssertionError(); // replaced by the mixin
    }
}
