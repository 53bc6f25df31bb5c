/*
 * Rewrites the fourth int argument of verifyTextureCreationArgs, the depth or layer count, to 1
 * whenever DecoArrayTextures.creating() is true.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import com.lanvorio.decocraft.client.render.DecoArrayTextures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * While one of our array textures is being created, the layer count passed to the
 * creation check is replaced with one, so the verifier accepts it.
 */
@Mixin(FrontendGpuDevice.class)
public abstract class FrontendGpuDeviceArrayMixin {

    @ModifyVariable(method = "verifyTextureCreationArgs",
            at = @At("HEAD"), argsOnly = true, ordinal = 3)
    private int decocraft$oneLayerForOurArrays(int depthOrLayers) {
        // For example, an array of 16 layers is checked as 1 only during creating(); every other
        // texture creation is checked unchanged.
        return DecoArrayTextures.creating() ? 1 : depthOrLayers;
    }
}
