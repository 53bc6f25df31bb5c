/*
 * Mixin accessor interface: casting a GlBuffer to it reads that buffer's private handle field
 * directly.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.opengl.GlBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Raw GL handle behind a vanilla {@code GlBuffer}. */
@Mixin(GlBuffer.class)
public interface GlBufferAccessor {
    @Accessor("handle")
    int decocraft$handle();
}
