/*
 * Presents one source block model turned, optionally mirrored and raised, without baking it again.
 * place moves each quad's corners about the block centre with the turn matrix and shifts them up
 * by lift. The face table maps each cull direction to the direction it points after the turn. The
 * turned quads are built once, on first use, into a Placed part holding the unculled quads and one
 * list per turned side, and collectParts always hands out that part. Particle material and flags
 * pass straight through from the base model.
 */
package com.lanvorio.decocraft.models.bbmodel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class SharedVariantModel implements BlockStateModel {
    private static final float CENTRE = 0.5F;

    private final BlockbenchModel base;
    private final Matrix4f turn;
    private final float lift;
    private final boolean mirrored;
    // each source face mapped to the face it points at after the turn, so culling follows the turned model
    private final Direction[] faces = new Direction[6];
    /**
     * Built lazily by placed() under double-checked locking; volatile, so a thread that sees it
     * non-null sees a fully built part.
     */
    private volatile @Nullable Placed placed;

    public SharedVariantModel(BlockbenchModel base, Quaternionf rotation, float lift) {
        this(base, rotation, lift, false);
    }

    // mirrored negates X before the turn is applied
    public SharedVariantModel(BlockbenchModel base, Quaternionf rotation, float lift, boolean mirrored) {
        this.base = base;
        this.turn = new Matrix4f().rotation(rotation);
        if (mirrored) {
            this.turn.scale(-1, 1, 1);
        }
        this.mirrored = mirrored;
        this.lift = lift;
        for (Direction d : Direction.values()) {
            // getApproximateNearest snaps the turned normal to the closest axis, so float error in
            // the rotation cannot pick a wrong face; with no rotation each face maps to itself.
            Vector3f n = turn.transformDirection(new Vector3f(d.getStepX(), d.getStepY(), d.getStepZ()));
            this.faces[d.ordinal()] = Direction.getApproximateNearest(n.x, n.y, n.z);
        }
    }

    // the unturned source part; the placed part when the base model gives none
    public BlockStateModelPart base() {
        // same seed as Placed, so both pick the same random parts
        List<BlockStateModelPart> parts = new ArrayList<>(1);
        base.collectParts(RandomSource.create(42), parts);
        // Only the first collected part is used, matching what Placed is built from.
        return parts.isEmpty() ? placed() : parts.get(0);
    }

    private Direction face(Direction d) {
        return faces[d.ordinal()];
    }

    public BakedQuad place(BakedQuad q) {
        Vector3f[] p = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            Vector3fc v = q.position(i);
            // Corners are shifted by -0.5 so the turn pivots on the block centre, then moved back
            // with lift added to Y. Example: corner (1, 0, 0.5) under a half turn about Y becomes
            // (0.5, -0.5, 0), turns to (-0.5, -0.5, 0) and ends at (0, lift, 0.5).
            p[i] = turn.transformPosition(new Vector3f(v.x() - CENTRE, v.y() - CENTRE, v.z() - CENTRE))
                    .add(CENTRE, CENTRE + lift, CENTRE);
        }
        // a mirrored turn flips the quad's winding, so the corners walk the other way round to keep the
        // front face out; the UVs follow their corners
        if (mirrored) {
            return DecoQuads.of(p[0], p[3], p[2], p[1], q.packedUV(0), q.packedUV(3), q.packedUV(2), q.packedUV(1), face(q.direction()), q.materialInfo());
        }
        // The quad takes the turned face, so it culls against the side it now faces.
        return DecoQuads.of(p[0], p[1], p[2], p[3], q.packedUV(0), q.packedUV(1), q.packedUV(2), q.packedUV(3), face(q.direction()), q.materialInfo());
    }

    private Placed placed() {
        // The volatile is read once into a local, so the fast path costs a single read.
        Placed p = placed;
        if (p == null) {
            synchronized (this) {
                p = placed;
                if (p == null) {
                    p = new Placed();
                    placed = p;
                }
            }
        }
        return p;
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        // The random source is not used; every call adds the same prebuilt part.
        parts.add(placed());
    }

    public Material.Baked particleMaterial() {
        return base.particleMaterial();
    }

    public int materialFlags() {
        return base.materialFlags();
    }

    private final class Placed implements BlockStateModelPart {
        private final BlockStateModelPart from;
        private final List<BakedQuad> unculled;
        private final List<BakedQuad>[] sides = new List[6];

        @SuppressWarnings("unchecked")
        Placed() {
            // collected with the same seed as base(), so both show the same random parts
            List<BlockStateModelPart> parts = new ArrayList<>(1);
            base.collectParts(RandomSource.create(42), parts);
            this.from = parts.isEmpty() ? null : parts.get(0);
            // A base model with no parts gives empty quad lists rather than failing.
            this.unculled = placeAll(from != null ? from.getQuads(null) : List.of());
            for (Direction d : Direction.values()) {
                // Stored under the turned face, so a request for side S returns the source quads
                // that were culled against the face that turns into S.
                sides[face(d).ordinal()] = placeAll(from != null ? from.getQuads(d) : List.of());
            }
        }

        private List<BakedQuad> placeAll(List<BakedQuad> quads) {
            if (quads.isEmpty()) {
                // Shares the immutable empty list instead of allocating one for each empty side.
                return List.of();
            }
            List<BakedQuad> out = new ArrayList<>(quads.size());
            for (BakedQuad q : quads) {
                out.add(place(q));
            }
            return out;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction side) {
            return side == null ? unculled : sides[side.ordinal()];
        }

        @Override
        public boolean useAmbientOcclusion() {
            // Ambient occlusion stays on when there is no source part.
            return from == null || from.useAmbientOcclusion();
        }

        public Material.Baked particleMaterial() {
            return base.particleMaterial();
        }

        public int materialFlags() {
            return base.materialFlags();
        }
    }
}
