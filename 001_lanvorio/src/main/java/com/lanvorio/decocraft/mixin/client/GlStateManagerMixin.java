/*
 * Injects at the head of several static GlStateManager methods, so DecoGlState records each change
 * before the GL call in the method body runs. Active texture unit, bound texture, blend on or off,
 * blend factors and framebuffer bindings are mirrored. Changes made to GL without going through
 * these methods are not seen.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.lanvorio.decocraft.client.pbr.DecoGlState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mirrors texture, blend and framebuffer state changes made through
 *  {@link GlStateManager} into {@link DecoGlState}. */
@Mixin(GlStateManager.class)
public abstract class GlStateManagerMixin {
    @Inject(method = "_activeTexture", at = @At("HEAD"), require = 0)
    private static void decocraft$trackActiveTexture(int texture, CallbackInfo ci) {
        DecoGlState.activeTexture(texture);
    }

    @Inject(method = "_bindTexture", at = @At("HEAD"), require = 0)
    private static void decocraft$trackBindTexture(int texture, CallbackInfo ci) {
        DecoGlState.bindTexture(texture);
    }

    @Inject(method = "_enableBlend", at = @At("HEAD"), require = 0)
    private static void decocraft$trackEnableBlend(CallbackInfo ci) {
        DecoGlState.blend(true);
    }

    @Inject(method = "_disableBlend", at = @At("HEAD"), require = 0)
    private static void decocraft$trackDisableBlend(CallbackInfo ci) {
        DecoGlState.blend(false);
    }

    @Inject(method = "_blendFuncSeparate", at = @At("HEAD"), require = 0)
    private static void decocraft$trackBlendFunc(
            int sfactorRGB, int dfactorRGB, int sfactorAlpha, int dfactorAlpha, CallbackInfo ci
    ) {
        // Only the RGB source and destination factors are recorded; the alpha factors are dropped.
        DecoGlState.blendFunc(sfactorRGB, dfactorRGB);
    }

    @Inject(method = "_glBindFramebuffer", at = @At("HEAD"), require = 0)
    private static void decocraft$trackBindFramebuffer(int target, int framebuffer, CallbackInfo ci) {
        DecoGlState.bindFramebuffer(target, framebuffer);
    }
}
