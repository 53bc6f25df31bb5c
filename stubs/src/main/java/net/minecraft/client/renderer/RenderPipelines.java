// Stand-in of the host (Minecraft): the stock pipelines and the snippets they (and mods) build on.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class RenderPipelines {
    /**
     * This stub registers only the pipelines declared below, so getStaticPipelines returns just
     * these, while Minecraft's list holds many more stock pipelines.
     */
    private static final List<RenderPipeline> PIPELINES = new ArrayList<>();

    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder()
        .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
        .withUniform("Projection", UniformType.UNIFORM_BUFFER)
        .buildSnippet();
    private static final RenderPipeline.Snippet TERRAIN_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
        .withVertexShader("core/terrain")
        .withFragmentShader("core/terrain")
        .withSampler("Sampler0")
        .withSampler("Sampler2")
        .withVertexFormat(DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS)
        .buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
        .withVertexShader("core/entity")
        .withFragmentShader("core/entity")
        .withSampler("Sampler0")
        .withSampler("Sampler2")
        .withVertexFormat(DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS)
        .buildSnippet();
    public static final RenderPipeline.Snippet ITEM_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
        .withVertexShader("core/item")
        .withFragmentShader("core/item")
        .withSampler("Sampler0")
        .withSampler("Sampler2")
        .withVertexFormat(DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS)
        .buildSnippet();
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withSampler("Sampler0")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withDepthStencilState(Optional.empty())
        .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
        .buildSnippet();

    public static final RenderPipeline SOLID_TERRAIN = register(RenderPipeline.builder(TERRAIN_SNIPPET)
        .withLocation("pipeline/solid_terrain")
        .build());
    public static final RenderPipeline CUTOUT_TERRAIN = register(RenderPipeline.builder(TERRAIN_SNIPPET)
        .withLocation("pipeline/cutout_terrain")
        .withShaderDefine("ALPHA_CUTOUT", 0.5F)
        .build());
    public static final RenderPipeline TRANSLUCENT_TERRAIN = register(RenderPipeline.builder(TERRAIN_SNIPPET)
        .withLocation("pipeline/translucent_terrain")
        .withShaderDefine("ALPHA_CUTOUT", 0.01F)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .build());
    public static final RenderPipeline ENTITY_CUTOUT = register(RenderPipeline.builder(ENTITY_SNIPPET)
        .withLocation("pipeline/entity_cutout")
        .withShaderDefine("ALPHA_CUTOUT", 0.1F)
        .withSampler("Sampler1")
        .build());
    public static final RenderPipeline ENTITY_CUTOUT_NO_CULL = register(RenderPipeline.builder(ENTITY_SNIPPET)
        .withLocation("pipeline/entity_cutout_no_cull")
        .withShaderDefine("ALPHA_CUTOUT", 0.1F)
        .withSampler("Sampler1")
        .withCull(false)
        .build());
    public static final RenderPipeline ENTITY_TRANSLUCENT = register(RenderPipeline.builder(ENTITY_SNIPPET)
        .withLocation("pipeline/entity_translucent")
        .withShaderDefine("ALPHA_CUTOUT", 0.1F)
        .withSampler("Sampler1")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withCull(false)
        .build());
    public static final RenderPipeline ITEM_CUTOUT = register(RenderPipeline.builder(ITEM_SNIPPET)
        .withLocation("pipeline/item_cutout")
        .withShaderDefine("ALPHA_CUTOUT", 0.1F)
        .build());
    public static final RenderPipeline ITEM_TRANSLUCENT = register(RenderPipeline.builder(ITEM_SNIPPET)
        .withLocation("pipeline/item_translucent")
        .withShaderDefine("ALPHA_CUTOUT", 0.1F)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .build());
    public static final RenderPipeline CRUMBLING = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
        .withLocation("pipeline/crumbling")
        .withVertexShader("core/rendertype_crumbling")
        .withFragmentShader("core/rendertype_crumbling")
        .withSampler("Sampler0")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
        .withVertexFormat(DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS)
        .build());
    public static final RenderPipeline DEBUG_QUADS = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
        .withLocation("pipeline/debug_quads")
        .withVertexShader("core/position_color")
        .withFragmentShader("core/position_color")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withCull(false)
        .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
        .build());
    public static final RenderPipeline LINES = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
        .withLocation("pipeline/lines")
        .withVertexShader("core/rendertype_lines")
        .withFragmentShader("core/rendertype_lines")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withCull(false)
        .withVertexFormat(DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES)
        .build());
    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
        .withLocation("pipeline/gui_textured")
        .build());

    private RenderPipelines() {
    }

    private static RenderPipeline register(RenderPipeline pipeline) {
        PIPELINES.add(pipeline);
        return pipeline;
    }

    /** The stock pipelines, for compiling them ahead of their first draw. */
    public static List<RenderPipeline> getStaticPipelines() {
        return List.copyOf(PIPELINES);
    }
}
