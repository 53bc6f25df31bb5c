// Stand-in of the host (Minecraft): writes vertices in a format's layout into a byte buffer builder and builds them into mesh data.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int vertexSize;
    private final int initialElementsToFill;
    private int vertexOffset = -1;
    private int vertices;
    private int elementsToFill;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        if (!format.contains(VertexFormatElement.POSITION)) {
            throw new IllegalArgumentException("Cannot build mesh with no position element");
        }
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        this.vertexSize = format.getVertexSize();
        this.initialElementsToFill = format.getElementsMask() & ~VertexFormatElement.POSITION.mask();
    }

    public @Nullable MeshData build() {
        ensureBuilding();
        endLastVertex();
        building = false;
        if (vertices == 0) {
            return null;
        }
        ByteBufferBuilder.Result result = buffer.build();
        if (result == null) {
            return null;
        }
        int indexCount = mode.indexCount(vertices);
        return new MeshData(result, new MeshData.DrawState(format, vertices, indexCount, mode, VertexFormat.IndexType.least(indexCount)));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }

    private void ensureBuilding() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
    }

    private void endLastVertex() {
        if (vertices != 0 && elementsToFill != 0) {
            List<String> missing = new ArrayList<>();
            for (VertexFormatElement element : format.getElements()) {
                if ((elementsToFill & element.mask()) != 0) {
                    missing.add(format.getElementName(element));
                }
            }
            throw new IllegalStateException("Missing elements in vertex: " + String.join(", ", missing));
        }
    }

    /** The absolute offset of the element in the current vertex, or -1 when the format lacks it or it is already set. */
    private int beginElement(VertexFormatElement element) {
        if ((elementsToFill & element.mask()) == 0) {
            return -1;
        }
        elementsToFill &= ~element.mask();
        return vertexOffset + format.getOffset(element);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        endLastVertex();
        vertexOffset = buffer.reserve(vertexSize);
        vertices++;
        ByteBuffer data = buffer.storage();
        int position = vertexOffset + format.getOffset(VertexFormatElement.POSITION);
        data.putFloat(position, x);
        data.putFloat(position + 4, y);
        data.putFloat(position + 8, z);
        elementsToFill = initialElementsToFill;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        int at = beginElement(VertexFormatElement.COLOR);
        if (at != -1) {
            ByteBuffer data = buffer.storage();
            data.put(at, (byte) r);
            data.put(at + 1, (byte) g);
            data.put(at + 2, (byte) b);
            data.put(at + 3, (byte) a);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
        return setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int at = beginElement(VertexFormatElement.UV0);
        if (at != -1) {
            ByteBuffer data = buffer.storage();
            data.putFloat(at, u);
            data.putFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return putShorts(VertexFormatElement.UV1, u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return putShorts(VertexFormatElement.UV2, u, v);
    }

    private VertexConsumer putShorts(VertexFormatElement element, int u, int v) {
        int at = beginElement(element);
        if (at != -1) {
            ByteBuffer data = buffer.storage();
            data.putShort(at, (short) u);
            data.putShort(at + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int at = beginElement(VertexFormatElement.NORMAL);
        if (at != -1) {
            ByteBuffer data = buffer.storage();
            data.put(at, normalByte(x));
            data.put(at + 1, normalByte(y));
            data.put(at + 2, normalByte(z));
        }
        return this;
    }

    private static byte normalByte(float value) {
        return (byte) ((int) (Math.clamp(value, -1.0F, 1.0F) * 127.0F) & 0xFF);
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        int at = beginElement(VertexFormatElement.LINE_WIDTH);
        if (at != -1) {
            buffer.storage().putFloat(at, width);
        }
        return this;
    }
}
