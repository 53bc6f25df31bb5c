/*
 * Runs when the GL device constructor returns. It reads the current context's capabilities from
 * LWJGL and stores in DecoBackend whether early fragment tests are available.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.render.DecoBackend;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records what the GL driver supports once the device has been created. */
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlDevice")
public abstract class GlDeviceCapsMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void decocraft$noteCaps(CallbackInfo ci) {
        // GL.getCapabilities returns the capabilities of the context current on this thread.
        GLCapabilities caps = GL.getCapabilities();
        // early fragment tests: core in GL 4.2, otherwise via ARB_shader_image_load_store
        DecoBackend.glEarlyFragmentTests = caps.OpenGL42 || caps.GL_ARB_shader_image_load_store;
    }
}
