// Stand-in of the host (Minecraft): a growing byte buffer that vertex data is written into; a build hands out what was written since the last build.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jspecify.annotations.Nullable;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int writeOffset;
    private int nextResultOffset;
    private int resultCount;
    private int generation;
    private boolean closed;

    public ByteBufferBuilder(int initialCapacity) {
        this.buffer = ByteBuffer.allocateDirect(Math.max(initialCapacity, 16)).order(ByteOrder.nativeOrder());
    }

    /** Reserves the bytes and returns the offset they start at; the buffer grows as needed. */
    public int reserve(int size) {
        ensureOpen();
        int start = writeOffset;
        int end = start + size;
        if (end > buffer.capacity()) {
            int capacity = buffer.capacity();
            while (capacity < end) {
                capacity = capacity * 2;
            }
            ByteBuffer grown = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
            grown.put(0, buffer, 0, writeOffset);
            buffer = grown;
        }
        writeOffset = end;
        return start;
    }

    /** The backing storage; valid until the next reserve. */
    ByteBuffer storage() {
        return buffer;
    }

    public @Nullable Result build() {
        ensureOpen();
        int offset = nextResultOffset;
        int size = writeOffset - offset;
        if (size == 0) {
            return null;
        }
        nextResultOffset = writeOffset;
        resultCount++;
        return new Result(offset, size, generation);
    }

    public void clear() {
        if (resultCount > 0) {
            throw new IllegalStateException("Clearing BufferBuilder with unused batches");
        }
        discard();
    }

    public void discard() {
        writeOffset = 0;
        nextResultOffset = 0;
        generation++;
    }

    private void freeResult() {
        if (resultCount > 0 && --resultCount == 0) {
            discard();
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Buffer has been freed");
        }
    }

    @Override
    public void close() {
        // Only sets the flag, and the direct buffer is left to the garbage collector, unlike
        // Minecraft, which frees the builder's native memory on close.
        closed = true;
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int capacity;
        private final int generation;
        private boolean closed;

        Result(int offset, int capacity, int generation) {
            this.offset = offset;
            this.capacity = capacity;
            this.generation = generation;
        }

        public ByteBuffer byteBuffer() {
            if (!isValid()) {
                throw new IllegalStateException("Buffer is no longer valid");
            }
            return buffer.slice(offset, capacity).order(ByteOrder.nativeOrder());
        }

        public boolean isValid() {
            return !closed && this.generation == ByteBufferBuilder.this.generation;
        }

        @Override
        public void close() {
            if (!closed) {
                if (isValid()) {
                    freeResult();
                }
                closed = true;
            }
        }
    }
}
