// Stand-in of the host (Minecraft): a uniform buffer holding one projection matrix, written again only when the matrix changes.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Keeps one projection matrix in a 64-byte uniform buffer, uploading only when it differs from a
 * copy of the last.
 */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;
    private final GpuBufferSlice bufferSlice;
    private @Nullable Matrix4f lastProjectionMatrix;

    public ProjectionMatrixBuffer(String name) {
        this.buffer = RenderSystem.getDevice().createBuffer(() -> "Projection matrix UBO " + name,
            GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 64);
        this.bufferSlice = buffer.slice(0, 64);
    }

    public GpuBufferSlice getBuffer(Matrix4f projectionMatrix) {
        if (lastProjectionMatrix == null || !lastProjectionMatrix.equals(projectionMatrix)) {
            ByteBuffer data = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
            projectionMatrix.get(data);
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(bufferSlice, data);
            lastProjectionMatrix = new Matrix4f(projectionMatrix);
        }
        return bufferSlice;
    }

    @Override
    public void close() {
        buffer.close();
    }
}
