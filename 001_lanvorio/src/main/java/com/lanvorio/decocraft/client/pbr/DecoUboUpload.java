/*
 * Uploads a uniform block by comparing it with a direct-buffer copy of the bytes last sent, and
 * writing only the span from the first changed 16-byte row to the last. The first write, and the
 * first after invalidate(), sends everything from byte 0 up to the data's limit.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a uniform block to the GPU without resending what has not changed.
 *
 * It keeps a shadow of what it last sent and uploads the 16-byte rows that differ, from the
 * first changed row to the last, as one contiguous write. After {@link #invalidate} the whole
 * block is sent again.
 */
final class DecoUboUpload {

    /** A uniform block is a sequence of std140 vec4 rows of this many bytes. */
    private static final int VEC4 = 16;

    /**
     * Shadow of the last upload, sized once at construction, so the data written must never be
     * larger than this.
     */
    private final ByteBuffer sent;
    private boolean valid;

    DecoUboUpload(final int bytes) {
        this.sent = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    /** Forces the next write to upload the whole block. */
    void invalidate() {
        this.valid = false;
    }

    /** Writes {@code data} to {@code ubo}, but only the rows that changed since this buffer was written last. */
    void write(final GpuBuffer ubo, final ByteBuffer data) {
        final int size = data.limit();
        int first = 0;
        int end = size;
        if (this.valid) {
            first = -1;
            // Compares each row as two longs; a trailing piece shorter than 16 bytes is never
            // compared. Example: if rows 1 and 3 differ, first is 16 and end is 64, so 48 bytes go
            // up, including the unchanged row 2.
            for (int i = 0; i + VEC4 <= size; i += VEC4) {
                if (data.getLong(i) != this.sent.getLong(i) || data.getLong(i + 8) != this.sent.getLong(i + 8)) {
                    if (first < 0) {
                        first = i;
                    }
                    end = i + VEC4;
                }
            }
            if (first < 0) {
                return; // nothing changed since the last upload
            }
        }
        final int length = end - first;
        // Only the uploaded span is copied into the shadow; because that span covers every changed
        // row, the shadow matches data afterwards.
        this.sent.put(first, data, first, length);
        RenderSystem.getDevice().createCommandEncoder()
                .writeToBuffer(ubo.slice(first, length), data.slice(first, length));
        this.valid = true;
    }
}
