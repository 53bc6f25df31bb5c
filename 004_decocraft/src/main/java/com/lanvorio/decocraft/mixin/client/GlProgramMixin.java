/*
 * Wraps the two-argument Logger.warn calls in setupBindGroupLayouts. A warning is dropped only
 * when its message is non-null, at least one argument is a String starting with Deco, and the
 * message either starts with the unknown-uniform text or contains "does not use". Every other
 * warning is logged as before.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.opengl.GlProgram;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Mutes the uniform warnings GlProgram logs while setting up bind group layouts
 * when they concern our own ("Deco") shaders or uniforms.
 */
@Mixin(GlProgram.class)
public abstract class GlProgramMixin {

    @WrapOperation(require = 0,
            method = "setupBindGroupLayouts",
            at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V"))
    private void decocraft$muteKnownUniformWarnings(Logger instance, String message, Object object1, Object object2, Operation<Void> original) {
        if (
                message != null
                && (ours(object1) || ours(object2))
                && ( message.startsWith("Found unknown and unsupported uniform")
                    || message.contains("does not use")
                )
        ) return;
        original.call(instance, message, object1, object2);
    }

    @Unique
    private static boolean ours(final Object arg) {
        // Only Strings can match. For example, a name such as DecoLight matches, while an Integer
        // or null argument never does.
        return arg instanceof String s && s.startsWith("Deco");
    }
}
