// Stand-in of the host (Minecraft): the per-draw transform uniforms (model-view, colour, model offset, texture matrix), written one block after another into a uniform buffer that is reused from the start each frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

public class DynamicUniforms implements AutoCloseable {
    /** mat4 model-view, vec4 colour, vec3 offset (padded to 16), mat4 texture matrix. */
    public static final int TRANSFORM_UBO_SIZE = 64 + 16 + 16 + 64;
    private static final int ALIGNMENT = 256;
    private static final int INITIAL_BLOCKS = 64;

    private @Nullable GpuBuffer buffer;
    private final List<GpuBuffer> retired = new ArrayList<>();
    private int blocks;
    private int used;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        if (buffer == null || used == blocks) {
            grow();
        }
        ByteBuffer data = ByteBuffer.allocateDirect(TRANSFORM_UBO_SIZE).order(ByteOrder.nativeOrder());
        modelView.get(0, data);
        colorModulator.get(64, data);
        modelOffset.get(80, data);
        textureMatrix.get(96, data);
        GpuBufferSlice slice = buffer.slice((long) used * ALIGNMENT, TRANSFORM_UBO_SIZE);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(slice, data);
        used++;
        return slice;
    }

    private void grow() {
        int newBlocks = buffer == null ? INITIAL_BLOCKS : blocks * 2;
        if (buffer != null) {
            retired.add(buffer);
        }
        buffer = RenderSystem.getDevice().createBuffer(() -> "Dynamic transforms UBO",
            GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, (long) newBlocks * ALIGNMENT);
        blocks = newBlocks;
        used = 0;
    }

    /** Starts the next frame at the first block; buffers outgrown during the frame are released. */
    public void reset() {
        used = 0;
        retired.forEach(GpuBuffer::close);
        retired.clear();
    }

    @Override
    public void close() {
        reset();
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
