/*
 * Widens the list of render types that the rebuild task's compile method iterates, so the two deco
 * render types are compiled with the rest.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.client.render.DecoRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ChunkRenderDispatcher.ChunkRender.RebuildTask.class)
public class ChunkRenderDispatcher_ChunkRender_RebuildTaskMixin {

    @Redirect(method = "compile", at = @At(value = "INVOKE", target = "net.minecraft.client.renderer.RenderType.chunkBufferLayers()Ljava/util/List;"))
    public List<RenderType> redirect() {
        // A fresh copy is made on each call, so appending never changes the list that
        // func_228661_n_ returned; with N base entries, compile sees N + 2, with the deco types
        // last.
        List<RenderType> types = new ArrayList<>(RenderType.func_228661_n_());
        types.add(DecoRender.decoCutout());
        types.add(DecoRender.decoTranslucent());
        return types;
    }

}
