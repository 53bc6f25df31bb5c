/*
 * Defines one shared render pipeline constant for drawing mirror panes. The class holds nothing
 * else and is never instantiated.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

// Pipeline for mirror panes: POSITION_TEX_COLOR quads with backface culling disabled,
// so the pane is visible from both sides.
public final class MirrorPanePipeline {
    /**
     * Built once when the class loads. Vertices at binding 0 must carry position, texture and
     * color in that order and arrive as quads. The shader reads the pane's texture through the
     * SAMPLER0 bind group, alongside the dynamic transform and projection groups.
     */
    public static final RenderPipeline PIPELINE = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/mirror_pane"))
        .withVertexShader("core/decocraft_mirror_pane")
        .withFragmentShader("core/decocraft_mirror_pane")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withCull(false)
        .withColorTargetState(ColorTargetState.DEFAULT)
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withDepthStencilState(DepthStencilState.DEFAULT)
        .build();

    private MirrorPanePipeline() {
    }
}
