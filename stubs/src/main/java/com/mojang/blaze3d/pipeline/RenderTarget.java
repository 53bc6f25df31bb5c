// Stand-in of the host (Minecraft): a framebuffer: a colour texture and, when it uses depth, a depth texture, with views; the main one is shown at the end of each frame.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import org.jspecify.annotations.Nullable;

public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    protected final String label;
    protected @Nullable GpuTexture colorTexture;
    protected @Nullable GpuTextureView colorTextureView;
    protected @Nullable GpuTexture depthTexture;
    protected @Nullable GpuTextureView depthTextureView;

    public RenderTarget(@Nullable String label, boolean useDepth) {
        this.label = label == null ? "FBO" : label;
        this.useDepth = useDepth;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    public void destroyBuffers() {
        if (depthTextureView != null) {
            depthTextureView.close();
            depthTextureView = null;
        }
        if (depthTexture != null) {
            depthTexture.close();
            depthTexture = null;
        }
        if (colorTextureView != null) {
            colorTextureView.close();
            colorTextureView = null;
        }
        if (colorTexture != null) {
            colorTexture.close();
            colorTexture = null;
        }
    }

    /**
     * Takes any size here; the real method throws IllegalArgumentException when width or height is
     * zero or less, or above the device's maximum texture size.
     */
    public void createBuffers(int width, int height) {
        GpuDevice device = RenderSystem.getDevice();
        this.width = width;
        this.height = height;
        if (useDepth) {
            depthTexture = device.createTexture(() -> label + " / Depth",
                GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC,
                TextureFormat.DEPTH32, width, height, 1, 1);
            depthTextureView = device.createTextureView(depthTexture);
        }
        colorTexture = device.createTexture(() -> label + " / Color",
            GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC,
            TextureFormat.RGBA8, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
    }

    /** Shows the colour texture as the frame: the device's command encoder presents it. */
    public void blitToScreen() {
        RenderSystem.getDevice().createCommandEncoder().presentTexture(colorTextureView);
    }

    public @Nullable GpuTexture getColorTexture() {
        return colorTexture;
    }

    public @Nullable GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public @Nullable GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public @Nullable GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
