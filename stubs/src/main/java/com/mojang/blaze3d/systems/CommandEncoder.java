// Stand-in of the host (Minecraft): records work for the device: render passes, clears, writes into buffers and textures, and the frame's present.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public interface CommandEncoder {
    RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor);

    RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
        @Nullable GpuTextureView depthTexture, OptionalDouble clearDepth);

    void clearColorTexture(GpuTexture texture, int argb);

    void clearDepthTexture(GpuTexture texture, double depth);

    void writeToBuffer(GpuBufferSlice destination, ByteBuffer data);

    void writeToTexture(GpuTexture destination, NativeImage source, int mipLevel, int depthOrLayer, int destX, int destY,
        int width, int height, int sourceX, int sourceY);

    void writeToTexture(GpuTexture destination, ByteBuffer source, NativeImage.Format format, int mipLevel, int depthOrLayer,
        int destX, int destY, int width, int height);

    void presentTexture(GpuTextureView textureView);
}
