/*
 * Changes the color target list that generateBackendCreateInfo reads from a pipeline. When
 * DecoOutputs claims the subpass layout, the list is padded out to the subpass's color attachment
 * count. Slot 0 keeps the pipeline's own state, and DecoOutputs.extraTargets fills the other slots
 * from that state and the pipeline's recorded writes.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.PipelineBuilder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;
import com.lanvorio.decocraft.client.render.DecoOutputs;

import java.util.Arrays;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Widens the single color target state of a pipeline to every color attachment of the subpass, but only
 * for passes whose layout is ours. The extra targets follow what the pipeline was recorded to write.
 */
@Mixin(PipelineBuilder.class)
public abstract class PipelineBuilderOutputsMixin {

    @WrapOperation(method = "generateBackendCreateInfo",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/pipeline/RenderPipeline;getColorTargetStates()Ljava/util/List;"),
            require = 1)
    private List<ColorTargetState> decocraft$ourTargets(RenderPipeline pipeline,
                                                        Operation<List<ColorTargetState>> original,
                                                        @Local(argsOnly = true) RenderPassLayout.Subpass subpass) {
        var states = original.call(pipeline);
        var wanted = subpass.colorAttachments().size();
        // Only exactly one recorded state together with more than one attachment gets widened. For
        // example, one state and three attachments give a three-entry list; everything else is
        // returned as is.
        if (!DecoOutputs.enabled() || !DecoOutputs.ours(subpass.renderPassLayout())
                || states.size() != 1 || wanted <= 1) {
            return states;
        }
        // Slots after 0 are left to extraTargets; any slot it does not fill stays null.
        var into = new ColorTargetState[wanted];
        into[0] = states.get(0);
        DecoOutputs.extraTargets(into[0], DecoOutputs.writes(pipeline), into);
        // Arrays.asList returns a fixed-size list backed by the array.
        return Arrays.asList(into);
    }
}
