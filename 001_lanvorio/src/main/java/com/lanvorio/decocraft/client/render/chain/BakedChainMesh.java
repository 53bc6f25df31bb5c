/*
 * Records the vertex stream produced by one rest-pose render of a segment model and freezes it
 * into flat per-quad float arrays. bake hands a private VertexConsumer to renderUnshaded, which
 * calls addVertex followed by attribute setters for each corner. The consumer holds the current
 * vertex until the next addVertex, or the final build, commits it, and every fourth commit closes
 * a quad. Position and UV are stored per corner, while normal and colour are stored once per quad
 * from whatever values were set last. BakedChainGeometry later copies and transforms the frozen
 * mesh for each segment.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;

import java.util.ArrayList;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Baked mesh of one chain segment model, pre-captured as flat float arrays.
 * Produced once via {@link #bake(AnimatedModelRenderer, TextureAtlasSprite)}
 * (one {@code renderUnshaded} traversal + capture) and consumed by
 * {@link BakedChainGeometry#build}, which transforms it per segment.
 *
 * <p>The arrays are vertex-major within each quad and quad-major within the
 * whole mesh, the same flat layout as {@link BakedChainGeometry}.
 *
 * <p>Normal and colour are captured once per quad: the values current when
 * the quad's fourth vertex is committed are stored and later broadcast to
 * all four corners at emit time.
 */
public final class BakedChainMesh {

    /** Number of quads captured. May be zero. */
    public final int quadCount;

    /** Model-local positions, 12 floats per quad, vertex-major ({@code xyz}
     *  for vertex 0, then vertex 1, then 2, then 3). */
    public final float[] positions;

    /** Per-quad atlas UVs, 8 floats per quad, vertex-major ({@code uv} pairs). */
    public final float[] uvs;

    /** Per-quad normals, 3 floats per quad, one per quad
     *  (broadcast to all 4 vertices at emit time). */
    public final float[] normals;

    /** Per-quad colours, 4 floats per quad (RGBA), one per quad — broadcast
     *  to all 4 vertices at emit time. */
    public final float[] colors;

    /**
     * Arrays are kept as handed in; only Capturer.build calls this, with arrays sized exactly to
     * quadCount.
     */
    private BakedChainMesh(int quadCount,
                           float[] positions, float[] uvs,
                           float[] normals, float[] colors) {
        this.quadCount = quadCount;
        this.positions = positions;
        this.uvs       = uvs;
        this.normals   = normals;
        this.colors    = colors;
    }

    /**
     * Run one {@link AnimatedModelRenderer#renderUnshaded} traversal of
     * {@code renderer} (its full subtree) with a fresh identity
     * {@link PoseStack} and capture the resulting quads as flat float arrays.
     *
     * @param renderer root model part to bake.
     * @param sprite   atlas sprite the model's texture lives in, handed to
     *                 the renderer.
     * @return         the captured mesh, or a {@code quadCount = 0} instance
     *                 if no quads were emitted.
     */
    public static BakedChainMesh bake(AnimatedModelRenderer renderer,
                                      TextureAtlasSprite sprite) {
        // A fresh capturer is made for every bake, since its lists and pending state are never
        // reset.
        final Capturer cap = new Capturer();
        // An identity PoseStack leaves captured positions in the model's own space, ready for the
        // per-segment matrix applied later.
        renderer.renderUnshaded(new PoseStack(), cap, 0, 0, sprite);
        return cap.build();
    }

    /**
     * Records emitted vertices into flat arrays. Position and UV are kept per
     * vertex; normal and colour are kept per quad.
     */
    private static final class Capturer implements VertexConsumer {
        // Resizable while streaming — converted to fixed arrays in build().
        private final ArrayList<Float> positions = new ArrayList<>();
        /**
         * Boxed lists grow freely as vertices stream in; build copies them into primitive arrays
         * of the exact final size.
         */
        private final ArrayList<Float> uvs       = new ArrayList<>();
        // Per-quad — appended on each quad's 4th vertex completion.
        private final ArrayList<Float> quadNormals = new ArrayList<>();
        /**
         * Receives 4 floats for every closed quad, in step with the 3 floats quadNormals receives,
         * so both lists always describe the same number of quads.
         */
        private final ArrayList<Float> quadColors  = new ArrayList<>();

        // Current-quad state — committed when the 4th vertex flushes.
        private float pendingNx, pendingNy, pendingNz;
        /**
         * Colour defaults to opaque white, so a model that never calls setColor captures (1, 1, 1,
         * 1); values also carry over from quad to quad until they are set again.
         */
        private float pendingR = 1f, pendingG = 1f, pendingB = 1f, pendingA = 1f;
        /**
         * Whichever setUv call came last before the commit supplies the stored UV of the pending
         * vertex.
         */
        private float pendingU, pendingV;

        // Vertex being built. Each addVertex commits the previous vertex;
        // every fourth commit flushes a quad.
        private float lastX, lastY, lastZ;
        /**
         * False before the first addVertex and right after each commit, which makes commitVertex a
         * no-op on those calls.
         */
        private boolean haveVertex;
        /**
         * Counts the committed corners of the open quad; it is between 0 and 3 after each commit.
         */
        private int vertsInCurrentQuad;

        /**
         * The vertex is committed lazily, on the following addVertex rather than on its own, so
         * setters called after a vertex's addVertex still land on that vertex.
         */
        private void commitVertex() {
            if (!this.haveVertex) return;
            this.positions.add(this.lastX);
            this.positions.add(this.lastY);
            this.positions.add(this.lastZ);
            this.uvs.add(this.pendingU);
            this.uvs.add(this.pendingV);
            this.haveVertex = false;
            // Corner four is committed by the next quad's first addVertex, before that quad's
            // setters run, so the normal and colour captured here are the values set while corner
            // four was current.
            if (++this.vertsInCurrentQuad == 4) {
                this.quadNormals.add(this.pendingNx);
                this.quadNormals.add(this.pendingNy);
                this.quadNormals.add(this.pendingNz);
                this.quadColors.add(this.pendingR);
                this.quadColors.add(this.pendingG);
                this.quadColors.add(this.pendingB);
                this.quadColors.add(this.pendingA);
                this.vertsInCurrentQuad = 0;
            }
        }

        /**
         * Commits the previous vertex together with every attribute set since its addVertex, then
         * starts the new one.
         */
        public VertexConsumer addVertex(final float x, final float y, final float z) {
            commitVertex();
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.haveVertex = true;
            return this;
        }

        // Both colour overloads are captured as normalized RGBA.
        @Override
        public VertexConsumer setColor(final int r, final int g, final int b, final int a) {
            // Channels from 0 to 255 map to 0 to 1; for example, 255 becomes 1.0 and 128 becomes
            // about 0.502.
            this.pendingR = r / 255.0f;
            this.pendingG = g / 255.0f;
            this.pendingB = b / 255.0f;
            this.pendingA = a / 255.0f;
            return this;
        }

        @Override
        public VertexConsumer setColor(final int color) {
            // Unpacks an ARGB int: bits 24 to 31 are alpha, 16 to 23 red, 8 to 15 green and 0 to 7
            // blue; for example, 0xFF80FF00 gives A 1.0, R about 0.502, G 1.0 and B 0.0.
            this.pendingA = ((color >> 24) & 0xFF) / 255.0f;
            this.pendingR = ((color >> 16) & 0xFF) / 255.0f;
            this.pendingG = ((color >> 8)  & 0xFF) / 255.0f;
            this.pendingB = (color & 0xFF) / 255.0f;
            return this;
        }

        @Override
        public VertexConsumer setUv(final float u, final float v) {
            this.pendingU = u;
            this.pendingV = v;
            return this;
        }

        /**
         * Overlay coordinates are discarded; the batch renderer supplies its own overlay at emit
         * time.
         */
        public VertexConsumer setUv1(final int u, final int v) {
            return this;
        }

        /**
         * Light coordinates are discarded; packed light is supplied per chain at emit time.
         */
        public VertexConsumer setUv2(final int u, final int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(final float x, final float y, final float z) {
            this.pendingNx = x;
            this.pendingNy = y;
            this.pendingNz = z;
            return this;
        }

        /**
         * Line width has no meaning for quad capture and is ignored.
         */
        @Override
        public VertexConsumer setLineWidth(final float width) {
            return this;
        }

        /** Freeze into the immutable, fixed-size {@link BakedChainMesh}. */
        BakedChainMesh build() {
            // Commit the last vertex, which no later addVertex has committed.
            commitVertex();
            // Quad count comes from the normals list, which grows only when a quad closes, and the
            // copies stop at qc times each stride; for example, 10 committed vertices give 2 quads
            // and 8 copied vertices.
            final int qc = quadNormals.size() / 3;
            final float[] p = new float[qc * 12];
            final float[] u = new float[qc * 8];
            final float[] n = new float[qc * 3];
            final float[] c = new float[qc * 4];
            for (int i = 0; i < p.length; i++) p[i] = positions.get(i);
            for (int i = 0; i < u.length; i++) u[i] = uvs.get(i);
            for (int i = 0; i < n.length; i++) n[i] = quadNormals.get(i);
            for (int i = 0; i < c.length; i++) c[i] = quadColors.get(i);
            return new BakedChainMesh(qc, p, u, n, c);
        }
    }
}
