/*
 * Builds and registers, at class load, the render pipelines for decorative blocks, items, GPU
 * particles and skinned models. Each pipeline is a variant of a shared entity-snippet builder and
 * differs in shader defines, blending, depth state and bind-group layout. Render types are then
 * made from these pipelines: block layers get one per texture through memoized factories, and
 * items get a fixed block-atlas type. The public lookups check one flag, computed once from the
 * mod loader. When Iris or Oculus is present, cutout and translucent fall back to the stock entity
 * render types, while dither and glow return null. Static fields initialize top to bottom, so
 * every pipeline exists before the factories that capture it.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.mixin.client.RenderPipelinesAccessor;

import java.util.Optional;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class DecoBlockRenderTypes {
    /**
     * Never instantiated; all access goes through the static fields and methods.
     */
    private DecoBlockRenderTypes() {
    }

    // GPU-particle data textures, bound as a bind group for the particle pipelines.
    private static final BindGroupLayout PARTICLE_DATA = BindGroupLayout.builder()
            .withUniform("DecoParticles", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("DecoParticleEmitters", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("DecoParticleCurves", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    // Skeletal-animation bone textures for the DECO_SKINNED pipelines.
    private static final BindGroupLayout SKIN_DATA = BindGroupLayout.builder()
            .withUniform("DecoBones", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("DecoBoneIds", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /**
     * Shared base for the block pipelines. Each suffix gives a distinct location under
     * decocraft:pipeline/deco_block_, and callers chain further defines, blending or depth state
     * onto the returned builder before build(). Culling is off, so both faces of a quad are drawn,
     * and fragments with alpha below 0.1 are cut out.
     */
    private static RenderPipeline.Builder block(String suffix) {
        // Starts from the entity snippet, reached through a mixin accessor, so every block
        // pipeline inherits that snippet's settings before the deco-specific defines are added.
        return RenderPipeline.builder(RenderPipelinesAccessor.decocraft$entitySnippet())
                .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_block_" + suffix))
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withShaderDefine("NO_OVERLAY")
                // Enables the PBR path in the shared block shader.
                .withShaderDefine("DECO_PBR")
                .withCull(false)
                .withColorTargetState(ColorTargetState.DEFAULT);
    }

    /**
     * Plain cutout pass with the base settings unchanged; skinned() maps it to
     * CUTOUT_SKINNED_PIPELINE.
     */
    public static final RenderPipeline CUTOUT_PIPELINE = RenderPipelines.register(block("cutout").build());

    // Depth-only prepass: color writes are masked off.
    public static final RenderPipeline CUTOUT_DEPTH_PIPELINE = RenderPipelines.register(
            block("cutout_depth")
                    .withShaderDefine("DECO_DEPTH_ONLY")
                    .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
                    .build());

    // Depth-equal color pass: only fragments matching the prepass depth are
    // shaded. Depth test only, no depth write.
    public static final RenderPipeline CUTOUT_SHADE_PIPELINE = RenderPipelines.register(
            block("cutout_shade")
                    .withShaderDefine("DECO_DEPTH_EQUAL")
                    .withShaderDefine("DECO_GHOST")
                    .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
                    .build());

    /**
     * Translucent blending replaces the default color target. Its render types sort on upload (see
     * layer), and it has no skinned twin, so skinned() returns null for it.
     */
    public static final RenderPipeline TRANSLUCENT_PIPELINE = RenderPipelines.register(
            block("translucent")
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .build());

    // Order-independent transparency pipelines.

    // 1) Accumulation: additive blend into a 16-bit float target, depth-tested
    // without depth writes.
    public static final RenderPipeline OIT_ACCUM_PIPELINE = RenderPipelines.register(
            block("oit_accum")
                    .withShaderDefine("DECO_OIT")
                    .withColorTargetState(new ColorTargetState(
                            Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE)),
                            GpuFormat.RGBA16_FLOAT, 15))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build());

    // 2) Solid deco blocks in the OIT pass.
    public static final RenderPipeline OIT_SOLID_PIPELINE = RenderPipelines.register(
            block("oit_solid").withShaderDefine("DECO_OIT_SOLID").build());

    // 3) Revealage: dst *= (1 - src_alpha); multiplicative blend so draw order
    // is irrelevant.
    public static final RenderPipeline OIT_REVEAL_PIPELINE = RenderPipelines.register(
            block("oit_reveal")
                    .withShaderDefine("DECO_OIT_REVEAL")
                    .withColorTargetState(new ColorTargetState(
                            new BlendFunction(
                                    BlendFactor.ZERO,
                                    BlendFactor.ONE_MINUS_SRC_ALPHA)))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build());

    // Standalone-item render, built on the stock ITEM_SNIPPET rather than the
    // entity snippet.
    public static final RenderPipeline ITEM_SOFT_CUTOUT_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.ITEM_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_item_soft_cutout"))
                    .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                    .withShaderDefine("DECO_SOFT_ITEM", 1.0f)
                    .withShaderDefine("DECO_OPAQUE_CUTOUT", 1.0f)
                    .withColorTargetState(ColorTargetState.DEFAULT)
                    .build());

    /**
     * Same as the soft cutout item pipeline, minus DECO_OPAQUE_CUTOUT and with translucent
     * blending in place of the default color target.
     */
    public static final RenderPipeline ITEM_SOFT_TRANSLUCENT_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.ITEM_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_item_soft_translucent"))
                    .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                    .withShaderDefine("DECO_SOFT_ITEM", 1.0f)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .build());

    /**
     * Fixed-texture render type on the block atlas. Unlike the block layers it also enables the
     * overlay, and it is created once at class load rather than per texture.
     */
    public static final RenderType ITEM_SOFT_CUTOUT = RenderType.create(
            "decocraft_item_soft_cutout",
            RenderSetup.builder(ITEM_SOFT_CUTOUT_PIPELINE)
                    .withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
                    .useLightmap()
                    .useOverlay()
                    .affectsCrumbling()
                    .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                    .createRenderSetup()
    );

    /**
     * Translucent counterpart of the item type above; sortOnUpload is added so blended geometry is
     * uploaded in sorted order.
     */
    public static final RenderType ITEM_SOFT_TRANSLUCENT = RenderType.create(
            "decocraft_item_soft_translucent",
            RenderSetup.builder(ITEM_SOFT_TRANSLUCENT_PIPELINE)
                    .withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
                    .useLightmap()
                    .useOverlay()
                    .affectsCrumbling()
                    .sortOnUpload()
                    .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                    .createRenderSetup()
    );

    // GPU particle pipelines. The glow variant uses a lower alpha cutout and
    // adds DECO_GLOW.
    private static RenderPipeline.Builder particleGpu(String suffix, boolean glow) {
        // Both particle variants bind PARTICLE_DATA, blend translucently and draw with culling
        // off. The glow flag makes the DECO_GPU_PARTICLE define 8192, while the plain variant
        // passes 0.
        RenderPipeline.Builder b = RenderPipeline.builder(RenderPipelinesAccessor.decocraft$entitySnippet())
                .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_" + suffix))
                .withShaderDefine("ALPHA_CUTOUT", glow ? 0.02f : 0.1f)
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("DECO_GPU_PARTICLE", glow ? 8192 : 0)
                .withBindGroupLayout(PARTICLE_DATA)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false);
        // DECO_GLOW is added only when glow is true, so the plain variant compiles without that
        // define at all.
        return glow ? b.withShaderDefine("DECO_GLOW", 1.0f) : b;
    }

    /**
     * Built from particleGpu with glow false: location decocraft:pipeline/deco_particle_gpu,
     * cutout 0.1, DECO_GPU_PARTICLE 0, no DECO_GLOW.
     */
    public static final RenderPipeline PARTICLE_GPU_PIPELINE =
            RenderPipelines.register(particleGpu("particle_gpu", false).build());

    /**
     * Glow twin: location decocraft:pipeline/deco_particle_gpu_glow, cutout 0.02,
     * DECO_GPU_PARTICLE 8192, plus DECO_GLOW.
     */
    public static final RenderPipeline PARTICLE_GPU_GLOW_PIPELINE =
            RenderPipelines.register(particleGpu("particle_gpu_glow", true).build());

    // Translucent glow layer for particles, no culling.
    public static final RenderPipeline GLOW_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelinesAccessor.decocraft$entitySnippet())
                    .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_particle_glow"))
                    .withShaderDefine("ALPHA_CUTOUT", 0.02f)
                    .withShaderDefine("NO_CARDINAL_LIGHTING")
                    .withShaderDefine("NO_OVERLAY")
                    .withShaderDefine("DECO_GLOW", 1.0f)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .build());

    // Opaque dither-fade variant of the block pipeline.
    public static final RenderPipeline DITHER_PIPELINE = RenderPipelines.register(
            block("dither").withShaderDefine("DECO_DITHER_FADE").build());

    // Skinned variants of the opaque pipelines, compiled with DECO_SKINNED and
    // the bone bind group.
    public static final RenderPipeline CUTOUT_SKINNED_PIPELINE =
            RenderPipelines.register(block("cutout_skinned").withShaderDefine("DECO_SKINNED")
                    .withBindGroupLayout(SKIN_DATA).build());

    /**
     * Carries both DECO_DITHER_FADE and DECO_SKINNED, so it equals DITHER_PIPELINE plus the bone
     * bind group; skinned(DITHER_PIPELINE) returns it.
     */
    public static final RenderPipeline DITHER_SKINNED_PIPELINE =
            RenderPipelines.register(block("dither_skinned").withShaderDefine("DECO_DITHER_FADE").withShaderDefine("DECO_SKINNED")
                    .withBindGroupLayout(SKIN_DATA).build());

    /** The skinned twin of an opaque pipeline, or null when none exists. */
    public static @Nullable RenderPipeline skinned(RenderPipeline pipeline) {
        // Matches by reference identity, so only these exact registered instances map. For
        // example, TRANSLUCENT_PIPELINE or any OIT pipeline falls through to null.
        if (pipeline == CUTOUT_PIPELINE) return CUTOUT_SKINNED_PIPELINE;
        if (pipeline == DITHER_PIPELINE) return DITHER_SKINNED_PIPELINE;
        return null;
    }

    /**
     * Returns a per-texture factory. Util.memoize caches one RenderType per texture Identifier, so
     * repeated lookups of the same texture return the same instance instead of building a new
     * setup each time. Every render type from one factory shares the name decocraft_block_<name>;
     * they differ only in the texture bound to Sampler0.
     */
    private static Function<Identifier, RenderType> layer(String name, RenderPipeline pipeline, boolean translucent) {
        return Util.memoize((Identifier texture) -> {
            RenderSetup.RenderSetupBuilder b = RenderSetup.builder(pipeline)
                    .withTexture("Sampler0", texture)
                    .useLightmap()
                    .affectsCrumbling();
            // Translucent layers sort geometry on upload so overlapping faces blend in a
            // consistent order; cutout and dither skip the sort.
            if (translucent) {
                b.sortOnUpload();
            }
            return RenderType.create(
                    "decocraft_block_" + name,
                    b.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE).createRenderSetup()
            );
        });
    }

    // True when the custom pipelines are in use (no Iris/Oculus present).
    public static boolean customPipelines() {
        return CUSTOM_PIPELINES_COMPATIBLE;
    }

    /**
     * The four factories are created at class load, but memoize builds a render type only on the
     * first apply for each texture. They are queried only when CUSTOM_PIPELINES_COMPATIBLE is
     * true.
     */
    private static final Function<Identifier, RenderType> DITHER = layer("dither", DITHER_PIPELINE, false);

    /**
     * The glow layer passes translucent true because GLOW_PIPELINE blends translucently, so its
     * geometry is sorted on upload.
     */
    private static final Function<Identifier, RenderType> GLOW = layer("particle_glow", GLOW_PIPELINE, true);

    private static final Function<Identifier, RenderType> CUTOUT = layer("cutout", CUTOUT_PIPELINE, false);

    private static final Function<Identifier, RenderType> TRANSLUCENT = layer("translucent", TRANSLUCENT_PIPELINE, true);

    // Custom pipelines are disabled when Iris or Oculus is loaded.
    private static final boolean CUSTOM_PIPELINES_COMPATIBLE = computeCompatible();

    /**
     * Runs once during static initialization. The result depends only on which mods the loader
     * reports: with a mod id iris or oculus loaded, every lookup below falls back to stock types
     * or null.
     */
    private static boolean computeCompatible() {
        FabricLoader loader = FabricLoader.getInstance();
        if (loader.isModLoaded("iris") || loader.isModLoaded("oculus")) {
            Decocraft.LOGGER.info("Decocraft block shading: Iris/Oculus detected, using stock entity render types and deferring diffuse to the shader pack");
            return false;
        }
        return true;
    }

    /** True when our block-shading pipelines are in use this load; false under
     *  Iris/Oculus. */
    public static boolean shadingIsOurs() {
        // Returns the same flag as customPipelines(). Both read a static final value fixed at
        // class initialization, so the answer never changes afterward.
        return CUSTOM_PIPELINES_COMPATIBLE;
    }

    public static RenderType cutout(Identifier texture) {
        // With the flag off this returns the stock entity cutout type for the same texture, so
        // callers always receive a RenderType.
        return CUSTOM_PIPELINES_COMPATIBLE ? CUTOUT.apply(texture) : RenderTypes.entityCutout(texture);
    }

    public static RenderType translucent(Identifier texture) {
        return CUSTOM_PIPELINES_COMPATIBLE ? TRANSLUCENT.apply(texture) : RenderTypes.entityTranslucent(texture);
    }

    // Null when the custom pipelines are unavailable or PBR is disabled.
    public static RenderType dither(Identifier texture) {
        // Returns null when custom pipelines are off or Config.pbrEnabled is false. The config
        // field is read on every call, so toggling it affects the next lookup, while render types
        // already built stay cached in the factory.
        return CUSTOM_PIPELINES_COMPATIBLE && Config.pbrEnabled ? DITHER.apply(texture) : null;
    }

    public static RenderType glow(Identifier texture) {
        // Same null rules as dither. For example, with Iris loaded, glow(texture) returns null
        // whatever the config says, so callers must check the result.
        return CUSTOM_PIPELINES_COMPATIBLE && Config.pbrEnabled ? GLOW.apply(texture) : null;
    }

    public static RenderType forTransparency(Identifier texture, boolean transparency) {
        // Chooses only by the flag: true gives translucent(texture), false gives cutout(texture),
        // and each applies its own Iris/Oculus fallback.
        return transparency ? translucent(texture) : cutout(texture);
    }
}
