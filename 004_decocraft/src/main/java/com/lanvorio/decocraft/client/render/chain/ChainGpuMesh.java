/*
 * Turns a chain's baked quad arrays into one interleaved GPU vertex buffer of 36 bytes per vertex
 * and caches it. Callers ask needsRebuild with the current geometry and packed light, call rebuild
 * when it answers true, then read buffer and indexCount to draw. rebuild packs into off-heap
 * memory, then either uploads into the existing buffer when it is large enough or replaces the
 * buffer. Light is baked into every vertex, so a light change forces a full repack. close releases
 * the buffer and clears the cached state.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.lwjgl.system.MemoryUtil;

/**
 * GPU vertex buffer holding one chain's baked geometry. Vertex format on the wire:
 * <pre>
 *   POSITION : FLOAT3 (12 B)
 *   COLOR    : UBYTE4 normalized (4 B)
 *   UV0      : FLOAT2 (8 B)
 *   UV1      : SHORT2 (overlay -- NO_OVERLAY) (4 B)
 *   UV2      : SHORT2 (lightmap, per chain) (4 B)
 *   NORMAL   : BYTE3 normalized (3 B)
 *   PAD      : BYTE (1 B)
 * </pre>
 * Total 36 B / vertex.
 */
public final class ChainGpuMesh implements AutoCloseable {

    /** Bytes per vertex on the wire. */
    public static final int VERTEX_STRIDE = 36;

    /**
     * Owned by this object; it grows by replacement and is never shrunk, so its size can exceed
     * vertexCount*VERTEX_STRIDE.
     */
    private GpuBuffer buffer;
    private int vertexCount;
    /**
     * Six indices per quad, for drawing through a shared quad index buffer.
     */
    private int indexCount;

    // compared by identity, not equality
    private BakedChainGeometry lastGeometry;
    /**
     * Starting value only; the null-buffer check already forces the first rebuild, and close
     * leaves this value alone while nulling the buffer.
     */
    private int lastPackedLight = Integer.MIN_VALUE;

    /** True if {@link #rebuild} should run for the given geometry + light. */
    public boolean needsRebuild(BakedChainGeometry geom, int packedLight) {
        // Rebuilds when there is no buffer, the geometry is a different object, the light changed,
        // or the stored vertex count no longer matches the geometry's quad count.
        return buffer == null
                || geom        != lastGeometry
                || packedLight != lastPackedLight
                || vertexCount != geom.quadCount * 4;
    }

    /** Repack vertices and upload them into the internal buffer. */
    public void rebuild(BakedChainGeometry geom, int packedLight) {
        int quads = geom.quadCount;
        int verts = quads * 4;
        // Example: 10 quads give 40 vertices, 1440 bytes and 60 indices.
        int byteSize = verts * VERTEX_STRIDE;

        // Off-heap scratch memory in native byte order, freed in the finally block even when
        // packing or the upload throws.
        ByteBuffer data = MemoryUtil.memAlloc(byteSize).order(ByteOrder.nativeOrder());
        try {
            packVertices(data, geom, packedLight);
            // Flip sets the limit to the bytes written, so the upload reads exactly byteSize bytes
            // from position zero.
            data.flip();
            uploadOrReplace(data, byteSize);
        } finally {
            MemoryUtil.memFree(data);
        }

        // The cache keys are recorded only after the upload returns, so a throw leaves them
        // describing the previous build.
        vertexCount = verts;
        indexCount = quads * 6;
        lastGeometry = geom;
        lastPackedLight = packedLight;
    }

    private void uploadOrReplace(ByteBuffer data, int byteSize) {
        // reuse the existing buffer when it is large enough
        if (buffer != null && buffer.size() >= byteSize) {
            // Writes from the start of the whole buffer; any bytes past byteSize keep earlier
            // contents and lie beyond the vertices the new indexCount reaches.
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
            return;
        }
        if (buffer != null) {
            // The old buffer is closed before its larger replacement is created, so growing does
            // not keep both alive.
            buffer.close();
        }
        int usage = 40; // vertex | copy destination
        buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft chain mesh", usage, data);
    }

    private static void packVertices(ByteBuffer dst, BakedChainGeometry geom, int packedLight) {
        float[] positions = geom.positions;
        float[] uvs = geom.uvs;
        float[] normals = geom.normals;
        float[] colors = geom.colors;
        int quadCount = geom.quadCount;

        // Every vertex carries the no-overlay value.
        int packedOverlay = OverlayTexture.NO_OVERLAY;
        // Overlay and light are each written as two shorts (low and high half).
        int overlayLo = (short) (packedOverlay & 0xFFFF);
        int overlayHi = (short) ((packedOverlay >>> 16) & 0xFFFF);
        // Example: a packed light of 0x00F000F0 splits into a low half of 240 and a high half of
        // 240.
        int lightLo = (short) (packedLight & 0xFFFF);
        int lightHi = (short) ((packedLight >>> 16) & 0xFFFF);

        for (int q = 0; q < quadCount; q++) {
            int posBase = q * 12;
            int uvBase = q * 8;
            int normBase = q * 3;
            int colBase = q * 4;

            // Color is per quad, clamped to 0..1 and scaled; 0.5 becomes 127.5, rounds to 128 and
            // is stored as the byte with bits 0x80.
            byte cr = (byte) Math.round(clamp01(colors[colBase    ]) * 255f);
            byte cg = (byte) Math.round(clamp01(colors[colBase + 1]) * 255f);
            byte cb = (byte) Math.round(clamp01(colors[colBase + 2]) * 255f);
            byte ca = (byte) Math.round(clamp01(colors[colBase + 3]) * 255f);

            // Normals are clamped to -1..1 and scaled by 127 to fit a signed byte, so 0.5 becomes
            // 64 and 1.0 becomes 127.
            byte nx = (byte) Math.round(clampN(normals[normBase    ]) * 127f);
            byte ny = (byte) Math.round(clampN(normals[normBase + 1]) * 127f);
            byte nz = (byte) Math.round(clampN(normals[normBase + 2]) * 127f);

            // Writes the quad's four vertices in recorded order, repeating its color, normal,
            // overlay and light in each; the field order must match the 36-byte layout the
            // pipeline reads.
            for (int v = 0; v < 4; v++) {
                int p = posBase + v * 3;
                int u = uvBase + v * 2;
                dst.putFloat(positions[p]);
                dst.putFloat(positions[p + 1]);
                dst.putFloat(positions[p + 2]);
                dst.put(cr).put(cg).put(cb).put(ca);
                dst.putFloat(uvs[u]);
                dst.putFloat(uvs[u + 1]);
                dst.putShort((short) overlayLo).putShort((short) overlayHi);
                dst.putShort((short) lightLo).putShort((short) lightHi);
                dst.put(nx).put(ny).put(nz);
                dst.put((byte) 0); // padding
            }
        }
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static float clampN(float v) {
        return v < -1f ? -1f : (v > 1f ? 1f : v);
    }

    public GpuBuffer buffer() { return buffer; }
    public int vertexCount() { return vertexCount; }
    public int indexCount() { return indexCount; }

    @Override
    public void close() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        // With the buffer null and these fields cleared, needsRebuild answers true on the next
        // use, and a second close does nothing further.
        lastGeometry = null;
        vertexCount = 0;
        indexCount = 0;
    }
}
