/*
 * Brackets each OpenGL render pass for DecoGpuTimer. begin is called with the descriptor's label
 * as createRenderPass starts, end is called once submitRenderPass finishes, and present is called
 * at the start of each presentTexture. All three hooks use require = 0, so a hook whose target
 * method is absent is simply not applied.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.lanvorio.decocraft.client.pbr.DecoGpuTimer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Feeds OpenGL render pass starts, ends and frame presents to {@link DecoGpuTimer}. */
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlCommandEncoder")
public abstract class GlCommandEncoderTimerMixin {

    @Inject(method = "createRenderPass(Lcom/mojang/renderpearl/api/commands/RenderPassDescriptor;)Lcom/mojang/renderpearl/backend/api/RenderPassBackend;",
            at = @At("HEAD"), require = 0)
    private void decocraft$timePassStart(RenderPassDescriptor passDescriptor, CallbackInfoReturnable<?> cir) {
        // Running at HEAD, begin is called before the pass is created, with the label taken from
        // the descriptor.
        DecoGpuTimer.begin(passDescriptor.label());
    }

    @Inject(method = "submitRenderPass", at = @At("TAIL"), require = 0)
    private void decocraft$timePassEnd(CallbackInfo ci) {
        // Injected at TAIL, so end is not called when submitRenderPass throws.
        DecoGpuTimer.end();
    }

    // Each presented frame marks the end of a frame for the timer.
    @Inject(method = "presentTexture",
            at = @At("HEAD"), require = 0)
    private void decocraft$timeFrame(long targetWindowId, GpuTextureView view,
                                     int width, int height, CallbackInfo ci) {
        DecoGpuTimer.present();
    }
}
