// Stand-in of the host (Minecraft): one pass drawing into a colour (and depth) target with a pipeline, textures, uniforms and buffers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.jspecify.annotations.Nullable;

public interface RenderPass extends AutoCloseable {
    void setPipeline(RenderPipeline pipeline);

    void bindTexture(String name, @Nullable GpuTextureView textureView, @Nullable GpuSampler sampler);

    void setUniform(String name, GpuBuffer buffer);

    void setUniform(String name, GpuBufferSlice bufferSlice);

    void setVertexBuffer(int slot, GpuBuffer vertexBuffer);

    void setIndexBuffer(GpuBuffer indexBuffer, VertexFormat.IndexType indexType);

    void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount);

    @Override
    void close();
}
