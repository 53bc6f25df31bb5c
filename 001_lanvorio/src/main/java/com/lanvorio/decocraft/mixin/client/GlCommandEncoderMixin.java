/*
 * Injects at every return of GlCommandEncoder.trySetup and passes the encoder's lastProgram to
 * DecoPbrBinder.onProgramSetup only when setup returned true. A false result skips the call. As
 * its annotation allows, lastProgram can be null, and it is handed on unchanged.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.opengl.GlProgram;
import com.lanvorio.decocraft.client.pbr.DecoPbrBinder;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands the current program to the PBR binder after each successful setup. */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class GlCommandEncoderMixin {
    @Shadow
    private @Nullable GlProgram lastProgram;

    @Inject(method = "trySetup", at = @At("RETURN"), require = 0)
    private void decocraft$bindPbr(CallbackInfoReturnable<Boolean> ret) {
        if (ret.getReturnValueZ()) {
            DecoPbrBinder.onProgramSetup(lastProgram);
        }
    }
}
