/*
 * Records the quads an AnimatedModelRenderer emits into flat float arrays, so chain link geometry
 * can be reused without running the renderer again. bake hands an identity PoseStack and a
 * recording VertexConsumer to renderUnshaded, then turns what was recorded into arrays. The
 * recorder keeps a position and a UV for each vertex. It takes one normal and one RGBA color per
 * group of four vertices, using whatever values were last set when the fourth vertex is committed.
 * Overlay, light and the third UV set are dropped.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;

import java.util.ArrayList;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Pre-baked chain link mesh, captured from an {@link AnimatedModelRenderer} with an identity pose.
 *
 * <p>Stores raw positions/UVs per vertex and normals/colors per quad only; light and overlay
 * are not captured and are supplied at draw time.</p>
 */
public final class BakedChainMesh {

    /**
     * Number of complete quads, which sizes every array below: positions hold quadCount*12 floats,
     * uvs quadCount*8, normals quadCount*3 and colors quadCount*4.
     */
    public final int quadCount;
    /**
     * Vertex positions as x,y,z triples, four consecutive vertices per quad, in the model space of
     * the identity pose.
     */
    public final float[] positions;
    public final float[] uvs;
    /**
     * One normal per quad as x,y,z, taken from the last setNormal before the quad's fourth vertex
     * was committed.
     */
    public final float[] normals;
    public final float[] colors; // RGBA per quad, 0..1

    private BakedChainMesh(int quadCount, float[] positions, float[] uvs,
                           float[] normals, float[] colors) {
        this.quadCount = quadCount;
        this.positions = positions;
        this.uvs = uvs;
        this.normals = normals;
        this.colors = colors;
    }

    /**
     * Each call renders the model again into a fresh recorder and allocates new arrays.
     */
    public static BakedChainMesh bake(AnimatedModelRenderer renderer, TextureAtlasSprite sprite) {
        Capturer capturer = new Capturer();
        PoseStack identity = new PoseStack();
        renderer.renderUnshaded(identity, capturer, 0, 0, sprite);
        return capturer.build();
    }

    /**
     * Single-use recorder: it holds attributes until a vertex is complete and is not reset after
     * build.
     */
    private static final class Capturer implements VertexConsumer {
        private final ArrayList<Float> positions = new ArrayList<>();
        private final ArrayList<Float> uvs = new ArrayList<>();
        private final ArrayList<Float> quadNormals = new ArrayList<>();
        private final ArrayList<Float> quadColors = new ArrayList<>();

        /**
         * Values carried into the next committed vertex or quad. Color starts as opaque white, so
         * a model that never sets a color records 1,1,1,1, while normal and UV start at zero.
         */
        private float pendingNx, pendingNy, pendingNz;
        private float pendingR = 1f, pendingG = 1f, pendingB = 1f, pendingA = 1f;
        private float pendingU, pendingV;

        // A vertex is committed only when the next one starts (or on build), so attributes
        // set after addVertex still belong to it.
        private float lastX, lastY, lastZ;
        private boolean haveVertex;
        private int vertsInCurrentQuad;

        /**
         * Flushes the held vertex with the current UV, and on every fourth vertex also appends the
         * quad's normal and color. Example: eight addVertex calls followed by build commit eight
         * vertices and two quads, and the second quad's normal is whatever setNormal held when
         * vertex eight was committed.
         */
        private void commitVertex() {
            if (!haveVertex) return;
            positions.add(lastX);
            positions.add(lastY);
            positions.add(lastZ);
            uvs.add(pendingU);
            uvs.add(pendingV);
            haveVertex = false;
            vertsInCurrentQuad++;
            if (vertsInCurrentQuad == 4) {
                quadNormals.add(pendingNx);
                quadNormals.add(pendingNy);
                quadNormals.add(pendingNz);
                quadColors.add(pendingR);
                quadColors.add(pendingG);
                quadColors.add(pendingB);
                quadColors.add(pendingA);
                vertsInCurrentQuad = 0;
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            commitVertex();
            lastX = x;
            lastY = y;
            lastZ = z;
            haveVertex = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            pendingR = r / 255f;
            pendingG = g / 255f;
            pendingB = b / 255f;
            pendingA = a / 255f;
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            // Unpacks ARGB order, so 0x80FF0000 gives alpha 128/255 ≈ 0.502, red 1, green 0 and
            // blue 0.
            pendingA = ((color >> 24) & 0xFF) / 255f;
            pendingR = ((color >> 16) & 0xFF) / 255f;
            pendingG = ((color >> 8) & 0xFF) / 255f;
            pendingB = (color & 0xFF) / 255f;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            pendingU = u;
            pendingV = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // overlay ignored
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // light ignored — supplied at draw time
            return this;
        }

        /**
         * The third UV set is discarded, like overlay and light.
         */
        @Override
        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            pendingNx = x;
            pendingNy = y;
            pendingNz = z;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        BakedChainMesh build() {
            // Flushes the last vertex, which would otherwise stay pending because no later
            // addVertex arrives to commit it.
            commitVertex();
            // Only completed quads are counted, and the copy loops stop at quadCount*12 and
            // quadCount*8, so vertices of a trailing partial quad are left out. Ten committed
            // vertices give two quads and 24 position floats, dropping the last two vertices.
            int quadCount = quadNormals.size() / 3;
            float[] pos = new float[quadCount * 12];
            float[] uv = new float[quadCount * 8];
            float[] norm = new float[quadCount * 3];
            float[] col = new float[quadCount * 4];
            // Unboxes the lists into primitive arrays; every index is in range because each list
            // holds at least the counted quads' worth of entries.
            for (int i = 0; i < pos.length; i++) pos[i] = positions.get(i);
            for (int i = 0; i < uv.length; i++) uv[i] = uvs.get(i);
            for (int i = 0; i < norm.length; i++) norm[i] = quadNormals.get(i);
            for (int i = 0; i < col.length; i++) col[i] = quadColors.get(i);
            return new BakedChainMesh(quadCount, pos, uv, norm, col);
        }
    }
}
