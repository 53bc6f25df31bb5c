/*
 * Draws every registered chain entity in one pass per frame, separately from the normal per-entity
 * render path. For each chain it culls by distance and frustum, resolves the chain type and
 * fetches the segment transforms. Its BakedChainGeometry comes from a per-entity cache that is
 * rebuilt only when the segment list reference or the global cache generation from
 * ChainConnectionRenderer changes. Baked quads are already in the entity's local space, and they
 * are written into one shared block-atlas cutout buffer under a pose translated to the
 * camera-relative entity position. The batch is flushed once at the end, and only if something was
 * drawn.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.ChainEntityRegistry;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.chains.ChainSegmentTransform;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;

import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Dedicated chain render pass, run from the after-translucent-blocks level
 * stage.
 *
 * <p>For each registered {@link ChainConnectionEntity}:
 * <ol>
 *   <li>Distance + frustum cull.</li>
 *   <li>Bake-cache look-up; rebuild the {@link BakedChainGeometry} when the
 *       segment list changed or the cache generation was bumped.</li>
 *   <li>Emit the baked quads into the shared block-atlas cutout
 *       {@link VertexConsumer}, translated to the entity's camera-relative
 *       position.</li>
 * </ol>
 */
public final class ChainBatchRenderer {

    /**
     * Same atlas identifier that ChainConnectionRenderer resolves sprites from, so baked UVs index
     * the atlas this layer samples.
     */
    private static final Identifier BLOCK_ATLAS =
            Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    /** Squared distance cap (128 blocks) past which we skip a chain. The
     *  cheap distance test runs before any matrix / vertex work. */
    private static final double MAX_RENDER_DIST_SQR = 128.0 * 128.0;

    /** Per-entity geometry bake cache. {@link WeakHashMap} so chains vanish
     *  alongside their entities without explicit eviction. */
    private static final WeakHashMap<ChainConnectionEntity, BakeCache> CACHE = new WeakHashMap<>();

    /**
     * gen starts at -1, which cannot equal the generation counter's starting value of 0, so the
     * first lookup always builds.
     */
    private static final class BakeCache {
        BakedChainGeometry geometry;
        List<ChainSegmentTransform> lastBakedSegments;
        int gen = -1;
    }

    /**
     * Iterate every registered {@link ChainConnectionEntity} and emit its
     * baked geometry into the block-atlas cutout buffer.
     */
    public static void renderAllChains(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Camera camera = mc.gameRenderer.getMainCamera();
        // Entity positions are made camera-relative by subtracting this value, to suit the pose
        // stack this stage provides.
        var camPos = camera.position();
        Frustum frustum = camera.getCullFrustum();

        // All chain materials are looked up in the block atlas, so one
        // cutout batch covers every chain.
        var bufferSource = mc.renderBuffers().bufferSource();
        var layer = DecoBlockRenderTypes.cutout(BLOCK_ATLAS);
        // Fetched once before the loop and shared by all chains; every chain's quads go into this
        // one buffer.
        VertexConsumer vc = bufferSource.getBuffer(layer);

        var poseStack = event.getPoseStack();

        boolean any = false;
        for (ChainConnectionEntity chain : ChainEntityRegistry.all()) {
            // Entities that report themselves removed are skipped even while they remain in the
            // registry.
            if (chain.isRemoved()) continue;

            Vec3 entityPos = chain.position();
            double entityDx = entityPos.x - camPos.x;
            double entityDy = entityPos.y - camPos.y;
            double entityDz = entityPos.z - camPos.z;
            // Compared squared to avoid a square root; for example, offsets (100, 0, 90) give
            // 18100, which is above 16384, so that chain is skipped.
            double distSqr = entityDx * entityDx + entityDy * entityDy + entityDz * entityDz;
            if (distSqr > MAX_RENDER_DIST_SQR) continue;

            // The frustum test on the bounding box runs only after the cheaper distance test has
            // passed.
            if (!frustum.isVisible(chain.getBoundingBox())) continue;

            int featureCount = chain.getFeatureCount();
            // A chain with zero or negative features has no segments to request.
            if (featureCount <= 0) continue;

            String chainTypeId = chain.getChainTypeId();
            ChainType ct = ChainTypeLoader.getChainType(chainTypeId);
            // A type id the loader cannot resolve is skipped rather than drawn.
            if (ct == null) continue;

            // The identity of the returned list also serves as one of the cache keys in
            // ensureBaked.
            List<ChainSegmentTransform> segTransforms = chain.getSegmentTransforms(featureCount);
            if (segTransforms.isEmpty()) continue;

            BakedChainGeometry geom = ensureBaked(chain, segTransforms, ct);
            // Covers both a null result and the EMPTY sentinel.
            if (geom == null || geom.quadCount == 0) continue;

            int packedLight = chain.computePackedLight(ct);
            // Tint is fixed at white, so emitted colours equal the baked, shaded colours.
            float tintR = 1f, tintG = 1f, tintB = 1f;

            // The baked geometry is relative to the entity; translate it to
            // the entity's position relative to the camera.
            poseStack.pushPose();
            // Places the entity's local origin relative to the camera; the baked positions already
            // include each segment's own offset.
            poseStack.translate(entityDx, entityDy, entityDz);
            emitChainGeometry(geom, poseStack.last(), vc, packedLight, tintR, tintG, tintB);
            poseStack.popPose();
            any = true;
        }

        // The shared buffer is flushed only when at least one chain was emitted.
        if (any) bufferSource.endBatch();
    }

    /**
     * Return the current geometry for {@code chain}, rebuilding from
     * {@code segments} when the cache is cold, the segment list identity
     * changed, or the global cache generation was bumped.
     */
    private static BakedChainGeometry ensureBaked(ChainConnectionEntity chain,
                                                  List<ChainSegmentTransform> segments,
                                                  ChainType ct) {
        // Entries are created lazily the first time each entity reaches this point.
        BakeCache cache = CACHE.get(chain);
        if (cache == null) {
            cache = new BakeCache();
            CACHE.put(chain, cache);
        }
        int currentGen = ChainConnectionRenderer.getCacheGeneration();
        // The segment list is compared by reference, so an equal but distinct list instance still
        // triggers a rebuild; the null check covers a fresh cache entry.
        if (cache.geometry != null
                && cache.lastBakedSegments == segments
                && cache.gen == currentGen) {
            return cache.geometry;
        }
        // A rebuild reuses the cached per-(model, material) meshes and only re-transforms and
        // re-shades them; cardinal lighting is read now and stays baked in until the next rebuild.
        cache.geometry = BakedChainGeometry.build(
                segments,
                (i, n) -> {
                    // Model and material are chosen per position along the chain; a missing sprite
                    // returns null, which leaves that segment out of the geometry.
                    String segModelName = ct.getModelsForPosition(i, n);
                    String segMaterial  = ct.getMaterialForPosition(i, n);
                    TextureAtlasSprite segSprite =
                            ChainConnectionRenderer.getSpriteForBatch(segMaterial);
                    if (segSprite == null) return null;
                    return ChainConnectionRenderer.getCachedBakedMesh(
                            segModelName, segMaterial, segSprite);
                },
                ChainConnectionRenderer.chainShadeLighting()
        );
        // Both keys are recorded after the build so that the next frame can compare against them.
        cache.lastBakedSegments = segments;
        cache.gen = currentGen;
        return cache.geometry;
    }

    /**
     * Emit {@code geom}'s quads through {@code pose}. Each quad's normal and
     * tinted colour are shared by its four vertices.
     */
    private static void emitChainGeometry(BakedChainGeometry geom,
                                          PoseStack.Pose pose,
                                          VertexConsumer vc,
                                          int packedLight,
                                          float tintR, float tintG, float tintB) {
        // Every vertex gets the no-overlay value.
        int overlay = OverlayTexture.NO_OVERLAY;

        final float[] positions = geom.positions;
        final float[] uvs       = geom.uvs;
        final float[] normals   = geom.normals;
        final float[] colors    = geom.colors;
        final int quadCount     = geom.quadCount;

        // Offsets use the builder's fixed strides: quad q starts at 12q positions, 8q UVs, 3q
        // normals and 4q colours, so quad 2 starts at 24, 16, 6 and 8.
        for (int q = 0; q < quadCount; q++) {
            int posBase  = q * 12;
            int uvBase   = q * 8;
            int normBase = q * 3;
            int colBase  = q * 4;

            float nx = normals[normBase];
            float ny = normals[normBase + 1];
            float nz = normals[normBase + 2];

            // Alpha is not tinted, in the same way that the bake step leaves alpha unshaded.
            float r = colors[colBase]     * tintR;
            float g = colors[colBase + 1] * tintG;
            float b = colors[colBase + 2] * tintB;
            float a = colors[colBase + 3];

            for (int v = 0; v < 4; v++) {
                int p = posBase + v * 3;
                int u = uvBase + v * 2;
                // addVertex and setNormal receive the pose, so positions and normals pick up the
                // camera-relative translation; all four corners repeat the quad's normal and
                // colour.
                vc.addVertex(pose, positions[p], positions[p + 1], positions[p + 2])
                        .setColor(r, g, b, a)
                        .setUv(uvs[u], uvs[u + 1])
                        .setOverlay(overlay)
                        .setLight(packedLight)
                        .setNormal(pose, nx, ny, nz);
            }
        }
    }

    /**
     * Static-only class; the private constructor prevents instantiation.
     */
    private ChainBatchRenderer() {}
}
