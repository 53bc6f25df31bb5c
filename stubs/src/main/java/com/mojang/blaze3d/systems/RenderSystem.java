// Stand-in of the host (Minecraft): the render thread's global state: the device (made on first use, no window needed), the model-view stack, the projection uniform, shared index buffers, samplers and per-draw uniforms.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.nio.ByteOrder;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

public class RenderSystem {
    public static @Nullable GpuTextureView outputColorTextureOverride;
    public static @Nullable GpuTextureView outputDepthTextureOverride;

    private static @Nullable GpuDevice device;
    private static @Nullable SamplerCache samplerCache;
    private static @Nullable DynamicUniforms dynamicUniforms;
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static @Nullable GpuBufferSlice projectionMatrixBuffer;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static final AutoStorageIndexBuffer SHARED_SEQUENTIAL = new AutoStorageIndexBuffer(1, 1, IntConsumer::accept);
    private static final AutoStorageIndexBuffer SHARED_SEQUENTIAL_QUAD = new AutoStorageIndexBuffer(4, 6, (consumer, first) -> {
        consumer.accept(first);
        consumer.accept(first + 1);
        consumer.accept(first + 2);
        consumer.accept(first + 2);
        consumer.accept(first + 3);
        consumer.accept(first);
    });

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        // The device is made on the first call here, while the real getDevice throws
        // IllegalStateException until the renderer has been initialised with a window.
        if (device == null) {
            device = new GlDevice(RenderSystem::shaderFromPacks);
        }
        return device;
    }

    /** The game's shaders are read from the resource packs: shaders/<path>.vsh or .fsh. */
    private static @Nullable String shaderFromPacks(Identifier id, ShaderType type) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
            .getResource(Identifier.fromNamespaceAndPath(id.getNamespace(), "shaders/" + id.getPath() + type.extension()));
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream in = resource.get().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static SamplerCache getSamplerCache() {
        if (samplerCache == null) {
            samplerCache = new SamplerCache();
        }
        return samplerCache;
    }

    public static DynamicUniforms getDynamicUniforms() {
        if (dynamicUniforms == null) {
            dynamicUniforms = new DynamicUniforms();
        }
        return dynamicUniforms;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static Matrix4fc getModelViewMatrix() {
        return MODEL_VIEW_STACK;
    }

    public static void setProjectionMatrix(GpuBufferSlice projectionMatrixBuffer, ProjectionType type) {
        RenderSystem.projectionMatrixBuffer = projectionMatrixBuffer;
        RenderSystem.projectionType = type;
    }

    public static @Nullable GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionMatrixBuffer;
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }

    /** Binds the frame-wide uniforms that are set (the projection). */
    public static void bindDefaultUniforms(RenderPass pass) {
        // Binds only the projection; the real method also binds the fog, globals and lighting
        // uniforms when they are set.
        if (projectionMatrixBuffer != null) {
            pass.setUniform("Projection", projectionMatrixBuffer);
        }
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        return switch (mode) {
            // LINES falls through to the plain sequential buffer here, while the real class gives
            // LINES its own buffer with a line index pattern.
            case QUADS -> SHARED_SEQUENTIAL_QUAD;
            default -> SHARED_SEQUENTIAL;
        };
    }

    /** An index buffer of a fixed pattern (e.g. two triangles per quad), grown to the largest count asked for. */
    public static final class AutoStorageIndexBuffer {
        private final int vertexStride;
        private final int indexStride;
        private final IndexGenerator generator;
        private @Nullable GpuBuffer buffer;
        private VertexFormat.IndexType type = VertexFormat.IndexType.SHORT;
        private int indexCount;

        AutoStorageIndexBuffer(int vertexStride, int indexStride, IndexGenerator generator) {
            this.vertexStride = vertexStride;
            this.indexStride = indexStride;
            this.generator = generator;
        }

        public boolean hasStorage(int indexCount) {
            return indexCount <= this.indexCount;
        }

        public GpuBuffer getBuffer(int indexCount) {
            ensureStorage(indexCount);
            return buffer;
        }

        private void ensureStorage(int neededIndexCount) {
            if (buffer != null && hasStorage(neededIndexCount)) {
                return;
            }
            // The buffer grows to about one and a half times the request plus one stride, while
            // the real buffer takes twice the request, rounded up to the stride. For example, 60
            // quad indices give 96 here (64 vertices, short indices) and 120 in the real class.
            int count = Math.max(neededIndexCount, indexStride);
            count = (count + indexStride - 1) / indexStride * indexStride;
            count = count * 3 / 2 / indexStride * indexStride + indexStride;
            int vertexCount = count / indexStride * vertexStride;
            VertexFormat.IndexType newType = VertexFormat.IndexType.least(vertexCount);
            ByteBuffer data = ByteBuffer.allocateDirect(count * newType.bytes).order(ByteOrder.nativeOrder());
            IntConsumer writer = newType == VertexFormat.IndexType.SHORT ? i -> data.putShort((short) i) : data::putInt;
            for (int first = 0; first < vertexCount; first += vertexStride) {
                generator.accept(writer, first);
            }
            data.flip();
            if (buffer != null) {
                buffer.close();
            }
            buffer = getDevice().createBuffer(() -> "Auto Storage index buffer", GpuBuffer.USAGE_INDEX, data);
            type = newType;
            indexCount = count;
        }

        public VertexFormat.IndexType type() {
            return type;
        }

        interface IndexGenerator {
            void accept(IntConsumer consumer, int firstVertex);
        }
    }
}
