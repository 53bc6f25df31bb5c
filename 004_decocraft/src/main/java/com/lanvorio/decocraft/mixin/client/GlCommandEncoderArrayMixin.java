/*
 * Shares the static flag decocraft$arrayBound between two calls in setupDraw. The bind wrapper
 * records whether the GL id is one of the array textures, and the _texParameter wrapper that
 * follows moves GL_TEXTURE_2D to GL_TEXTURE_2D_ARRAY only while that flag is set. writeToTexture
 * is handled separately and keyed by the destination texture's label instead of its GL id. It
 * binds to the array target and turns the 2D sub-image upload into a one-layer 3D upload. Textures
 * that are not arrays pass through to the original calls unchanged.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.lanvorio.decocraft.client.render.DecoArrayTextures;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes the GL command encoder bind, configure and upload our 2D-array textures
 * through {@code GL_TEXTURE_2D_ARRAY} instead of {@code GL_TEXTURE_2D}.
 */
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlCommandEncoder")
public abstract class GlCommandEncoderArrayMixin {

    /** Whether the last texture bound in setupDraw was one of our arrays. */
    @Unique
    private static boolean decocraft$arrayBound;

    /**
     * The only target the parameter wrapper redirects; any other target passes through.
     */
    @Unique
    private static final int GL_TEXTURE_2D = 3553;

    /**
     * Full descriptor of the writeToTexture overload with six int arguments after the buffer,
     * shared by both write hooks.
     */
    @Unique
    private static final String WRITE =
            "writeToTexture(Lcom/mojang/renderpearl/api/textures/GpuTexture;"
                    + "Ljava/nio/ByteBuffer;IIIIII)V";

    /** Binds our arrays to the array target; other textures bind as usual. */
    @WrapOperation(
            method = "setupDraw",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_bindTexture(I)V")
    )
    private void decocraft$drawBindArray(int glId, Operation<Void> original) {
        boolean ours = DecoArrayTextures.isGlArray(glId);
        // The flag is set on every bind, so a later non-array bind clears it before that texture's
        // parameters are set.
        decocraft$arrayBound = ours;
        if (ours) {
            // Array textures are bound directly through GL33C, and the original _bindTexture call
            // is skipped for them.
            GL33C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, glId);
        } else {
            original.call(glId);
        }
    }

    /** Redirects 2D texture parameters to the array target while an array is bound. */
    @WrapOperation(
            method = "setupDraw",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_texParameter(III)V")
    )
    private void decocraft$drawLevelsArray(int target, int name, int parameter,
                                           Operation<Void> original) {
        // Other targets are left alone even while an array is bound.
        original.call(decocraft$arrayBound && target == GL_TEXTURE_2D
                ? GL30C.GL_TEXTURE_2D_ARRAY : target, name, parameter);
    }

    /** Binds an array texture being written to the array target. */
    @WrapOperation(
            method = WRITE,
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_bindTexture(I)V")
    )
    private void decocraft$writeBindArray(int glId, Operation<Void> original, @Local(argsOnly = true) GpuTexture dst) {
        // Here the texture object is available, so its label decides instead of the GL id.
        if (DecoArrayTextures.isArray(dst.getLabel())) {
            GL33C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, glId);
        } else {
            original.call(glId);
        }
    }

    /** Uploads into one layer of an array texture with {@code texSubImage3D}. */
    @WrapOperation(
            method = WRITE,
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_texSubImage2D(IIIIIIIILjava/nio/ByteBuffer;)V")
    )
    private void decocraft$writeLayer(int target, int level, int x, int y, int width, int height, int format, int type,
                                      ByteBuffer pixels, Operation<Void> original,
                                      @Local(argsOnly = true) GpuTexture dst, @Local(argsOnly = true, ordinal = 1) int layer) {

        // The layer comes from writeToTexture's second int argument (ordinal 1).
        if (!DecoArrayTextures.isArray(dst.getLabel())) {
            original.call(target, level, x, y, width, height, format, type, pixels);
        } else {
            // A depth of 1 at z offset layer writes a single slice. For example, layer 3 fills
            // only slice 3, with the same level, x, y, size, format and type as the 2D call.
            GL12C.glTexSubImage3D(GL30C.GL_TEXTURE_2D_ARRAY, level, x, y, layer,
                    width, height, 1, format, type, pixels);
        }
    }
}
