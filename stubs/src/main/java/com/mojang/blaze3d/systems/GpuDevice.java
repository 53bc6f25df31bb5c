// Stand-in of the host (Minecraft): the graphics device: makes textures, views, samplers, buffers, command encoders and compiled pipelines.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public interface GpuDevice {
    CommandEncoder createCommandEncoder();

    GpuSampler createSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
        int maxAnisotropy, OptionalDouble maxLod);

    GpuTexture createTexture(@Nullable Supplier<String> label, int usage, TextureFormat format, int width, int height,
        int depthOrLayers, int mipLevels);

    GpuTexture createTexture(@Nullable String label, int usage, TextureFormat format, int width, int height,
        int depthOrLayers, int mipLevels);

    GpuTextureView createTextureView(GpuTexture texture);

    GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels);

    GpuBuffer createBuffer(@Nullable Supplier<String> label, int usage, long size);

    GpuBuffer createBuffer(@Nullable Supplier<String> label, int usage, ByteBuffer data);

    CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline);

    void clearPipelineCache();

    int getMaxTextureSize();
}
