/*
 * Defines one shared render pipeline constant for drawing mirror panes. The class holds nothing
 * else and is never instantiated.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

// Pipeline for mirror panes: POSITION_TEX_COLOR quads with backface culling disabled,
// so the pane is visible from both sides.
public final class MirrorPanePipeline {
    /**
     * Built once when the class loads. Vertices must carry position, texture and color in that
     * order and arrive as quads. The shader reads the pane's reflection through Sampler0,
     * alongside the dynamic transform and projection uniforms of the snippet.
     */
    public static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/mirror_pane"))
        .withVertexShader(Identifier.withDefaultNamespace("core/decocraft_mirror_pane"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/decocraft_mirror_pane"))
        .withSampler("Sampler0")
        .withCull(false)
        .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
        .build();

    private MirrorPanePipeline() {
    }
}
