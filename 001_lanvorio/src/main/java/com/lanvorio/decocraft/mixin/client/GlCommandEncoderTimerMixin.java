/*
 * Brackets each OpenGL render pass for DecoGpuTimer. begin is called with the pass's label
 * as createRenderPass starts, end is called once finishRenderPass (the pass's close) finishes, and
 * present is called at the start of each presentTexture. All three hooks use require = 0, so a hook
 * whose target method is absent is simply not applied.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.client.pbr.DecoGpuTimer;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Feeds OpenGL render pass starts, ends and frame presents to {@link DecoGpuTimer}. */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class GlCommandEncoderTimerMixin {

	@Inject(method = "createRenderPass(Ljava/util/function/Supplier;Lcom/mojang/blaze3d/textures/GpuTextureView;Ljava/util/OptionalInt;Lcom/mojang/blaze3d/textures/GpuTextureView;Ljava/util/OptionalDouble;)Lcom/mojang/blaze3d/systems/RenderPass;",
			at = @At("HEAD"), require = 0)
	private void decocraft$timePassStart(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
			GpuTextureView depthTexture, OptionalDouble clearDepth, CallbackInfoReturnable<?> cir) {
		// Running at HEAD, begin is called before the pass is created, with the pass's label.
		DecoGpuTimer.begin(label);
	}

	@Inject(method = "finishRenderPass", at = @At("TAIL"), require = 0)
	private void decocraft$timePassEnd(CallbackInfo ci) {
		// Injected at TAIL, so end is not called when finishRenderPass throws.
		DecoGpuTimer.end();
	}

	// Each presented frame marks the end of a frame for the timer.
	@Inject(method = "presentTexture", at = @At("HEAD"), require = 0)
	private void decocraft$timeFrame(GpuTextureView textureView, CallbackInfo ci) {
		DecoGpuTimer.present();
	}
}
