/*
 * Flattens a chain's per-segment baked meshes into one set of arrays in the entity's local space.
 * Each segment's model-local quads are moved by that segment's translate-and-rotate matrix. Each
 * quad's colour is pre-multiplied by a cardinal shade computed from its transformed normal. The
 * static build first asks a resolver for every segment index and counts quads, so the four output
 * arrays are allocated once at their exact size. It then walks the segments a second time, writing
 * into running offsets. Results cannot change after construction, and the shared EMPTY instance is
 * returned whenever nothing would be drawn.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;
import com.lanvorio.decocraft.common.chains.ChainSegmentTransform;

import java.util.List;

import net.minecraft.world.level.CardinalLighting;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Baked geometry for one chain entity, ready for direct
 * {@link com.mojang.blaze3d.vertex.VertexConsumer} emission. Built from a list
 * of segment transforms and a {@link SegmentMeshResolver} that hands back the
 * per-segment baked mesh (model-local vertices + per-quad normals + per-quad
 * colours, produced by {@link BakedChainMesh#bake}).
 *
 * <p>Positions and normals are already transformed by each segment's matrix,
 * and the per-quad colours already carry the cardinal shade, so emitting the
 * geometry only needs the per-frame tint.
 */
public final class BakedChainGeometry {

    /** Empty sentinel, returned when there is nothing to emit. */
    public static final BakedChainGeometry EMPTY = new BakedChainGeometry(
            0, new float[0], new float[0], new float[0], new float[0]
    );

    /** Number of quads in the built geometry. {@code 0} if the chain has no
     *  segments or the resolver returned no meshes. */
    public final int quadCount;

    /** Per-quad segment-transformed positions, 12 floats per quad, vertex-major
     *  ({@code xyz} for vertex 0, then vertex 1, then 2, then 3). */
    public final float[] positions;

    /** Per-quad atlas UVs, 8 floats per quad, vertex-major ({@code uv} pairs).
     *  Copied straight from the per-segment baked mesh. */
    public final float[] uvs;

    /** Per-quad normals, 3 floats per quad, segment-transformed and normalized,
     *  one per quad (broadcast to all 4 vertices at emit time). */
    public final float[] normals;

    /** Per-quad colours, 4 floats per quad (RGBA), one per quad. The
     *  cardinal shade is already baked in (computed from the transformed
     *  quad normal at build time); the per-frame tint multiplier is applied
     *  at emit time on top. */
    public final float[] colors;

    /**
     * Arrays are stored as passed, without copying; every build path in this class hands in
     * freshly allocated arrays whose lengths are quadCount times 12, 8, 3 and 4.
     */
    private BakedChainGeometry(int quadCount, float[] p, float[] u, float[] n, float[] c) {
        this.quadCount = quadCount;
        this.positions = p;
        this.uvs       = u;
        this.normals   = n;
        this.colors    = c;
    }

    /**
     * Hands out the per-segment baked mesh for index {@code segmentIndex} of
     * {@code totalSegments}. Returning {@code null} skips the segment.
     */
    @FunctionalInterface
    public interface SegmentMeshResolver {
        /**
         * Receives the zero-based index and the total, so the mesh chosen may depend on the
         * position along the chain; a null or zero-quad mesh is treated the same way, as a gap.
         */
        BakedChainMesh resolve(int segmentIndex, int totalSegments);
    }

    /**
     * Builds geometry from a segment list and a per-index mesh resolver,
     * with flat unit shade.
     *
     * @param segTransforms ordered {@link ChainSegmentTransform}s
     *                      (typically from
     *                      {@code ChainConnectionEntity.getSegmentTransforms}).
     * @param resolver      lookup for the per-index baked mesh.
     * @return              the built geometry, or {@link #EMPTY} when no
     *                      quads end up being emitted.
     */
    public static BakedChainGeometry build(List<ChainSegmentTransform> segTransforms,
                                           SegmentMeshResolver resolver) {
        // Delegates with null lighting, so every quad keeps its captured colour at shade 1.0.
        return build(segTransforms, resolver, null);
    }

    /**
     * Build with cardinal lighting passed explicitly by the caller. Passing
     * {@code null} falls back to flat unit shade.
     */
    public static BakedChainGeometry build(List<ChainSegmentTransform> segTransforms,
                                           SegmentMeshResolver resolver,
                                           @Nullable CardinalLighting cardinal) {
        final int n = segTransforms.size();
        // An empty list returns the shared sentinel rather than allocating four zero-length
        // arrays.
        if (n == 0) return EMPTY;

        // Resolve meshes first so the output arrays can be sized exactly.
        final BakedChainMesh[] meshes = new BakedChainMesh[n];
        int totalQuads = 0;
        for (int s = 0; s < n; s++) {
            final BakedChainMesh m = resolver.resolve(s, n);
            // Null and zero-quad meshes stay null in the array, so the second pass needs only a
            // single null check.
            if (m == null || m.quadCount == 0) continue;
            meshes[s] = m;
            totalQuads += m.quadCount;
        }
        // Also reached when every segment resolved to nothing, for example when three segments all
        // return null from the resolver.
        if (totalQuads == 0) return EMPTY;

        // Sizes follow the fixed per-quad strides; for 3 quads that is 36 position floats, 24 UV
        // floats, 9 normal floats and 12 colour floats, and the write cursors below end exactly at
        // these lengths.
        final float[] positions = new float[totalQuads * 12];
        final float[] uvs       = new float[totalQuads * 8];
        final float[] normals   = new float[totalQuads * 3];
        final float[] colors    = new float[totalQuads * 4];

        // One matrix and one vector are reused for every segment and vertex to avoid per-vertex
        // allocation; tmpN holds both positions and normals in turn.
        final Matrix4f segMat = new Matrix4f();
        final Vector3f tmpN   = new Vector3f();

        // Running write cursors; they advance only for kept meshes, so skipped segments leave no
        // holes in the output.
        int posOff  = 0;
        int uvOff   = 0;
        int normOff = 0;
        int colOff  = 0;

        for (int s = 0; s < n; s++) {
            final BakedChainMesh m = meshes[s];
            if (m == null) continue;

            // The transform is read at the same index used for the resolver, so meshes and
            // transforms stay paired even when earlier segments were skipped.
            final ChainSegmentTransform st = segTransforms.get(s);

            // Compose the segment matrix once per segment.
            segMat.identity()
                    .translate((float) st.x, (float) st.y, (float) st.z)
                    .rotateY(-st.yaw)
                    .rotateZ(st.pitch);

            // With JOML's post-multiplying builders, the composed matrix applies the pitch about Z
            // first, then the negated yaw about Y, then the translation to each model-local point.
            final float[] mp = m.positions;
            final float[] mu = m.uvs;
            final float[] mn = m.normals;
            final float[] mc = m.colors;

            for (int q = 0; q < m.quadCount; q++) {
                final int posQSrc = q * 12;
                for (int v = 0; v < 4; v++) {
                    final int o = posQSrc + v * 3;
                    // transformPosition includes the translation, whereas the normal below uses
                    // transformDirection, which ignores it.
                    tmpN.set(mp[o], mp[o + 1], mp[o + 2]);
                    segMat.transformPosition(tmpN);
                    positions[posOff++] = tmpN.x;
                    positions[posOff++] = tmpN.y;
                    positions[posOff++] = tmpN.z;
                }

                final int uvQSrc = q * 8;
                for (int u = 0; u < 8; u++) uvs[uvOff++] = mu[uvQSrc + u];

                final int nrmQSrc = q * 3;
                tmpN.set(mn[nrmQSrc], mn[nrmQSrc + 1], mn[nrmQSrc + 2]);
                segMat.transformDirection(tmpN);
                // Renormalised so that the shade lookup and the emitted normal both receive a unit
                // vector.
                tmpN.normalize();
                normals[normOff++] = tmpN.x;
                normals[normOff++] = tmpN.y;
                normals[normOff++] = tmpN.z;

                // Bake the cardinal shade into the per-quad colour; flat unit
                // shade (1.0) when no lighting was given. Alpha is left as is.
                final float shade = cardinal != null
                        ? AnimatedModelRenderer.cardinalShade(cardinal, tmpN.x, tmpN.y, tmpN.z)
                        : 1.0f;
                // Only RGB is scaled; for example, colour (0.8, 0.6, 0.4, 1.0) with shade 0.5
                // becomes (0.4, 0.3, 0.2, 1.0).
                final int cSrc = q * 4;
                colors[colOff++] = mc[cSrc]     * shade;
                colors[colOff++] = mc[cSrc + 1] * shade;
                colors[colOff++] = mc[cSrc + 2] * shade;
                colors[colOff++] = mc[cSrc + 3];
            }
        }

        // totalQuads is the sum of the kept meshes' quadCount, which is exactly the number of
        // quads the loop wrote.
        return new BakedChainGeometry(totalQuads, positions, uvs, normals, colors);
    }
}
