// Stand-in of the host (Minecraft): a buffer on the graphics device, with its usage bits and size.
package com.mojang.blaze3d.buffers;

public abstract class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_HINT_CLIENT_STORAGE = 4;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;
    public static final int USAGE_UNIFORM_TEXEL_BUFFER = 256;

    private final int usage;
    private final long size;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.size = size;
    }

    public long size() {
        return size;
    }

    public int usage() {
        return usage;
    }

    public abstract boolean isClosed();

    @Override
    public abstract void close();

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IllegalArgumentException("Slice of " + offset + "+" + length + " is out of a buffer of size " + size);
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }
}
