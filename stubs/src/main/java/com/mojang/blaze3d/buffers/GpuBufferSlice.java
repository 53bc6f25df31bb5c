// Stand-in of the host (Minecraft): a range of a device buffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > this.length) {
            throw new IllegalArgumentException("Slice of " + offset + "+" + length + " is out of a slice of length " + this.length);
        }
        return new GpuBufferSlice(buffer, this.offset + offset, length);
    }
}
