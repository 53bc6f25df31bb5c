/*
 * Turns one chain's baked per-quad geometry into an interleaved vertex buffer on the GPU and keeps
 * it until the geometry object or light value changes. A caller asks needsRebuild first and calls
 * rebuild only on true. rebuild packs every quad into a temporary native buffer, uploads it, then
 * records the counts and the inputs it used. The stored geometry reference and light value are
 * what the next needsRebuild compares against. The buffer and counts stay valid for drawing until
 * the next rebuild or close.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.lwjgl.system.MemoryUtil;

/**
 * Per-chain GPU mesh for chain rendering. Owns a single {@link GpuBuffer}
 * holding the chain's quads; indices come from the shared sequential
 * quad index buffer at draw time.
 *
 * <p><b>Layout:</b> 4 verts/quad, 36 bytes per vertex, the last byte of
 * each vertex being padding.
 *
 * <p><b>Freshness:</b> the mesh keys on the identity of the source
 * {@link BakedChainGeometry} plus a packed-light int. Either change
 * triggers a rebuild. The owning entry (see {@link ChainGpuRenderer}) is a
 * WeakHashMap value keyed by the chain entity; its buffer is freed via
 * {@link #close()}.
 *
 * <p>This class is client-only; never reference it from server-bound code.
 */
public final class ChainGpuMesh implements AutoCloseable {

    /**
     * Bytes per vertex in the GPU buffer. Order:
     * <pre>
     *   float[3] pos      0..11
     *   u8x4    color    12..15   (RGBA)
     *   float[2] uv      16..23
     *   u16x2   overlay  24..27
     *   u16x2   light    28..31
     *   s8x3    normal   32..34
     *   s8      pad      35
     * </pre>
     */
    public static final int VERTEX_STRIDE = 36;

    /**
     * Null before the first rebuild and after close. It may be larger than the current mesh,
     * because smaller rebuilds reuse it.
     */
    private GpuBuffer buffer;
    /**
     * Vertex count of the last upload; it can be less than the buffer's capacity in vertices.
     */
    private int vertexCount;
    private int indexCount;

    /**
     * Reference identity of the geometry currently embedded in {@link
     * #buffer}. Equal references mean "no rebuild needed".
     */
    private BakedChainGeometry lastGeometry;

    /** Last packed-light value uploaded. Rebuild on change. */
    private int lastPackedLight = Integer.MIN_VALUE;

    public ChainGpuMesh() {}

    /** Returns true when the GPU buffer must be (re)uploaded before drawing. */
    public boolean needsRebuild(BakedChainGeometry geom, int packedLight) {
        // Any one condition forces an upload. A closed or never-built mesh has a null buffer, so
        // the light sentinel never has to match. Comparing the vertex count with quadCount * 4
        // also catches a geometry object whose quad count differs from what was uploaded. geom
        // must be non-null.
        return buffer == null
                || geom != lastGeometry
                || packedLight != lastPackedLight
                || vertexCount != geom.quadCount * 4;
    }

    /**
     * Rebuilds the GPU buffer from {@code geom} + {@code packedLight}.
     * Packs into a temporary native buffer, then writes into the existing
     * GPU buffer if it is large enough, otherwise replaces it.
     */
    public void rebuild(BakedChainGeometry geom, int packedLight) {
        // Example: 10 quads give 40 vertices, 40 * 36 = 1440 bytes and 10 * 6 = 60 indices, drawn
        // from the shared quad index buffer.
        int quads = geom.quadCount;
        int verts = quads * 4;
        int byteSize = verts * VERTEX_STRIDE;

        // Direct buffer in native byte order, uploaded byte-for-byte.
        ByteBuffer data = MemoryUtil.memAlloc(byteSize).order(ByteOrder.nativeOrder());
        // memAlloc memory is native and not garbage-collected, so the finally block is the only
        // place it is released, even if packing or upload throws.
        try {
            packVertices(data, geom, packedLight);
            // Packing leaves the position at byteSize. flip sets the limit there and rewinds to 0,
            // so the upload reads every packed byte; without it the buffer would have nothing
            // remaining to send.
            data.flip();
            uploadOrReplace(data, byteSize);
        } finally {
            MemoryUtil.memFree(data);
        }

        // Bookkeeping comes only after a successful upload. If anything above throws, the old
        // inputs stay recorded and the next needsRebuild still reports a rebuild.
        vertexCount = verts;
        indexCount = quads * 6;
        lastGeometry = geom;
        lastPackedLight = packedLight;
    }

    private void uploadOrReplace(ByteBuffer data, int byteSize) {
        // A buffer at least byteSize long is overwritten from offset 0 and keeps its bytes past
        // byteSize. vertexCount and indexCount, not the buffer size, bound what is drawn.
        if (buffer != null && buffer.size() >= byteSize) {
            // Existing buffer is large enough; overwrite in place
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(buffer.slice(), data);
        } else {
            // The undersized buffer is released before its replacement is created, so only one GPU
            // buffer per mesh is alive at a time.
            if (buffer != null) buffer.close();
            // GpuBuffer usage bit flags
            int usage = 40;
            buffer = RenderSystem.getDevice().createBuffer(
                    () -> "Decocraft chain mesh", usage, data);
        }
    }

    /**
     * Pack vertices from the SoA geometry into the 36-byte interleaved
     * layout described at {@link #VERTEX_STRIDE}.
     */
    private static void packVertices(ByteBuffer dst,
                                       BakedChainGeometry geom,
                                       int packedLight) {
        float[] positions = geom.positions;
        float[] uvs = geom.uvs;
        float[] normals = geom.normals;
        float[] colors = geom.colors;
        int quadCount = geom.quadCount;

        // Overlay is the same for every chain vertex, so both halves are computed once outside the
        // loops.
        int packedOverlay = OverlayTexture.NO_OVERLAY;
        short overlayLo = (short) (packedOverlay & 0xFFFF);
        short overlayHi = (short) ((packedOverlay >>> 16) & 0xFFFF);
        // The int is split into its low and high 16 bits, matching the two u16 light slots. For
        // example, 0x00F000A0 gives lightLo 0x00A0 and lightHi 0x00F0.
        short lightLo = (short) (packedLight & 0xFFFF);
        short lightHi = (short) ((packedLight >>> 16) & 0xFFFF);

        for (int q = 0; q < quadCount; q++) {
            // Bases follow the per-quad array layout: 12 position floats (4 vertices x 3), 8 UV
            // floats (4 x 2), 3 normal floats and 4 color floats. Quad 2 starts at positions[24],
            // uvs[16], normals[6] and colors[8].
            int posBase = q * 12;
            int uvBase = q * 8;
            int normBase = q * 3;
            int colBase = q * 4;

            // Color is per-quad uniform across vertices.
            byte cr = (byte) Math.round(clamp01(colors[colBase]) * 255.0f);
            // Each channel is clamped to 0..1 and scaled to 0..255. For example, 0.5 becomes 128,
            // which the byte cast stores as -128 but whose bit pattern reads back as 128 as an
            // unsigned byte.
            byte cg = (byte) Math.round(clamp01(colors[colBase + 1]) * 255.0f);
            byte cb = (byte) Math.round(clamp01(colors[colBase + 2]) * 255.0f);
            byte ca = (byte) Math.round(clamp01(colors[colBase + 3]) * 255.0f);

            // Normal is per-quad uniform across vertices.
            byte nx = (byte) Math.round(clampN(normals[normBase]) * 127.0f);
            // Components are clamped to -1..1 and scaled by 127, so -1 packs to -127 and 0.7071 to
            // 90.
            byte ny = (byte) Math.round(clampN(normals[normBase + 1]) * 127.0f);
            byte nz = (byte) Math.round(clampN(normals[normBase + 2]) * 127.0f);

            for (int v = 0; v < 4; v++) {
                // Per-vertex offsets within the quad. Vertex 3 of quad 0 reads positions[9..11]
                // and uvs[6..7].
                int p = posBase + v * 3;
                int u = uvBase + v * 2;

                // float[3] position
                dst.putFloat(positions[p]);
                dst.putFloat(positions[p + 1]);
                dst.putFloat(positions[p + 2]);
                // u8x4 color RGBA
                dst.put(cr).put(cg).put(cb).put(ca);
                // float[2] uv
                dst.putFloat(uvs[u]);
                dst.putFloat(uvs[u + 1]);
                // u16x2 overlay
                dst.putShort(overlayLo).putShort(overlayHi);
                // u16x2 light
                dst.putShort(lightLo).putShort(lightHi);
                // s8x3 normal
                dst.put(nx).put(ny).put(nz);
                // 1 pad byte keeps the stride 4-byte aligned
                dst.put((byte) 0);
            }
        }
    }

    /**
     * Clamping keeps out-of-range colors from wrapping when cast to a byte; 1.2 would otherwise
     * give 306.
     */
    private static float clamp01(float v) {
        return v < 0.0f ? 0.0f : (v > 1.0f ? 1.0f : v);
    }

    /**
     * Clamping keeps the scaled normal within -127..127, inside the signed byte range.
     */
    private static float clampN(float v) {
        return v < -1.0f ? -1.0f : (v > 1.0f ? 1.0f : v);
    }

    public GpuBuffer buffer() {
        return buffer;
    }

    public int vertexCount() { return vertexCount; }
    public int indexCount() { return indexCount; }

    @Override
    public void close() {
        // Safe to call repeatedly: the null check skips an already-freed buffer.
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        // lastPackedLight is not reset, but the null buffer alone makes the next needsRebuild
        // return true.
        lastGeometry = null;
        vertexCount = 0;
        indexCount = 0;
    }
}
