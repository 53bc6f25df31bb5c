/*
 * Opens render passes on Decocraft's own textures with a layout chosen from the views' formats, so
 * the layout always agrees with what is attached. layout() reuses vanilla's two layouts for RGBA8
 * colour with D32 depth or no depth, and otherwise caches a simple layout per format pair. Both
 * open overloads go through it and a new command encoder. compiled() then fetches the pipeline
 * variant for whichever subpass the opened pass is in.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderPassLayouts;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/**
 * Opens render passes for our own targets with a layout matching their formats.
 */
public final class DecoPasses {
    /** Layouts for format pairs vanilla has none for, keyed by colour and depth format. */
    private static final Map<String, RenderPassLayout> LAYOUTS = new ConcurrentHashMap<>();

    private DecoPasses() {}

    /**
     * Uses vanilla's layout for RGBA8 colour with D32 depth or no depth, and otherwise a cached simple layout for
     * the formats of the given views.
     */
    public static RenderPassLayout layout(GpuTextureView color, @Nullable GpuTextureView depth) {
        GpuFormat colour = color.texture().getFormat();
        GpuFormat stencil = depth == null ? null : depth.texture().getFormat();
        if (colour == GpuFormat.RGBA8_UNORM && stencil == GpuFormat.D32_FLOAT) {
            return RenderPassLayouts.COLOR_DEPTH;
        }
        if (colour == GpuFormat.RGBA8_UNORM && stencil == null) {
            return RenderPassLayouts.COLOR_ONLY;
        }
        // The key joins both formats, so a colour format alone and the same format with a depth
        // format get separate layouts; computeIfAbsent on the concurrent map builds each at most
        // once even when called concurrently.
        return LAYOUTS.computeIfAbsent(colour + "+" + stencil, key -> stencil == null
                ? RenderPassLayout.simple("Decocraft " + key, colour)
                : RenderPassLayout.simple("Decocraft " + key, colour, stencil));
    }

    public static RenderPass open(
            Supplier<String> label,
            GpuTextureView color,
            Optional<Vector4fc> clear,
            @Nullable GpuTextureView depth,
            OptionalDouble depthClear) {
        RenderPassLayout layout = layout(color, depth);
        // Each call creates a fresh command encoder; when depth is null the depth-less form is
        // used and depthClear is ignored.
        return depth == null
                ? RenderSystem.getDevice().createCommandEncoder().createRenderPass(label, layout, color, clear)
                : RenderSystem.getDevice().createCommandEncoder().createRenderPass(label, layout, color, clear, depth, depthClear);
    }

    /** Colour-only pass. */
    public static RenderPass open(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clear) {
        // A null depth makes layout() pick COLOR_ONLY for RGBA8 colour, or a colour-only simple
        // layout for any other format.
        return open(label, color, clear, null, OptionalDouble.empty());
    }

    /** The pipeline compiled for the pass's active subpass. */
    public static CompiledRenderPipeline compiled(RenderPass pass, RenderPipeline pipeline) {
        // Pipelines are compiled per subpass, so the result is only valid for binding within this
        // pass's current subpass.
        return RenderSystem.getCompiledPipeline(pipeline, pass.activeSubpass());
    }
}
