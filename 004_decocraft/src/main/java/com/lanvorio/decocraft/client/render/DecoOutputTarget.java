/*
 * Resolves the color and depth views that drawing targets. Each public field overrides its
 * accessor when set; when it is null, the accessor falls back to the main render target of the
 * game renderer.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * The color and depth textures to draw into, falling back to the main render target when none are set.
 */
public final class DecoOutputTarget {

    public static @Nullable GpuTextureView color;
    public static @Nullable GpuTextureView depth;

    private DecoOutputTarget() {
    }

    public static GpuTextureView color() {
        return color != null ? color : Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView();
    }

    public static @Nullable GpuTextureView depth() {
        if (depth != null) {
            return depth;
        }
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Null when the main target has no depth buffer, so callers must handle a missing depth
        // view.
        return main.hasDepth() ? main.getDepthTextureView() : null;
    }
}
