/*
 * Defines the render pipelines and render types the mod uses to draw blocks, items, particles and
 * glow. Block pipelines share one builder from block and add defines, depth or blend state;
 * per-texture render types come from memoized factories built with layer. The public accessors
 * return the mod's own types only when the Iris/Oculus check at class load passed. Otherwise they
 * fall back to stock entity types, or to null for dither and glow. Everything is static and built
 * once when the class initializes.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.fml.ModList;

import org.jspecify.annotations.Nullable;

/**
 * Custom RenderTypes for Decocraft's multi-mesh block rendering.
 *
 * A BBModel mixes opaque and translucent cubes, so every mesh draws under the
 * layer it actually needs instead of the whole model being promoted to
 * transparency when one cube is glass.
 */
public final class DecoBlockRenderTypes {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private DecoBlockRenderTypes() {}

    /**
     * Returns a fresh builder on each call, so the extra defines and states each pipeline adds do
     * not leak into the others. block with cutout gets the location
     * decocraft:pipeline/deco_block_cutout.
     */
    private static RenderPipeline.Builder block(String name) {
        // Every block pipeline starts from the entity snippet with ALPHA_CUTOUT at 0.1, the
        // NO_CARDINAL_LIGHTING, NO_OVERLAY and DECO_PBR defines, and culling off, so both sides of
        // each face draw.
        return RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_block_" + name))
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("DECO_PBR")
                .withCull(false);
    }

    // Block pipelines are built on the entity snippet and drawn without culling.

    public static final RenderPipeline CUTOUT_PIPELINE =
            block("cutout").build();

    // Depth-only prepass: colour writes off.
    public static final RenderPipeline CUTOUT_DEPTH_PIPELINE = block("cutout_depth")
            .withShaderDefine("DECO_DEPTH_ONLY")
            .withColorTargetState(new ColorTargetState(Optional.empty(), 0))
            .build();

    // Shading pass over the depth-filled scene: EQUAL depth test, no depth write.
    public static final RenderPipeline CUTOUT_SHADE_PIPELINE = block("cutout_shade")
            .withShaderDefine("DECO_DEPTH_EQUAL")
            .withShaderDefine("DECO_GHOST")
            .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
            .build();

    // Glass / partially transparent meshes, alpha-blended.
    public static final RenderPipeline TRANSLUCENT_PIPELINE = block("translucent")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    // OIT accumulation: additive blend, LESS_THAN_OR_EQUAL depth test, no depth write.
    public static final RenderPipeline OIT_ACCUM_PIPELINE = block("oit_accum").withShaderDefine("DECO_OIT")
            .withColorTargetState(new ColorTargetState(
                    new BlendFunction(SourceFactor.ONE, DestFactor.ONE)))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();

    // OIT pass over the opaque parts.
    public static final RenderPipeline OIT_SOLID_PIPELINE = block("oit_solid").withShaderDefine("DECO_OIT_SOLID").build();

    // OIT revealage: multiplies the destination by (1 - source alpha), no depth write.
    public static final RenderPipeline OIT_REVEAL_PIPELINE = block("oit_reveal").withShaderDefine("DECO_OIT_REVEAL")
            .withColorTargetState(new ColorTargetState(new BlendFunction(
                    SourceFactor.ZERO,
                    DestFactor.ONE_MINUS_SRC_ALPHA)))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();

    // Item pipeline for opaque / alpha-tested items.
    public static final RenderPipeline ITEM_SOFT_CUTOUT_PIPELINE = RenderPipeline.builder(RenderPipelines.ITEM_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_item_soft_cutout"))
            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
            .withShaderDefine("DECO_SOFT_ITEM", 1.0f)
            .withShaderDefine("DECO_OPAQUE_CUTOUT", 1.0f)
            .build();

    // Item analogue of TRANSLUCENT_PIPELINE.
    public static final RenderPipeline ITEM_SOFT_TRANSLUCENT_PIPELINE =
            RenderPipeline.builder(RenderPipelines.ITEM_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_item_soft_translucent"))
                    .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                    .withShaderDefine("DECO_SOFT_ITEM", 1.0f)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .build();

    // Item RenderTypes over the block atlas; the translucent one targets the item entity output and is sorted.
    public static final RenderType ITEM_SOFT_CUTOUT = RenderType.create("decocraft_item_soft_cutout",
            RenderSetup.builder(ITEM_SOFT_CUTOUT_PIPELINE)
                    .withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
                    .useLightmap()
                    .affectsCrumbling()
                    .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                    .createRenderSetup());
    /**
     * Both item types bind the fixed block atlas rather than a per-call texture, so unlike the
     * block layers they need no memoized factory.
     */
    public static final RenderType ITEM_SOFT_TRANSLUCENT = RenderType.create("decocraft_item_soft_translucent",
            RenderSetup.builder(ITEM_SOFT_TRANSLUCENT_PIPELINE)
                    .withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
                    .setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET)
                    .useLightmap()
                    .affectsCrumbling()
                    .sortOnUpload()
                    .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                    .createRenderSetup());

    /** Whether Decocraft's custom pipelines are in use (false under Iris/Oculus). */
    public static boolean customPipelines() {
        // Returns the flag computed once at class load, so the answer does not change while the
        // game runs.
        return CUSTOM_PIPELINES_COMPATIBLE;
    }

    // GPU particle pipelines: alpha-blended, no culling; the glow variant uses a lower alpha cutout.
    public static final RenderPipeline PARTICLE_GPU_PIPELINE = particleGpu("particle_gpu", false);
    /**
     * Both particle pipelines are built eagerly at class load by particleGpu.
     */
    public static final RenderPipeline PARTICLE_GPU_GLOW_PIPELINE = particleGpu("particle_gpu_glow", true);

    /**
     * Builds a GPU particle pipeline. The glow variant lowers ALPHA_CUTOUT from 0.1 to 0.02, sets
     * DECO_GPU_PARTICLE to 8192 instead of 0 and adds DECO_GLOW.
     */
    private static RenderPipeline particleGpu(String name, boolean glow) {
        var b = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_" + name))
                .withShaderDefine("ALPHA_CUTOUT", glow ? 0.02f : 0.1f)
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("DECO_GPU_PARTICLE", glow ? 8192 : 0)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false);
        // The chain's result is reassigned so the conditional define is kept before build.
        if (glow) b = b.withShaderDefine("DECO_GLOW", 1.0f);
        return b.build();
    }

    // Glow pipeline: alpha-blended, low alpha cutout, no culling.
    public static final RenderPipeline GLOW_PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_particle_glow"))
            .withShaderDefine("ALPHA_CUTOUT", 0.02f)
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("DECO_GLOW", 1.0f)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .build();

    // Dithered density-fade pipeline.
    public static final RenderPipeline DITHER_PIPELINE =
            block("dither").withShaderDefine("DECO_DITHER_FADE").build();

    /**
     * Same as CUTOUT_PIPELINE plus DECO_SKINNED, under its own location name.
     */
    public static final RenderPipeline CUTOUT_SKINNED_PIPELINE = block("cutout_skinned")
            .withShaderDefine("DECO_SKINNED").build();
    /**
     * Dither twin, carrying both DECO_DITHER_FADE and DECO_SKINNED.
     */
    public static final RenderPipeline DITHER_SKINNED_PIPELINE = block("dither_skinned")
            .withShaderDefine("DECO_DITHER_FADE").withShaderDefine("DECO_SKINNED").build();

    /** GPU-skinned twin of a block pipeline, or null when GPU skinning is off
     *  or the pipeline has no skinned twin. */
    public static @Nullable RenderPipeline skinned(RenderPipeline pipeline) {
        // The gpuSkinning switch is checked first, so with it off even a pipeline that has a twin
        // returns null.
        if (!DecocraftClientMixinPlugin.gpuSkinning()) return null;
        // Matching is by identity: only these exact static instances map to a twin.
        if (pipeline == CUTOUT_PIPELINE) return CUTOUT_SKINNED_PIPELINE;
        if (pipeline == DITHER_PIPELINE) return DITHER_SKINNED_PIPELINE;
        // Every other pipeline, including the translucent and OIT ones, has no skinned twin.
        return null;
    }

    /**
     * Returns a memoized factory. The first call for a texture id builds the render type, and
     * later calls with an equal id return that same instance, so each layer and texture pair maps
     * to one render type.
     */
    private static Function<Identifier, RenderType> layer(String name, RenderPipeline pipeline,
                                                          boolean sort) {
        // Memoized per texture id.
        return Util.memoize(texture -> {
            // Every block layer samples the given texture as Sampler0, uses the lightmap and draws
            // outlines.
            var b = RenderSetup.builder(pipeline)
                    .withTexture("Sampler0", texture)
                    .useLightmap()
                    .affectsCrumbling() // breaking crack overlay paints over the mesh
            ;
            // Only the alpha-blended layers, TRANSLUCENT and GLOW, ask for sorting; cutout and
            // dither draw unsorted.
            if (sort) b = b.sortOnUpload(); // triangle sort per upload
            // All textures of one layer share the name decocraft_block_ plus the layer name and
            // differ only in the texture bound in the setup.
            return RenderType.create("decocraft_block_" + name,
                    b.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE).createRenderSetup());
        });
    }

    /**
     * One factory per block layer, each wrapping its pipeline. The accessors below call into these
     * only when CUSTOM_PIPELINES_COMPATIBLE is true.
     */
    private static final Function<Identifier, RenderType> CUTOUT =
            layer("cutout", CUTOUT_PIPELINE, false);
    private static final Function<Identifier, RenderType> TRANSLUCENT =
            layer("translucent", TRANSLUCENT_PIPELINE, true);
    private static final Function<Identifier, RenderType> DITHER =
            layer("dither", DITHER_PIPELINE, false);
    /**
     * Named from particle_glow, which gives the render type name decocraft_block_particle_glow.
     */
    private static final Function<Identifier, RenderType> GLOW =
            layer("particle_glow", GLOW_PIPELINE, true);

    // Under Iris/Oculus the shader pack handles shading, so fall back to the stock entity RenderTypes.
    private static final boolean CUSTOM_PIPELINES_COMPATIBLE = computeCompatible();

    /**
     * Runs once during static initialization and checks for the mod ids iris and oculus.
     */
    private static boolean computeCompatible() {
        // A null mod list skips the check and counts as compatible.
        ModList modList = ModList.get();
        if (modList != null && (modList.isLoaded("iris") || modList.isLoaded("oculus"))) {
            // Logged once, since the result is kept in the static flag.
            Decocraft.LOGGER.info("Decocraft block shading: Iris/Oculus detected, "
                    + "using stock entity render types and deferring diffuse to the shader pack");
            return false;
        }
        // With neither mod present, the custom pipelines are used.
        return true;
    }

    /** True when Decocraft's own shading is in use; false under Iris/Oculus. */
    public static boolean shadingIsOurs() {
        // Returns the same flag as customPipelines.
        return CUSTOM_PIPELINES_COMPATIBLE;
    }

    /** Opaque/cutout layer for an atlas texture (alpha-tested; not translucency-sorted). */
    public static RenderType cutout(Identifier texture) {
        // Under Iris/Oculus the stock entity cutout type is used with the same texture, so callers
        // never receive null here.
        return CUSTOM_PIPELINES_COMPATIBLE ? CUTOUT.apply(texture) : RenderTypes.entityCutout(texture);
    }

    /** Translucency-sorted layer for an atlas texture; use for DecoTranslucency.glass meshes. */
    public static RenderType translucent(Identifier texture) {
        // The fallback is the stock entityTranslucent type for the same texture, so glass meshes
        // still reach a blended layer.
        return CUSTOM_PIPELINES_COMPATIBLE ? TRANSLUCENT.apply(texture) : RenderTypes.entityTranslucent(texture);
    }

    /** Dithered density-fade layer. */
    public static RenderType dither(Identifier texture) {
        // null = no dither path: under Iris/Oculus or with PBR disabled.
        return CUSTOM_PIPELINES_COMPATIBLE && Config.pbrEnabled ? DITHER.apply(texture) : null;
    }

    /** Glow layer; null under Iris/Oculus or with PBR disabled. */
    public static RenderType glow(Identifier texture) {
        // Config.pbrEnabled is read on every call, so toggling it switches between the memoized
        // glow type and null on the next call; callers must check for null.
        return CUSTOM_PIPELINES_COMPATIBLE && Config.pbrEnabled ? GLOW.apply(texture) : null;
    }

    /** Translucent layer when transparency is set, cutout otherwise. */
    public static RenderType forTransparency(Identifier texture, boolean transparency) {
        // A false flag gives the cutout layer, as CompositeRenderer.bones requests; true gives the
        // translucency-sorted layer. Each keeps its own Iris/Oculus fallback.
        return transparency ? translucent(texture) : cutout(texture);
    }
}
