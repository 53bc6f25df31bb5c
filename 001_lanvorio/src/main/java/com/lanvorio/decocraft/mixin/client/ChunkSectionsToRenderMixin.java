/*
 * Renders the opaque chunk layer group twice when the PBR depth prepass applies.
 * DecoDepthPrepass.mode is set to 1 for the first call and 2 for the second, and while they run
 * every layer's pipeline lookup goes through pipelineFor. A thrown RuntimeException is passed to
 * DecoDepthPrepass.fail, and the group is rendered once more through the original.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.lanvorio.decocraft.client.pbr.DecoDepthPrepass;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The PBR depth prepass: when it applies, the opaque group is rendered twice - first in prepass mode
 * (mode 1), then in the real pass (mode 2) - with the pipelines swapped by DecoDepthPrepass.pipelineFor.
 * On a failure the prepass reports it and the group is rendered once more the vanilla way.
 */
@Mixin(ChunkSectionsToRender.class)
public abstract class ChunkSectionsToRenderMixin {

    @WrapMethod(method = "renderGroup", require = 0)
    private void decocraft$depthPrepass(ChunkSectionLayerGroup group, GpuSampler textureSampler, Operation<Void> original) {
        // The prepass is only started when the mode is 0, so it begins only when no prepass is
        // marked as running.
        if (group == ChunkSectionLayerGroup.OPAQUE
                && DecoDepthPrepass.mode == 0
                && DecoDepthPrepass.applies()) {
            try {
                // The mode is set before each call because pipelineFor reads it during that call
                // to pick the pipelines.
                DecoDepthPrepass.mode = 1;
                original.call(group, textureSampler);
                DecoDepthPrepass.mode = 2;
                original.call(group, textureSampler);
                DecoDepthPrepass.mode = 0;
            } catch (RuntimeException e) {
                DecoDepthPrepass.fail(e);
                original.call(group, textureSampler);
            }
            // Returning here keeps the group from also being drawn by the plain call below.
            return;
        }
        original.call(group, textureSampler);
    }

    /** Lets the prepass replace the pipeline of each layer rendered in the group. */
    @WrapOperation(method = "renderGroup", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionLayer;pipeline()Lcom/mojang/blaze3d/pipeline/RenderPipeline;"))
    private RenderPipeline decocraft$prepassPipeline(ChunkSectionLayer layer, Operation<RenderPipeline> original) {
        // This runs for every layer pipeline lookup in renderGroup, in and out of the prepass.
        // Whatever pipelineFor returns for vanilla's pipeline is what gets used.
        return DecoDepthPrepass.pipelineFor(original.call(layer));
    }
}
