// Stand-in of the host (Minecraft): a render pass of the GL encoder: it keeps the pipeline, textures, uniforms and buffers, and hands each draw to the encoder.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class GlRenderPass implements RenderPass {
    private final GlCommandEncoder encoder;
    final GpuTextureView colorTexture;
    final @Nullable GpuTextureView depthTexture;
    @Nullable GlRenderPipeline pipeline;
    /**
     * Minecraft's pass also records which uniforms and samplers have changed since the last draw,
     * so that only those are bound again. This stub keeps only the current bindings in these maps
     * and marks no names as changed.
     */
    final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
    final Map<String, TextureViewAndSampler> samplers = new HashMap<>();
    final GpuBuffer[] vertexBuffers = new GpuBuffer[1];
    @Nullable GpuBuffer indexBuffer;
    VertexFormat.IndexType indexType = VertexFormat.IndexType.INT;
    private boolean closed;

    GlRenderPass(GlCommandEncoder encoder, GpuTextureView colorTexture, @Nullable GpuTextureView depthTexture) {
        this.encoder = encoder;
        this.colorTexture = colorTexture;
        this.depthTexture = depthTexture;
    }

    @Override
    public void setPipeline(RenderPipeline pipeline) {
        ensureOpen();
        this.pipeline = encoder.device().getOrCompilePipeline(pipeline);
    }

    @Override
    public void bindTexture(String name, @Nullable GpuTextureView textureView, @Nullable GpuSampler sampler) {
        ensureOpen();
        if (textureView == null) {
            samplers.remove(name);
        } else {
            if (textureView.isClosed()) {
                throw new IllegalArgumentException("Can't bind a closed texture view as " + name);
            }
            samplers.put(name, new TextureViewAndSampler(textureView, sampler));
        }
    }

    @Override
    public void setUniform(String name, GpuBuffer buffer) {
        setUniform(name, buffer.slice());
    }

    @Override
    public void setUniform(String name, GpuBufferSlice bufferSlice) {
        ensureOpen();
        if (bufferSlice.buffer().isClosed()) {
            throw new IllegalStateException("Can't use a closed buffer as uniform " + name);
        }
        uniforms.put(name, bufferSlice);
    }

    @Override
    public void setVertexBuffer(int slot, GpuBuffer vertexBuffer) {
        ensureOpen();
        if (slot < 0 || slot >= vertexBuffers.length) {
            throw new IllegalArgumentException("Vertex buffer slot is out of range: " + slot);
        }
        vertexBuffers[slot] = vertexBuffer;
    }

    @Override
    public void setIndexBuffer(GpuBuffer indexBuffer, VertexFormat.IndexType indexType) {
        ensureOpen();
        this.indexBuffer = indexBuffer;
        this.indexType = indexType;
    }

    @Override
    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        ensureOpen();
        if (pipeline == null) {
            throw new IllegalStateException("Can't draw without a render pipeline");
        }
        if (indexBuffer == null) {
            throw new IllegalStateException("Missing index buffer");
        }
        if (indexBuffer.isClosed()) {
            throw new IllegalStateException("Index buffer has been closed!");
        }
        if (vertexBuffers[0] == null) {
            throw new IllegalStateException("Missing vertex buffer at slot 0");
        }
        if (vertexBuffers[0].isClosed()) {
            throw new IllegalStateException("Vertex buffer at slot 0 has been closed!");
        }
        if ((long) (firstIndex + indexCount) * indexType.bytes > indexBuffer.size()) {
            throw new IllegalStateException("Index range " + firstIndex + "+" + indexCount + " is out of the index buffer");
        }
        encoder.executeDraw(this, baseVertex, firstIndex, indexCount, instanceCount);
    }

    boolean isClosed() {
        return closed;
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Can't use a closed render pass");
        }
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            encoder.finishRenderPass();
        }
    }

    record TextureViewAndSampler(GpuTextureView view, @Nullable GpuSampler sampler) {
    }
}
