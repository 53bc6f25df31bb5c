// Stand-in of the host (Minecraft): the layout of one vertex (elements in order with their byte offsets), the primitive modes and index types.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class VertexFormat {
    public static final int UNKNOWN_ELEMENT = -1;

    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int vertexSize;
    private final int elementsMask;
    private final int[] offsetsByElement = new int[32];
    private @Nullable GpuBuffer immediateDrawVertexBuffer;

    VertexFormat(List<VertexFormatElement> elements, List<String> names, List<Integer> offsets, int vertexSize) {
        this.elements = elements;
        this.names = names;
        this.vertexSize = vertexSize;
        int mask = 0;
        java.util.Arrays.fill(offsetsByElement, UNKNOWN_ELEMENT);
        for (int i = 0; i < elements.size(); i++) {
            VertexFormatElement element = elements.get(i);
            offsetsByElement[element.id()] = offsets.get(i);
            mask |= element.mask();
        }
        this.elementsMask = mask;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public List<String> getElementAttributeNames() {
        return names;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public int getOffset(VertexFormatElement element) {
        return offsetsByElement[element.id()];
    }

    public boolean contains(VertexFormatElement element) {
        return (elementsMask & element.mask()) != 0;
    }

    public int getElementsMask() {
        return elementsMask;
    }

    public String getElementName(VertexFormatElement element) {
        int i = elements.indexOf(element);
        if (i < 0) {
            throw new IllegalArgumentException(element + " is not contained in format");
        }
        return names.get(i);
    }

    /** Copies the vertices into this format's shared buffer for immediate draws (grown when too small) and returns it. */
    public GpuBuffer uploadImmediateVertexBuffer(ByteBuffer data) {
        int size = data.remaining();
        if (immediateDrawVertexBuffer == null || immediateDrawVertexBuffer.isClosed() || immediateDrawVertexBuffer.size() < size) {
            if (immediateDrawVertexBuffer != null) {
                immediateDrawVertexBuffer.close();
            }
            immediateDrawVertexBuffer = RenderSystem.getDevice().createBuffer(() -> "Immediate vertex buffer for " + this,
                GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, data);
        } else {
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(immediateDrawVertexBuffer.slice(0, size), data);
        }
        return immediateDrawVertexBuffer;
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final List<Integer> offsets = new ArrayList<>();
        private int offset;

        Builder() {
        }

        public Builder add(String name, VertexFormatElement element) {
            elements.add(element);
            names.add(name);
            offsets.add(offset);
            offset += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            offset += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(List.copyOf(elements), List.copyOf(names), List.copyOf(offsets), offset);
        }
    }

    public enum IndexType {
        SHORT(2),
        INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }

        public static IndexType least(int indexCount) {
            return (indexCount & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }

    public enum Mode {
        LINES(2, 2, false),
        DEBUG_LINES(2, 2, false),
        DEBUG_LINE_STRIP(2, 1, true),
        POINTS(1, 1, false),
        TRIANGLES(3, 3, false),
        TRIANGLE_STRIP(3, 1, true),
        TRIANGLE_FAN(3, 1, true),
        QUADS(4, 4, false);

        public final int primitiveLength;
        public final int primitiveStride;
        public final boolean connectedPrimitives;

        Mode(int primitiveLength, int primitiveStride, boolean connectedPrimitives) {
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
            this.connectedPrimitives = connectedPrimitives;
        }

        /** The indices needed to draw this many vertices (quads become two triangles each). */
        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }
}
