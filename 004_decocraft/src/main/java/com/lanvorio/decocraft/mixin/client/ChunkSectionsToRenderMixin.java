/*
 * Wraps the render of each chunk-section layer group so that the opaque group, when the depth
 * prepass applies, runs through the same pass twice. The first run uses DecoDepthPrepass.mode 1,
 * the second uses mode 2, and the mode is then reset to 0. A RuntimeException in either run is
 * handed to DecoDepthPrepass.fail. Any debug groups pushed since the start are then popped, and
 * the group is drawn once more as an ordinary pass.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.lanvorio.decocraft.client.pbr.DecoDepthPrepass;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Renders the opaque group twice when the depth prepass applies, once per
 *  prepass mode; on failure it falls back to a single ordinary pass. */
@Mixin(ChunkSectionsToRender.class)
public abstract class ChunkSectionsToRenderMixin {

    @WrapMethod(method = "renderGroup", require = 1)
    private void decocraft$depthPrepass(ChunkSectionLayerGroup group, RenderPass pass,
            GpuSampler outlineSampler, GpuTextureView lightmap, boolean wireframe,
            Operation<Void> original) {

        // Only a call made while mode is 0 can start a prepass, so the calls made from inside it
        // with mode 1 or 2 go straight through. Non-opaque groups and wireframe also go straight
        // through.
        if (group != ChunkSectionLayerGroup.OPAQUE || wireframe
                || DecoDepthPrepass.mode != 0
                || !DecoDepthPrepass.applies()) {
            original.call(group, pass, outlineSampler, lightmap, wireframe);
            return;
        }

        // Debug groups left open by a failed pass are popped back to this count;
        // -1 when the pass cannot report it.
        int before = openDebugGroups(pass);
        try {
            DecoDepthPrepass.mode = 1;
            original.call(group, pass, outlineSampler, lightmap, wireframe);
            DecoDepthPrepass.mode = 2;
            original.call(group, pass, outlineSampler, lightmap, wireframe);
            DecoDepthPrepass.mode = 0;
        } catch (RuntimeException e) {
            DecoDepthPrepass.fail(e);
            // One group is popped per level above the starting count: for example, 2 before and 5
            // now pops three. A pass that is not a FrontendRenderPass gives -1 for both counts, so
            // the loop never runs. If the fallback call below throws as well, that exception
            // propagates.
            for (int now = openDebugGroups(pass); now > before && now >= 0; --now) {
                pass.popDebugGroup();
            }
            original.call(group, pass, outlineSampler, lightmap, wireframe);
        }
    }

    @Unique
    private static int openDebugGroups(RenderPass pass) {
        return pass instanceof FrontendRenderPassAccessor accessor
                ? accessor.decocraft$pushedDebugGroups() : -1;
    }
}
