/*
 * Draws opaque terrain twice through swapped pipelines: first a variant that only fills depth,
 * then a shading variant that tests EQUAL against that depth without writing it, so shading runs
 * only on the surfaces that ended up nearest. Callers set mode to DEPTH or SHADE around each pass
 * and route every pipeline through pipelineFor, which hands back the vanilla pipeline when mode is
 * OFF. applies gates the feature, and fail turns it off for good after any error.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;
import com.lanvorio.decocraft.mixin.client.RenderPipelinesAccessor;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Stamps the opaque terrain into the depth buffer before it's shaded. Two sub-pipelines per terrain pipeline: depth-only (no color writes) then
 * depth-equal (runs the shading with an EQUAL depth test and no depth write).
 */
public final class DecoDepthPrepass {

    private DecoDepthPrepass(
    ) {
    }

    public static final int OFF = 0;
    public static final int DEPTH = 1;
    public static final int SHADE = 2;

    /**
     * Read by pipelineFor on every call; fail forces it back to OFF.
     */
    public static int mode = OFF;

    /**
     * Built lazily together, with solidDepth doubling as the flag that says they exist.
     */
    private static RenderPipeline solidDepth, cutoutDepth, solidShade, cutoutShade;
    private static RenderPipeline solidDepthMulti, cutoutDepthMulti, solidShadeMulti, cutoutShadeMulti;
    /**
     * Once set it is never cleared here, so applies stays false from then on.
     */
    private static boolean broken;

    /**
     * Whether the pre-pass may run at all right now: it hasn't failed before, the config enables it and PBR, and the PBR mixins are loaded.
     */
    public static boolean applies() {
        return !broken
                && Config.terrainDepthPrepass
                && Config.pbrEnabled
                && DecocraftClientMixinPlugin.PBR;
    }

    /**
     * Parks the pre-pass permanently after a failure (logged once) and falls back to the plain terrain path.
     */
    public static void fail(Throwable e) {
        if (!broken) {
            broken = true;
            Decocraft.LOGGER.error("Decocraft: terrain depth pre-pass failed, drawing terrain without it", e);
        }
        // Reset even when already broken, so a failure in the middle of a pass ends that pass.
        mode = OFF;
    }

    private static RenderPipeline build(String name, float cutout, boolean depthOnly, boolean multiDraw) {
        // multiDraw picks the multidraw terrain snippet, and the name becomes a path in the
        // decocraft namespace, such as "pipeline/solid_terrain_depth".
        RenderPipeline.Builder b = RenderPipeline.builder(multiDraw ? RenderPipelinesAccessor.decocraft$multidrawTerrainSnippet()
                        : RenderPipelinesAccessor.decocraft$terrainSnippet())
                .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/" + name));
        // A cutout of 0 adds no ALPHA_CUTOUT define, so the solid variants keep every fragment;
        // the cutout variants pass 0.5.
        if (cutout > 0) {
            b.withShaderDefine("ALPHA_CUTOUT", cutout);
        }
        if (depthOnly) {
            b.withShaderDefine("DECO_DEPTH_ONLY");
            // depth-only writes no color: no blend and an empty write mask
            b.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0));
        } else {
            b.withShaderDefine("DECO_DEPTH_EQUAL");
            // depth test EQUAL + no write, so only the pixels stamped by the depth pass shade
            b.withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false));
        }
        return b.build();
    }

    /**
     * Routes a vanilla terrain pipeline to its pre-pass variant for the current mode. Passes any other pipeline through untouched, so callers can route
     * unconditionally.
     *
     * <p>Builds all eight variants together on first use; if any build fails, none are kept and the next call tries again.
     */
    public static RenderPipeline pipelineFor(RenderPipeline vanilla) {
        if (mode == OFF) {
            return vanilla;
        }
        // A null solidDepth means not yet built, or the last attempt failed.
        if (solidDepth == null) {
            try {
                solidDepth = build("solid_terrain_depth", 0f, true, false);
                cutoutDepth = build("cutout_terrain_depth", 0.5f, true, false);
                solidShade = build("solid_terrain_shade", 0f, false, false);
                cutoutShade = build("cutout_terrain_shade", 0.5f, false, false);
                solidDepthMulti = build("solid_terrain_multidraw_depth", 0f, true, true);
                cutoutDepthMulti = build("cutout_terrain_multidraw_depth", 0.5f, true, true);
                solidShadeMulti = build("solid_terrain_multidraw_shade", 0f, false, true);
                cutoutShadeMulti = build("cutout_terrain_multidraw_shade", 0.5f, false, true);
            } catch (RuntimeException e) {
                // Only the sentinel is reset; any variants that did build are simply rebuilt and
                // overwritten on the next try.
                solidDepth = null;
                throw e;
            }
        }
        // Pipelines are matched by identity. For example, DEPTH mode with SOLID_TERRAIN returns
        // solidDepth, and SHADE mode returns solidShade.
        if (vanilla == RenderPipelines.SOLID_TERRAIN) {
            return mode == DEPTH ? solidDepth : solidShade;
        }
        if (vanilla == RenderPipelines.CUTOUT_TERRAIN) {
            return mode == DEPTH ? cutoutDepth : cutoutShade;
        }
        if (vanilla == RenderPipelines.SOLID_TERRAIN_MULTIDRAW) {
            return mode == DEPTH ? solidDepthMulti : solidShadeMulti;
        }
        if (vanilla == RenderPipelines.CUTOUT_TERRAIN_MULTIDRAW) {
            return mode == DEPTH ? cutoutDepthMulti : cutoutShadeMulti;
        }
        return vanilla;
    }
}
