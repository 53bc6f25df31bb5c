// Stand-in of the host (Minecraft): the vertices (and optional indices) one build of a buffer builder produced, with how to draw them.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    private @Nullable ByteBufferBuilder.Result indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer.byteBuffer();
    }

    public @Nullable ByteBuffer indexBuffer() {
        return indexBuffer != null ? indexBuffer.byteBuffer() : null;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
        vertexBuffer.close();
        if (indexBuffer != null) {
            indexBuffer.close();
        }
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) {
    }
}
