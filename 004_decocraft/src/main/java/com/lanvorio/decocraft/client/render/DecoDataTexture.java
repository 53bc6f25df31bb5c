/*
 * Wraps a one-layer, one-mip 2D texture and its view; the bytes per texel come from the format's
 * block size. upload() copies rows from the same row offset in the source buffer, while uploadAt()
 * copies from the start of the source. Both go through copyRows, which stages the bytes in the
 * encoder's transient memory and copies them into the texture. close() releases the view before
 * the texture.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * A small 2D texture that shaders read data from, updated row by row from a CPU-side buffer.
 */
public final class DecoDataTexture implements AutoCloseable {

    private final GpuTexture texture;
    private final GpuTextureView view;
    private final int width;
    private final int rows;
    private final int texelBytes;

    private DecoDataTexture(GpuTexture texture, GpuTextureView view, int width, int rows, int texelBytes) {
        this.texture = texture;
        this.view = view;
        this.width = width;
        this.rows = rows;
        this.texelBytes = texelBytes;
    }

    public static DecoDataTexture create(String label, GpuFormat format, int width, int rows) {
        GpuTexture texture = RenderSystem.getDevice().createTexture(() -> label, 5, format, width, rows, 1, 1);
        return new DecoDataTexture(texture, RenderSystem.getDevice().createTextureView(texture), width, rows, format.blockSize());
    }

    public GpuTextureView view() {
        return view;
    }

    public int rows() {
        return rows;
    }

    public void upload(Buffer data, int first, int count) {
        if (count <= 0) {
            return;
        }
        // Example: width 64 and 16 bytes per texel give 1024 bytes per row; first = 3 then starts
        // 3072 bytes in. memAddress0 uses the buffer's base address and ignores its position.
        long rowBytes = (long) width * texelBytes;
        long address = MemoryUtil.memAddress0(data) + first * rowBytes;
        // The byte length is cast to int, so a single upload must stay below 2 GiB.
        copyRows(MemoryUtil.memByteBuffer(address, (int) (count * rowBytes)), first, count);
    }

    /** Copies {@code count} rows from the start of {@code data} into the rows starting at {@code dest}. */
    public void uploadAt(Buffer data, int dest, int count) {
        if (count <= 0) {
            return;
        }
        // The byte count is computed in long before the int cast.
        copyRows(MemoryUtil.memByteBuffer(MemoryUtil.memAddress0(data), (int) ((long) count * width * texelBytes)), dest, count);
    }

    private void copyRows(ByteBuffer bytes, int dest, int count) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        GpuBufferSlice staged = encoder.transientMemory().uploadStaging(bytes, texelBytes, 16);
        // Copies a width × count region into mip 0, covering rows dest through dest + count - 1.
        encoder.copyBufferToTexture(staged, 0, 0, width, count, texture, 0, dest, width, count, 0, 0);
    }

    public void bind(RenderPass pass, String name) {
        // Always uses the nearest, clamp-to-edge sampler, so shaders read exact texels without
        // filtering.
        pass.setUniform(name, view, nearest());
    }

    public static GpuSampler nearest() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    @Override
    public void close() {
        // The view is closed before the texture it wraps.
        view.close();
        texture.close();
    }
}
