/*
 * Supplies replacement pipelines for vanilla's solid and cutout terrain, chosen by the static mode
 * field. One variant writes depth but no colour, and the other shades with a depth EQUAL test
 * without writing depth. Callers set mode and check applies, then pass each pipeline through
 * pipelineFor, which builds all four variants lazily from the vanilla terrain snippet. fail
 * latches the feature off and resets mode, so terrain falls back to vanilla pipelines.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;
import com.lanvorio.decocraft.mixin.client.RenderPipelinesAccessor;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Terrain depth pre-pass. Depending on {@link #mode}, the solid and cutout terrain
 * pipelines are swapped for a depth only variant with no colour writes, or for a
 * shading variant that tests depth EQUAL without writing depth.
 */
public final class DecoDepthPrepass {

    private DecoDepthPrepass() {}

    /** What this frame's solid and cutout draws are swapped to. */
    public static final int OFF = 0;
    public static final int DEPTH = 1;
    public static final int SHADE = 2;

    /**
     * pipelineFor reads this on every call. fail forces it back to OFF.
     */
    public static int mode = OFF;

    private static RenderPipeline solidDepth;
    private static RenderPipeline cutoutDepth;
    private static RenderPipeline solidShade;
    private static RenderPipeline cutoutShade;
    private static boolean broken;

    public static boolean applies() {
        // All four conditions must hold. Once fail has run, broken stays true and this stays
        // false.
        return !broken && Config.terrainDepthPrepass
            && Config.pbrEnabled && DecocraftClientMixinPlugin.PBR;
    }

    /** Latches off fail safe, terrain draws without the pre-pass from then on. */
    public static void fail(final Throwable e) {
        if (!broken) {
            broken = true;
            Decocraft.LOGGER.error("Decocraft: terrain depth pre-pass failed, drawing terrain without it", e);
        }
        // mode is reset even when the pre-pass was already marked broken.
        mode = OFF;
    }

    private static RenderPipeline build(final String name, final float cutout, final boolean depthOnly) {
        final RenderPipeline.Builder b = RenderPipeline.builder(
            RenderPipelinesAccessor.decocraft$terrainSnippet());
        b.withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/" + name));
        // Cutout variants define ALPHA_CUTOUT as 0.5, and solid variants leave it undefined.
        if (cutout > 0.0F) b.withShaderDefine("ALPHA_CUTOUT", cutout);
        if (depthOnly) {
            // Depth only, no colour target is written.
            b.withShaderDefine("DECO_DEPTH_ONLY");
            b.withColorTargetState(new ColorTargetState(Optional.empty(), 0));
        } else {
            // Shades only the fragments matching the depth already laid down.
            b.withShaderDefine("DECO_DEPTH_EQUAL");
            // A fragment passes only where its depth equals the stored value from the depth pass,
            // and with depth writes off that stored depth stays unchanged.
            b.withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false));
        }
        return b.build();
    }

    /** The pipeline to draw with in the current mode, vanilla's own when off or not terrain. */
    public static RenderPipeline pipelineFor(final RenderPipeline vanilla) {
        if (mode == OFF) return vanilla;
        if (solidDepth == null) {
            // A failed build leaves solidDepth null, so the next call builds them all again.
            try {
                solidDepth = build("solid_terrain_depth", 0.0F, true);
                cutoutDepth = build("cutout_terrain_depth", 0.5F, true);
                solidShade = build("solid_terrain_shade", 0.0F, false);
                cutoutShade = build("cutout_terrain_shade", 0.5F, false);
            } catch (final RuntimeException e) {
                solidDepth = null;
                throw e;
            }
        }
        // Pipelines are matched by identity against vanilla's constants. Any other pipeline passes
        // through unchanged, even in DEPTH or SHADE mode.
        if (vanilla == RenderPipelines.SOLID_TERRAIN) {
            return mode == DEPTH ? solidDepth : solidShade;
        }
        if (vanilla == RenderPipelines.CUTOUT_TERRAIN) return mode == DEPTH ? cutoutDepth : cutoutShade;
        return vanilla;
    }
}
