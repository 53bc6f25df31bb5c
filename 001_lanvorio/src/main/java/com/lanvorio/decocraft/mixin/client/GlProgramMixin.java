/*
 * Wraps the three-argument Logger.warn call inside GlProgram.setupUniforms. A call whose message
 * starts with the unknown-uniform text and whose first argument is a String beginning with Deco is
 * dropped. Every other call, including ones with a null message or a non-String name, goes to the
 * real logger unchanged.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlProgram;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Silences the unknown-uniform warning for uniforms whose names start
 *  with {@code Deco}; all other warnings pass through. */
@Mixin(GlProgram.class)
public abstract class GlProgramMixin {
    @WrapOperation(
            method = "setupUniforms",
            at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V"),
            require = 0)
    private void decocraft$muteKnownUniformWarnings(
            Logger logger, String message, Object name, Object status, Operation<Void> original
    ) {
        if (message != null
                && message.startsWith("Found unknown and unsupported uniform")
                && name instanceof String uniform
                && uniform.startsWith("Deco")) {
            return;
        }
        original.call(logger, message, name, status);
    }
}
