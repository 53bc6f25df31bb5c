// Stand-in of the host (Minecraft): a device buffer under a GL name from the OpenGL context; its bytes are kept in memory.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL15C;

public class GlBuffer extends GpuBuffer {
    protected final int handle;
    protected final @Nullable Supplier<String> label;
    protected boolean closed;
    final ByteBuffer contents;

    protected GlBuffer(@Nullable Supplier<String> label, int usage, long size, int handle) {
        super(usage, size);
        this.label = label;
        this.handle = handle;
        // Sizes over Integer.MAX_VALUE throw ArithmeticException in this stub, since the bytes are
        // held in one heap array.
        this.contents = ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.nativeOrder());
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (!closed) {
            GL15C.glDeleteBuffers(handle);
        }
        closed = true;
    }

    @Override
    public String toString() {
        return "GlBuffer[" + handle + (label == null ? "" : ", " + label.get()) + ", " + size() + " bytes]";
    }
}
