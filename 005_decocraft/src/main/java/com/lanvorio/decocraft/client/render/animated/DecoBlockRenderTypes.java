/*
 * Builds the client render pipelines and the render types that draw with them, and chooses between
 * these and the stock entity render types. Block pipelines share the entity-shader snippet through
 * block(), item pipelines share the item-shader snippet, and particle pipelines add a sampler
 * layout for particle data. All of these are static finals set in declaration order. Render types
 * made through create() are recorded in PIPELINES so that pipeline() can map a type back to its
 * custom pipeline. The cutout, translucent, dither and glow accessors return per-texture render
 * types when CUSTOM_PIPELINES_COMPATIBLE holds, and otherwise fall back to vanilla types or null.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.pipeline.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Client-only holder of static state. Its static initialisers run once and build every pipeline
 * and both item render types in field order.
 */
@Environment(EnvType.CLIENT)
public final class DecoBlockRenderTypes {

    /**
     * The private constructor leaves the static members as the only way to use this class.
     */
    private DecoBlockRenderTypes() {}

    /**
     * Sampler bindings for the GPU particle pipelines: particle data, emitters and curves.
     */
    private static final BindGroupLayout PARTICLE_DATA =
            BindGroupLayout.builder()
                    .withUniform("DecoParticles", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("DecoParticleEmitters", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("DecoParticleCurves", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build();

    /**
     * Sampler bindings for the skinned pipelines: the bone transforms ({@code DecoBones}) and the bone ids ({@code DecoBoneIds}).
     */
    private static final BindGroupLayout SKIN_DATA =
            BindGroupLayout.builder()
                    .withUniform("DecoBones", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("DecoBoneIds", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build();

    /**
     * Common base for block pipelines: entity shaders, a 0.1 alpha cutout, no cardinal lighting,
     * no overlay, DECO_PBR, culling off and the default colour target. The name becomes the path,
     * so block("cutout") is located at decocraft:pipeline/deco_block_cutout. The builder is
     * returned unbuilt so callers can add defines and bind groups or set their own colour and
     * depth states before build().
     */
    private static RenderPipeline.Builder block(String name) {
        // Reads ENTITY_SNIPPET, which is declared further down. It is already set when the
        // pipeline fields call this, because static fields initialise in textual order and the
        // snippet comes before the first of those fields.
        return RenderPipeline.builder(ENTITY_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_block_" + name))
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("DECO_PBR")
                .withCull(false)
                .withColorTargetState(ColorTargetState.DEFAULT);
    }

    /**
     * Shared by block() and particleGpu(): entity shaders, quads in the ENTITY vertex format, the
     * default depth state, and the SAMPLER0, LIGHTING and SAMPLER2 bind groups. It must stay above
     * every field that calls block() or particleGpu(), or those calls would read null during class
     * initialisation.
     */
    private static final RenderPipeline.Snippet ENTITY_SNIPPET =
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withVertexShader("core/entity")
                    .withFragmentShader("core/entity")
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(DepthStencilState.DEFAULT)
                    .withBindGroupLayout(BindGroupLayouts.LIGHTING)
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
                    .buildSnippet();

    // Item snippet on the core/item shaders.
    private static final RenderPipeline.Snippet ITEM_SNIPPET =
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withVertexShader("core/item")
                    .withFragmentShader("core/item")
                    .withBindGroupLayout(BindGroupLayouts.LIGHTING)
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
                    .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(DepthStencilState.DEFAULT)
                    .buildSnippet();

    /**
     * Returns the built pipeline unchanged.
     */
    public static RenderPipeline register(RenderPipeline pipeline) {
        // Identity pass-through. Every pipeline field goes through it, so it is the one place that
        // sees each pipeline right after build().
        return pipeline;
    }

    /**
     * Maps each render type made by create() to its custom pipeline. It is a ConcurrentHashMap
     * because the memoized layer functions add entries lazily, whenever a texture is first
     * requested, possibly from more than one thread. It must be declared before ITEM_SOFT_CUTOUT,
     * whose initialiser already writes to it.
     */
    private static final Map<RenderType, RenderPipeline> PIPELINES = new ConcurrentHashMap<>();

    /** Creates the render type and remembers the custom pipeline it uses */
    private static RenderType create(String name, RenderPipeline pipeline, RenderSetup setup) {
        // The setup already carries the pipeline. It is also stored in the map because pipeline()
        // reads the map, not the setup.
        RenderType type = RenderType.create(name, setup);
        // Each call adds one entry, and layer() calls create() once per distinct texture per
        // factory, so the map grows with the number of textures drawn.
        PIPELINES.put(type, pipeline);
        return type;
    }

    /** Custom when the type was created by us, otherwise what the type itself would use */
    public static RenderPipeline pipeline(RenderType type) {
        // The lookup uses the RenderType instance as the key, so only types that passed through
        // create() are found here.
        RenderPipeline ours = PIPELINES.get(type);
        // Types not made by create(), such as the vanilla entityCutout fallback, resolve their
        // pipeline through their own prepared setup.
        return ours != null ? ours : type.prepare().pipelineProvider().apply(null);
    }

    // region Pipelines
    /** Cutout opaque pixels; transparent pixels discarded, nothing blended. Plain opaque-pass draw */
    public static final RenderPipeline CUTOUT_PIPELINE = register(block("cutout").build());

    /**
     * Depth-only variant of {@link #CUTOUT_PIPELINE}: writes no colour.
     */
    public static final RenderPipeline CUTOUT_DEPTH_PIPELINE = register(
            block("cutout_depth")
                    .withShaderDefine("DECO_DEPTH_ONLY")
                    .withColorTargetState(new ColorTargetState(Optional.empty(), 0))
                    .build());

    /**
     * Shade variant drawn against the already filled depth buffer: depth test EQUAL, no depth write.
     */
    public static final RenderPipeline CUTOUT_SHADE_PIPELINE = register(
            block("cutout_shade")
                    .withShaderDefine("DECO_DEPTH_EQUAL")
                    .withShaderDefine("DECO_GHOST")
                    .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
                    .build());

    /** Translucent pass: fragments blended with src-alpha/inv-src-alpha */
    public static final RenderPipeline TRANSLUCENT_PIPELINE =
            register(
                    block("translucent")
                            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                            .build());

    // === Order-independent transparency passes ===
    /**
     * OIT accumulation pass: additive blending, no depth write.
     */
    public static final RenderPipeline OIT_ACCUM_PIPELINE =
            register(block("oit_accum")
                    .withShaderDefine("DECO_OIT")
                    .withColorTargetState(
                            new ColorTargetState(
                                    Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE)),
                                    15))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build());

    /**
     * OIT solid pass, drawn like the cutout pipeline with the {@code DECO_OIT_SOLID} define.
     */
    public static final RenderPipeline OIT_SOLID_PIPELINE =
            register(block("oit_solid").withShaderDefine("DECO_OIT_SOLID").build());

    /**
     * OIT revealage pass. Blends as dst*(1-srcAlpha), no depth write.
     */
    public static final RenderPipeline OIT_REVEAL_PIPELINE =
            register(block("oit_reveal")
                    .withShaderDefine("DECO_OIT_REVEAL")
                    .withColorTargetState(
                            new ColorTargetState(
                                    new BlendFunction(BlendFactor.ZERO, BlendFactor.ONE_MINUS_SRC_ALPHA)))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build());

    // === Soft item pipelines on the core/item shaders ===
    /**
     * Opaque-pass item pipeline with the soft item and opaque cutout defines.
     */
    public static final RenderPipeline ITEM_SOFT_CUTOUT_PIPELINE =
            register(
                    RenderPipeline.builder(ITEM_SNIPPET)
                            .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_item_soft_cutout"))
                            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                            .withShaderDefine("DECO_SOFT_ITEM", 1.0f)
                            .withShaderDefine("DECO_OPAQUE_CUTOUT", 1.0f)
                            .withColorTargetState(ColorTargetState.DEFAULT)
                            .build());

    /**
     * Translucent twin of {@link #ITEM_SOFT_CUTOUT_PIPELINE}.
     */
    public static final RenderPipeline ITEM_SOFT_TRANSLUCENT_PIPELINE =
            register(
                    RenderPipeline.builder(ITEM_SNIPPET)
                            .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_item_soft_translucent"))
                            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                            .withShaderDefine("DECO_SOFT_ITEM", 1.0f)
                            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                            .build());

    /** Block-atlas render type for {@link #ITEM_SOFT_CUTOUT_PIPELINE} */
    public static final RenderType ITEM_SOFT_CUTOUT =
            create("decocraft_item_soft_cutout", ITEM_SOFT_CUTOUT_PIPELINE, RenderSetup.nonOitBuilder(ITEM_SOFT_CUTOUT_PIPELINE)
                    .withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
                    .useLightmap()
                    .useOverlay()
                    .affectsCrumbling()
                    .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                    .createRenderSetup());

    /** Sorted block-atlas render type for {@link #ITEM_SOFT_TRANSLUCENT_PIPELINE} */
    public static final RenderType ITEM_SOFT_TRANSLUCENT =
            create("decocraft_item_soft_translucent", ITEM_SOFT_TRANSLUCENT_PIPELINE, RenderSetup.nonOitBuilder(ITEM_SOFT_TRANSLUCENT_PIPELINE)
                    .withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
                    .useLightmap()
                    .useOverlay()
                    .affectsCrumbling()
                    .sortOnUpload()
                    .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                    .createRenderSetup());

    /// True unless Iris or Oculus is loaded, i.e. when our own pipelines can be used.
    public static boolean customPipelines() {
        // Returns the same flag as shadingIsOurs(). It is computed once during class
        // initialisation and never changes afterwards.
        return CUSTOM_PIPELINES_COMPATIBLE;
    }

    // === GPU particle pipelines ===
    /**
     * GPU particle pipeline with a 0.1 alpha cutout.
     */
    public static final RenderPipeline PARTICLE_GPU_PIPELINE = register(particleGpu("particle_gpu", false));

    /**
     * Glow variant: lower alpha cutout and the {@code DECO_GLOW} define.
     */
    public static final RenderPipeline PARTICLE_GPU_GLOW_PIPELINE = register(particleGpu("particle_gpu_glow", true));

    /// Builds a translucent GPU particle pipeline on the entity shaders with the particle data bindings
    private static RenderPipeline particleGpu(String name, boolean glow) {
        // The glow variant differs in three ways: its alpha cutout is 0.02 instead of 0.1,
        // DECO_GPU_PARTICLE is 8192 instead of 0, and it adds DECO_GLOW. With the name
        // "particle_gpu" the location is decocraft:pipeline/deco_particle_gpu. Both variants blend
        // translucently, and PARTICLE_DATA adds the particle, emitter and curve samplers to the
        // snippet's bind groups.
        RenderPipeline.Builder builder =
                RenderPipeline.builder(ENTITY_SNIPPET)
                        .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_" + name))
                        .withShaderDefine("ALPHA_CUTOUT", glow ? 0.02f : 0.1f)
                        .withShaderDefine("NO_CARDINAL_LIGHTING")
                        .withShaderDefine("NO_OVERLAY")
                        .withShaderDefine("DECO_GPU_PARTICLE", glow ? 8192 : 0)
                        .withBindGroupLayout(PARTICLE_DATA)
                        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                        .withCull(false);
        if (glow) {
            // Added only for glow. The plain variant leaves DECO_GLOW undefined rather than
            // setting it to 0.
            builder = builder.withShaderDefine("DECO_GLOW", 1.0f);
        }

        return builder.build();
    }

    /**
     * Translucent glow pipeline for particle sprites, no culling.
     */
    public static final RenderPipeline GLOW_PIPELINE =
            register(
                    RenderPipeline.builder(ENTITY_SNIPPET)
                            .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_particle_glow"))
                            .withShaderDefine("ALPHA_CUTOUT", 0.02f)
                            .withShaderDefine("NO_CARDINAL_LIGHTING")
                            .withShaderDefine("NO_OVERLAY")
                            .withShaderDefine("DECO_GLOW", 1.0f)
                            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                            .withCull(false)
                            .build());

    /**
     * Cutout pipeline with dithered fading ({@code DECO_DITHER_FADE}).
     */
    public static final RenderPipeline DITHER_PIPELINE = register(block("dither").withShaderDefine("DECO_DITHER_FADE").build());

    // Skinned variants of the cutout and dither pipelines, binding the bone data.

    public static final RenderPipeline CUTOUT_SKINNED_PIPELINE =
            register(block("cutout_skinned").withShaderDefine("DECO_SKINNED").withBindGroupLayout(SKIN_DATA).build());

    /**
     * Adds DECO_SKINNED and the SKIN_DATA bone samplers on top of the dither defines. skinned()
     * returns this pipeline for DITHER_PIPELINE.
     */
    public static final RenderPipeline DITHER_SKINNED_PIPELINE =
            register(block("dither_skinned").withShaderDefine("DECO_DITHER_FADE").withShaderDefine("DECO_SKINNED").withBindGroupLayout(SKIN_DATA).build());

    /** Skinned counterpart of the given pipeline, or null if it has none. */
    public static @Nullable RenderPipeline skinned(RenderPipeline pipeline) {
        // Matches by reference, so only the exact CUTOUT_PIPELINE and DITHER_PIPELINE instances
        // map to skinned versions. Any other pipeline, including the skinned ones themselves,
        // yields null, which callers must handle.
        if (pipeline == CUTOUT_PIPELINE) {
            return CUTOUT_SKINNED_PIPELINE;
        } else if (pipeline == DITHER_PIPELINE) {
            return DITHER_SKINNED_PIPELINE;
        }

        return null;
    }
    // endregion

    // region Render Types
    private static Function<Identifier, RenderType> layer(String name, RenderPipeline pipeline, boolean sort) {
        // Returns a per-texture factory. Util.memoize caches one result per identifier, so the
        // first call for a texture builds and registers a RenderType, and later calls with an
        // equal identifier return that same instance. All types from one factory share the name
        // decocraft_block_<name> and the same pipeline, and differ only in their Sampler0 texture.
        return Util.memoize(
                texture -> {
                    // A non-OIT setup with the given texture on Sampler0, the lightmap and
                    // crumbling. Unlike the item soft types, it does not use the overlay.
                    RenderSetup.RenderSetupBuilder builder = RenderSetup.nonOitBuilder(pipeline)
                            .withTexture("Sampler0", texture)
                            .useLightmap()
                            .affectsCrumbling();

                    // Only the factories for blended pipelines pass true here (translucent and
                    // particle_glow), so their geometry is sorted on upload. Cutout and dither are
                    // not sorted.
                    if (sort) {
                        builder.sortOnUpload();
                    }

                    // Goes through create() so that pipeline() can later find the custom pipeline
                    // for this type.
                    return create("decocraft_block_" + name, pipeline,
                            builder.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE).createRenderSetup());
                });
    }

    /**
     * Dither factory, reached only through dither(), and only when PBR is on and the custom
     * pipelines are in use.
     */
    private static final Function<Identifier, RenderType> DITHER = layer("dither", DITHER_PIPELINE, false);

    /**
     * Glow factory, with types named decocraft_block_particle_glow. It is sorted because
     * GLOW_PIPELINE blends translucently.
     */
    private static final Function<Identifier, RenderType> GLOW = layer("particle_glow", GLOW_PIPELINE, true);

    /**
     * Cutout factory. It is not sorted, since CUTOUT_PIPELINE writes opaque pixels and discards
     * the rest.
     */
    private static final Function<Identifier, RenderType> CUTOUT = layer("cutout", CUTOUT_PIPELINE, false);

    /**
     * Translucent factory. It is sorted because TRANSLUCENT_PIPELINE blends with src-alpha, so
     * draw order affects the result.
     */
    private static final Function<Identifier, RenderType> TRANSLUCENT = layer("translucent", TRANSLUCENT_PIPELINE, true);

    /**
     * Computed once during class initialisation. It is declared after the pipelines, so a static
     * initialiser above it would read false; none of them reads it.
     */
    private static final boolean CUSTOM_PIPELINES_COMPATIBLE = computeCompatible();

    /**
     * Our custom pipelines are skipped when Iris or Oculus is loaded; stock entity render types are used instead and the
     * diffuse is left to the shader pack.
     */
    private static boolean computeCompatible() {
        FabricLoader loader = FabricLoader.getInstance();

        // Either mod id turns the custom pipelines off. With neither mod loaded, the method
        // returns true and logs nothing.
        if (!loader.isModLoaded("iris") && !loader.isModLoaded("oculus")) {
            return true;
        }

        // Logged at most once, since this method runs only from the static initialiser.
        Decocraft.LOGGER.info("Decocraft block shading: Iris/Oculus detected, using stock entity render "
                + "types and deferring diffuse to the shader pack");

        return false;
    }

    /**
     * True when our own pipelines do the block shading.
     */
    public static boolean shadingIsOurs() {
        // Returns the same flag as customPipelines(). When false, diffuse shading is left to the
        // shader pack.
        return CUSTOM_PIPELINES_COMPATIBLE;
    }

    /**
     * Cutout render type: ours, or vanilla {@code entityCutout} under Iris/Oculus.
     */
    public static RenderType cutout(Identifier texture) {
        // Example: with neither Iris nor Oculus loaded, cutout(t) returns the memoized
        // decocraft_block_cutout type for t. Otherwise it returns vanilla entityCutout(t), and
        // pipeline() resolves that type's pipeline from its own setup.
        return CUSTOM_PIPELINES_COMPATIBLE ? CUTOUT.apply(texture) : RenderTypes.entityCutout(texture);
    }

    /**
     * Translucent render type: ours, or vanilla {@code entityTranslucent} under Iris/Oculus.
     */
    public static RenderType translucent(Identifier texture) {
        // Same choice as cutout(), but the custom branch gives the sorted
        // decocraft_block_translucent type for the texture.
        return CUSTOM_PIPELINES_COMPATIBLE ? TRANSLUCENT.apply(texture) : RenderTypes.entityTranslucent(texture);
    }

    /**
     * Dither render type, or null under Iris/Oculus or with PBR off.
     */
    public static RenderType dither(Identifier texture) {
        // May return null, so callers must check. Config.pbrEnabled is read on every call, so
        // turning PBR off stops new dither lookups at once, while types already built stay in the
        // memo and in PIPELINES.
        return CUSTOM_PIPELINES_COMPATIBLE && Config.pbrEnabled ? DITHER.apply(texture) : null;
    }

    /**
     * Glow render type, with the same gate as {@link #dither}.
     */
    public static RenderType glow(Identifier texture) {
        // There is no vanilla fallback here. Under Iris/Oculus or with PBR off, null is returned
        // instead of a type.
        return CUSTOM_PIPELINES_COMPATIBLE && Config.pbrEnabled ? GLOW.apply(texture) : null;
    }

    /// Translucent render type if transparency is set, otherwise cutout.
    public static RenderType forTransparency(Identifier texture, boolean transparency) {
        // Example: forTransparency(t, true) gives translucent(t) and forTransparency(t, false)
        // gives cutout(t), so both keep the Iris/Oculus fallback of the method they delegate to.
        return transparency ? translucent(texture) : cutout(texture);
    }
    // endregion
}
