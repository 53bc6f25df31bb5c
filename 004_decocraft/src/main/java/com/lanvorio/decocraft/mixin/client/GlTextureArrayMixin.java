/*
 * Runs at the start of a GL texture's immediate destruction and hands its GL id to
 * DecoArrayTextures.removeGlId, so the array bookkeeping is cleared at the moment the GL object
 * goes away.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.lanvorio.decocraft.client.render.DecoArrayTextures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forget a GL texture's array entry when the texture is destroyed. */
@Mixin(GlTexture.class)
public abstract class GlTextureArrayMixin {

    @Shadow
    public abstract int glId();

    @Inject(method = "destroyImmediately", at = @At("HEAD"))
    private void decocraft$forgetArray(CallbackInfo ci) {
        // The hook runs at HEAD, before the original destruction code, so glId() still returns the
        // texture's current id.
        DecoArrayTextures.removeGlId(glId());
    }
}
