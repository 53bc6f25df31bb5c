/*
 * Gives each chunk render object its own VertexBuffer for each of the two deco render types once
 * its constructor returns, using the same vertex format for both.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.client.render.DecoRender;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkRenderDispatcher.ChunkRender.class)
public class ChunkRenderDispatcher_ChunkRenderMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void injectInit(CallbackInfo ci) {
        ((ChunkRenderDispatcher.ChunkRender) (Object) this).field_178594_l.put(DecoRender.decoCutout(), new VertexBuffer(DefaultVertexFormats.field_176600_a));
        ((ChunkRenderDispatcher.ChunkRender) (Object) this).field_178594_l.put(DecoRender.decoTranslucent(), new VertexBuffer(DefaultVertexFormats.field_176600_a));
    }

}
