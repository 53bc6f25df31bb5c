// Stand-in of the host (Minecraft): one attribute of a vertex (position, colour, texture coordinates, normal...).
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(int id, int index, Type type, Usage usage, int count) {
    private static final VertexFormatElement[] BY_ID = new VertexFormatElement[32];

    public static final VertexFormatElement POSITION = register(0, 0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = register(1, 0, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = register(2, 0, Type.FLOAT, Usage.UV, 2);
    public static final VertexFormatElement UV = UV0;
    public static final VertexFormatElement UV1 = register(3, 1, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement UV2 = register(4, 2, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement NORMAL = register(5, 0, Type.BYTE, Usage.NORMAL, 3);
    public static final VertexFormatElement LINE_WIDTH = register(6, 0, Type.FLOAT, Usage.GENERIC, 1);

    /**
     * Minecraft rejects an id outside 0 to 31 with an IllegalArgumentException; this stub has no
     * range check, so an id such as 32 or -1 fails with ArrayIndexOutOfBoundsException instead.
     */
    public static VertexFormatElement register(int id, int index, Type type, Usage usage, int count) {
        VertexFormatElement element = new VertexFormatElement(id, index, type, usage, count);
        if (BY_ID[id] != null) {
            throw new IllegalArgumentException("Duplicate element registration for: " + id);
        }
        BY_ID[id] = element;
        return element;
    }

    public static VertexFormatElement byId(int id) {
        return BY_ID[id];
    }

    public int mask() {
        return 1 << id;
    }

    public int byteSize() {
        return type.size() * count;
    }

    @Override
    public String toString() {
        return count + "x" + type + " (" + usage + ", " + index + ")";
    }

    public enum Type {
        FLOAT(4),
        UBYTE(1),
        BYTE(1),
        USHORT(2),
        SHORT(2),
        UINT(4),
        INT(4);

        private final int size;

        Type(int size) {
            this.size = size;
        }

        public int size() {
            return size;
        }
    }

    public enum Usage {
        POSITION,
        NORMAL,
        COLOR,
        UV,
        GENERIC
    }
}
