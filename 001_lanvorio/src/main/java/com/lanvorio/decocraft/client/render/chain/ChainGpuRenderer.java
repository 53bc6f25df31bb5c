/*
 * Draws every loaded chain entity with one render pass per call, either from the main camera or
 * from a mirror's reflected viewpoint. Each visible chain gets a cached Entry holding its baked
 * geometry and its GPU mesh. Geometry is rebuilt when the segment list reference or the global
 * cache generation changes; the mesh is re-uploaded when geometry or light changes. A first loop
 * culls chains, refreshes their caches and writes one dynamic transform each into a shared draw
 * list. A second stage opens the pass and issues one indexed draw per list item. The first failure
 * turns the GPU path off for the session, and callers fall back to the immediate-mode renderer.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.lanvorio.decocraft.client.ChainEntityRegistry;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.chains.ChainSegmentTransform;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;
import com.lanvorio.decocraft.mixin.client.RenderTypeAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

/**
 * GPU-driven chain rendering: uploads per-chain meshes into GPU buffers
 * and draws them directly via {@code RenderPass}, writing one dynamic
 * transform per chain per frame.
 *
 * <p>Per-chain world-to-view math is folded into the dynamic-uniform
 * slice at write time, so the same code handles the real camera and the
 * mirror's reflected pass.
 *
 * <p><b>Lifecycle:</b> entries are WeakHashMap values keyed by
 * {@link ChainConnectionEntity}, with an unload listener eagerly
 * freeing buffers.
 */
public final class ChainGpuRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Identifier BLOCK_ATLAS =
            Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    /**
     * Squared distance, compared against dx*dx+dy*dy+dz*dz to avoid a square root; the cap is 128
     * units from the viewer.
     */
    private static final double MAX_RENDER_DIST_SQR = 16384.0;

    /**
     * Whether the GPU path is active. Disabled at class-init when Iris or
     * Oculus is loaded, and for the rest of the session once the GPU path
     * throws; {@link #renderAllChains} then forwards to the immediate-mode
     * {@link ChainBatchRenderer} instead.
     */
    private static volatile boolean useGpuPath = computeInitialGpuMode();

    /**
     * Evaluated once during class initialization; later changes come only from the catch blocks
     * below.
     */
    private static boolean computeInitialGpuMode() {
        var loader = ModList.get();
        // ModList.get() is null-checked; a null loader leaves the GPU path on.
        if (loader != null && (loader.isLoaded("iris") || loader.isLoaded("oculus"))) {
            LOGGER.info("Decocraft chains: Iris/Oculus detected, falling back to "
                    + "immediate-mode chain renderer for shader compatibility");
            return false;
        }
        return true;
    }

    /**
     * Owns a per-chain mesh plus the geometry-generation snapshot used to
     * detect when the segment list or the global cache generation has
     * changed. WeakHashMap value semantics plus the
     * {@link ChainEntityRegistry} unload listener handle cleanup.
     */
    private static final class Entry {
        /**
         * Null until first built; it is also replaced with whatever buildGeometry returns, which
         * may be null.
         */
        BakedChainGeometry geometry;
        /**
         * Compared by reference, not by contents. A new list from getSegmentTransforms triggers a
         * rebake even when the transforms are equal.
         */
        List<ChainSegmentTransform> lastBakedSegments;
        /**
         * -1 makes the first comparison differ from the current generation, alongside the
         * null-geometry check.
         */
        int gen = -1;
        final ChainGpuMesh mesh = new ChainGpuMesh();
    }

    /**
     * Only touched from the render loop and the unload listener. Weak keys let entries disappear
     * with their entity, but a GPU buffer is freed only through mesh.close().
     */
    private static final WeakHashMap<ChainConnectionEntity, Entry> ENTRIES =
            new WeakHashMap<>();

    static {
        // Unloading removes the entry and closes its mesh at once, so GPU memory does not wait for
        // the weak key to be collected.
        ChainEntityRegistry.addUnloadListener(chain -> {
            Entry e = ENTRIES.remove(chain);
            if (e != null) {
                e.mesh.close();
            }
        });
    }

    /**
     * Chain-uniform color (no per-entity tint).
     * Shared across all chains; never mutated.
     */
    private static final Vector4f WHITE_COLOR = new Vector4f(1f, 1f, 1f, 1f);
    /**
     * Zero offset and identity texture matrix pass mesh UVs through unchanged in the transform
     * uniform.
     */
    private static final Vector3f ZERO_OFFSET = new Vector3f();
    private static final Matrix4f IDENTITY_TEX = new Matrix4f();

    /** Pre-draw snapshot: everything the draw loop needs per chain. */
    private record DrawItem(GpuBuffer vertexBuffer, int indexCount,
                             GpuBufferSlice transformSlice) {}

    /**
     * Reused across frames to avoid allocation. It is not thread-safe and assumes calls only from
     * the render thread.
     */
    private static final List<DrawItem> DRAW_LIST = new ArrayList<>();

    /**
     * Main pipeline entry point. Uploads any stale chain meshes, then
     * draws the visible set in a single {@link RenderPass}; falls back to
     * {@link ChainBatchRenderer#renderAllChains} when the GPU path is off
     * or throws.
     */
    public static void renderAllChains(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        // After a failure, or with a shader mod loaded, every frame goes straight to the immediate
        // renderer.
        if (!useGpuPath) {
            ChainBatchRenderer.renderAllChains(event);
            return;
        }
        try {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            // The true argument applies the distance cap on this path.
            renderAllChainsGpu(camera.getCullFrustum(), camera.position(), true);
        } catch (Throwable t) {
            LOGGER.error("Decocraft chains: GPU draw path threw, disabling for the "
                    + "rest of the session and falling back to immediate-mode renderer", t);
            // The flag is set before the fallback draw, so this frame and all later ones use the
            // immediate renderer.
            useGpuPath = false;
            // The same frame is redrawn by the fallback, so chains do not vanish on the failing
            // frame.
            ChainBatchRenderer.renderAllChains(event);
        }
    }

    /**
     * Mirror-pass entry point. Takes the reflected frustum and the
     * reflected camera eye directly instead of reading MC's live
     * {@code Camera}. Draws nothing when the GPU path is off.
     */
    public static void renderForMirrorPass(Frustum reflectedFrustum, Vec3 reflectedEye) {
        // Unlike the main path, there is no immediate-mode fallback here, so a disabled GPU path
        // simply leaves chains out of the reflection.
        if (!useGpuPath) return;
        try {
            renderAllChainsGpu(reflectedFrustum, reflectedEye, false);
        } catch (Throwable t) {
            LOGGER.error("Decocraft chains: GPU draw threw during mirror reflection pass; "
                    + "disabling GPU path", t);
            // This also disables the main path, which switches to the fallback on its next call.
            useGpuPath = false;
        }
    }

    /**
     * The actual GPU dispatcher. Takes the culling frustum and
     * world-space viewer eye position as parameters so the same
     * code path serves both the main pipeline ({@code renderAllChains}
     * reads them from MC's live {@code Camera}) and the mirror's
     * reflected pass ({@code renderForMirrorPass} supplies the
     * reflected frustum + mirrored eye position).
     */
    private static void renderAllChainsGpu(Frustum frustum, Vec3 viewOrigin, boolean enforceDistanceCap) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Vec3 camPos = viewOrigin;
        RenderType layer = DecoBlockRenderTypes.cutout(BLOCK_ATLAS);
        // Pipeline and sampler bindings come from the cutout block-atlas render type, read through
        // the accessor rather than rebuilt here.
        RenderSetup state = ((RenderTypeAccessor) layer).decocraft$getState();
        Map<String, RenderSetup.TextureAndSampler> textures = state.getTextures();

        // Copied so the per-chain translations below do not alter RenderSystem's matrix.
        Matrix4f baseModelView = new Matrix4f(RenderSystem.getModelViewMatrix());

        Matrix4f perChain = new Matrix4f();
        // Cleared at the start as well as the end, so items left by a call that threw partway are
        // never drawn.
        DRAW_LIST.clear();

        // Track max IB size across the visible chain set so the
        // shared sequential IB is sized to fit any chain's quad count.
        int maxIndexCount = 0;

        for (ChainConnectionEntity chain : ChainEntityRegistry.all()) {
            if (chain.isRemoved()) continue;
            Vec3 entityPos = chain.position();
            double dx = entityPos.x - camPos.x;
            double dy = entityPos.y - camPos.y;
            double dz = entityPos.z - camPos.z;
            // Distance cap on the main pipeline only; frustum cull always.
            if (enforceDistanceCap) {
                // For example, a chain 100 units away gives 10000, which is under 16384 and is
                // kept, while 130 units gives 16900, which is skipped.
                if (dx * dx + dy * dy + dz * dz > MAX_RENDER_DIST_SQR) continue;
            }
            // The bounding-box test uses whichever frustum was passed in, so the mirror pass culls
            // against the reflected view.
            if (!frustum.isVisible(chain.getBoundingBox())) continue;

            int featureCount = chain.getFeatureCount();
            if (featureCount <= 0) continue;
            ChainType chainType = ChainTypeLoader.getChainType(chain.getChainTypeId());
            if (chainType == null) continue;
            List<ChainSegmentTransform> segments = chain.getSegmentTransforms(featureCount);
            if (segments.isEmpty()) continue;

            // Geometry refresh / build. Allocates a small Entry per
            // chain on first sight.
            Entry entry = ENTRIES.computeIfAbsent(chain, c -> new Entry());
            // A global generation bump forces every chain to rebake on its next visible frame;
            // chains that are culled keep stale geometry until they are drawn again.
            int currentGen = ChainConnectionRenderer.getCacheGeneration();
            if (entry.geometry == null
                    || entry.lastBakedSegments != segments
                    || entry.gen != currentGen) {
                entry.geometry = buildGeometry(segments, chainType);
                entry.lastBakedSegments = segments;
                entry.gen = currentGen;
            }
            BakedChainGeometry geom = entry.geometry;
            // Null or empty geometry skips the chain without touching its mesh, so any previously
            // uploaded buffer stays allocated.
            if (geom == null || geom.quadCount == 0) continue;

            int packedLight = chain.computePackedLight(chainType);

            // Geometry/lighting changed -> rebuild GPU buffer.
            ChainGpuMesh mesh = entry.mesh;
            // Upload happens before any draw and outside the render pass.
            if (mesh.needsRebuild(geom, packedLight)) {
                mesh.rebuild(geom, packedLight);
            }

            // Per-chain model-view: base model-view translated to the
            // chain's camera-relative position.
            Vector4f chainColor = WHITE_COLOR;
            // The translation is the chain position minus the eye, in float, so mesh positions are
            // relative to the chain's own position. For example, a chain at x=105 seen from x=100
            // is shifted by +5.
            perChain.set(baseModelView).translate((float) dx, (float) dy, (float) dz);
            // Written once per chain per call; the returned slice is held until the pass below
            // binds it.
            GpuBufferSlice transformSlice = RenderSystem.getDynamicUniforms().writeTransform(
                    perChain, chainColor, ZERO_OFFSET, IDENTITY_TEX);

            // The buffer reference is taken after any rebuild, because rebuild may have replaced
            // it.
            DRAW_LIST.add(new DrawItem(mesh.buffer(), mesh.indexCount(), transformSlice));
            if (mesh.indexCount() > maxIndexCount) maxIndexCount = mesh.indexCount();
        }

        // Returning early avoids opening an empty pass and requesting an index buffer sized 0.
        if (DRAW_LIST.isEmpty()) return;

        // Pull the shared auto-sequential quad IB sized to fit the
        // largest chain in the visible set.
        RenderSystem.AutoStorageIndexBuffer seqBuf = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        // Every chain's draw reads a prefix of this buffer. For example, chains of 60 and 240
        // indices both draw from one buffer of at least 240.
        GpuBuffer indexBuffer = seqBuf.getBuffer(maxIndexCount);
        VertexFormat.IndexType indexType = seqBuf.type();

        // Open the pass once, honoring any color/depth output overrides.
        RenderTarget target = mc.getMainRenderTarget();
        GpuTextureView colorView = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride
                : target.getColorTextureView();
        // A target without depth gets a null depth view; otherwise a depth override, if set, takes
        // precedence, just like the color override.
        GpuTextureView depthView = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null
                        ? RenderSystem.outputDepthTextureOverride
                        : target.getDepthTextureView())
                : null;

        // Only one pass is opened per call; try-with-resources closes it even if a draw throws.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Decocraft chain draw",
                colorView, OptionalInt.empty(),
                depthView, OptionalDouble.empty()
        )) {
            pass.setPipeline(layer.pipeline());
            // Pipeline, default uniforms, samplers and index buffer are shared by all chains, so
            // they are bound once before the loop.
            RenderSystem.bindDefaultUniforms(pass);

            // Bind the render type's samplers.
            for (Map.Entry<String, RenderSetup.TextureAndSampler> e : textures.entrySet()) {
                pass.bindTexture(e.getKey(), e.getValue().textureView(), e.getValue().sampler());
            }
            // Set after sampling maxIndexCount, so one binding serves every draw.
            pass.setIndexBuffer(indexBuffer, indexType);

            // Per-chain draw: transform slice and vertex buffer change per chain.
            for (DrawItem d : DRAW_LIST) {
                // Only the transform slice and the vertex buffer change between draws.
                pass.setUniform("DynamicTransforms", d.transformSlice);
                pass.setVertexBuffer(0, d.vertexBuffer);
                // Draws only the chain's own index count from the start of the shared buffer, so
                // extra capacity in either buffer is never read.
                pass.drawIndexed(0, 0, d.indexCount, 1);
            }
        }
        // Drops references to GPU buffers and slices until the next frame.
        DRAW_LIST.clear();
    }

    private static BakedChainGeometry buildGeometry(List<ChainSegmentTransform> segments, ChainType chainType) {
        // Each segment's model, material and sprite are chosen by its index and the total count,
        // so ends and middles can differ.
        return BakedChainGeometry.build(segments, (i, totalSegments) -> {
            String segModelName = chainType.getModelsForPosition(i, totalSegments);
            String segMaterial = chainType.getMaterialForPosition(i, totalSegments);
            TextureAtlasSprite segSprite = ChainConnectionRenderer.getSpriteForBatch(segMaterial);
            // A missing sprite makes this segment yield null instead of a mesh.
            if (segSprite == null) {
                return null;
            }
            return ChainConnectionRenderer.getCachedBakedMesh(segModelName, segMaterial, segSprite);
        }, ChainConnectionRenderer.chainShadeLighting());
    }

    private ChainGpuRenderer() {}
}
