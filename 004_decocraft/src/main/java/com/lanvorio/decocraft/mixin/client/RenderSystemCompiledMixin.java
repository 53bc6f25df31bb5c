/*
 * Injects at the return of both compiled-pipeline getters on RenderSystem. Each time, it passes
 * the compiled result together with the source pipeline argument to DecoBindings.noteCompiled.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.lanvorio.decocraft.client.render.DecoBindings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tells {@link DecoBindings} which source pipeline each compiled pipeline came from. */
@Mixin(RenderSystem.class)
public abstract class RenderSystemCompiledMixin {

    // both compiled-pipeline lookups must be found
    @Inject(method = {"getCompiledPipeline", "getCompiledPipelineNullable"}, at = @At("RETURN"),
            require = 2)
    private static void decocraft$noteSource(RenderPipeline pipeline, CallbackInfoReturnable<CompiledRenderPipeline> cir) {
        // Every lookup reports, including repeated lookups of the same pipeline, so noteCompiled
        // sees a pairing as often as it is requested.
        DecoBindings.noteCompiled(cir.getReturnValue(), pipeline);
    }
}
