/*
 * Draws every registered chain entity through cached GPU vertex buffers, one mesh per chain. Each
 * frame it walks the registry and skips removed, distant, off-frustum or empty chains. For the
 * rest it rebuilds geometry and buffer when segments, cache generation or light change, and stages
 * a draw with its own transform uniform. It then opens one render pass, binds the cutout pipeline,
 * the layer's textures and a shared quad index buffer sized for the largest chain, and issues the
 * staged draws. A static flag sends the main pass to ChainBatchRenderer after any throw or when
 * certain shader mods are present.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.lanvorio.decocraft.client.ChainEntityRegistry;
import com.lanvorio.decocraft.client.render.DecoOutputTarget;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.chains.ChainSegmentTransform;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

/**
 * Issues one GPU draw per visible chain from a cached {@link BakedChainGeometry}, all inside a
 * single render pass that targets {@link DecoOutputTarget} when set, else the main render target.
 * Falls back to {@link ChainBatchRenderer} when the GPU path is disabled.
 */
@Environment(EnvType.CLIENT)
public final class ChainGpuRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Atlas identifier passed to the cutout render type used for every chain draw.
     */
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath(
            "minecraft", "textures/atlas/blocks.png");

    // squared distance beyond which the main pass skips a chain
    private static final double MAX_RENDER_DIST_SQR = 128.0 * 128.0;

    /**
     * Kill switch for the GPU path. Starts {@code false} when Iris or Oculus is loaded and is
     * flipped to {@code false} on the first throw out of the GPU path, after which the
     * immediate-mode {@link ChainBatchRenderer} is used.
     */
    private static volatile boolean useGpuPath = computeInitialGpuMode();

    /**
     * Read once at class load; later the flag is only ever turned off, so the GPU path never comes
     * back on within a session.
     */
    private static boolean computeInitialGpuMode() {
        FabricLoader loader = FabricLoader.getInstance();
        if (loader.isModLoaded("iris") || loader.isModLoaded("oculus")) {
            LOGGER.info("Decocraft chains: Iris/Oculus detected, falling back to "
                    + "immediate-mode chain renderer for shader compatibility");
            return false;
        }
        return true;
    }

    /**
     * Per-chain cache holding the baked geometry, the segment list it came from (compared by
     * reference), the cache generation it was built under, and the mesh holding its uploaded
     * vertices. gen starts at -1 and geometry at null, so the first sighting always builds.
     */
    private static final class Entry {
        BakedChainGeometry geometry;
        List<ChainSegmentTransform> lastBakedSegments;
        int gen = -1;
        final ChainGpuMesh mesh = new ChainGpuMesh();
    }

    /**
     * Weak keys keep this cache from holding chain entities alive; in this class it is touched
     * only by the GPU render loop and the unload listener.
     */
    private static final WeakHashMap<ChainConnectionEntity, Entry> ENTRIES = new WeakHashMap<>();

    static {
        // Free a chain's GPU mesh as soon as it unloads instead of waiting for GC.
        ChainEntityRegistry.addUnloadListener(chain -> {
            // Removing the entry before closing its mesh means a later render of the same entity
            // starts with a fresh Entry and mesh.
            Entry e = ENTRIES.remove(chain);
            if (e != null) {
                e.mesh.close();
            }
        });
    }

    /**
     * Per-draw uniforms shared by every chain: white color modulator, zero offset and an
     * identity texture matrix.
     */
    private static final Vector4f WHITE_COLOR = new Vector4f(1f, 1f, 1f, 1f);
    private static final Vector3f ZERO_OFFSET = new Vector3f(0f, 0f, 0f);
    private static final Matrix4f IDENTITY_TEX = new Matrix4f();

    /**
     * A staged draw: the chain's vertex buffer, its index count and its transform uniform.
     */
    private static final class DrawItem {
        final GpuBuffer vertexBuffer;
        final int indexCount;
        final GpuBufferSlice transformSlice;
        DrawItem(GpuBuffer vertexBuffer, int indexCount,
                 GpuBufferSlice transformSlice) {
            this.vertexBuffer = vertexBuffer;
            this.indexCount = indexCount;
            this.transformSlice = transformSlice;
        }
    }
    // Reused across frames; cleared before and after each render.
    private static final List<DrawItem> DRAW_LIST = new ArrayList<>();

    /**
     * Main-pass hook. Uses the camera's cull frustum and position with the distance cap, or
     * {@link ChainBatchRenderer} when the GPU path is off or throws.
     */
    public static void renderAllChains(LevelRenderContext context) {
        // With the GPU path off, the whole frame goes to the immediate-mode renderer.
        if (!useGpuPath) {
            ChainBatchRenderer.renderAllChains(context);
            return;
        }
        try {
            Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
            // The main pass uses the camera's own cull frustum and position, with the distance cap
            // on.
            renderAllChainsGpu(camera.getCullFrustum(), camera.position(), true);
        } catch (Throwable t) {
            LOGGER.error("Decocraft chains: GPU draw path threw, disabling for the rest of the "
                    + "session and falling back to immediate-mode renderer", t);
            // The flag flips before the fallback call, so this frame still draws chains and every
            // later frame skips the GPU path.
            useGpuPath = false;
            ChainBatchRenderer.renderAllChains(context);
        }
    }

    /**
     * Mirror reflection-pass hook. Draws with the reflected frustum and eye position and
     * without the distance cap; does nothing when the GPU path is off.
     */
    public static void renderForMirrorPass(Frustum reflectedFrustum, Vec3 reflectedEye) {
        // There is no fallback here, so with the GPU path off chains are left out of the
        // reflection.
        if (!useGpuPath) {
            return;
        }
        try {
            renderAllChainsGpu(reflectedFrustum, reflectedEye, false);
        } catch (Throwable t) {
            LOGGER.error("Decocraft chains: GPU draw threw during mirror reflection pass; "
                    + "disabling GPU path", t);
            // A failure here also turns the GPU path off for the main pass.
            useGpuPath = false;
        }
    }

    /**
     * Shared GPU rendering loop. Stages a draw for every visible chain, then issues them all
     * in one render pass. Each chain's model-view is the current model-view translated by the
     * chain's offset from {@code viewOrigin}.
     */
    private static void renderAllChainsGpu(Frustum frustum, Vec3 viewOrigin,
                                            boolean enforceDistanceCap) {
        Minecraft mc = Minecraft.getInstance();

        ClientLevel level = mc.level;
        // With no level loaded there is nothing to draw, and the staging list is left untouched.
        if (level == null) return;

        Vec3 camPos = viewOrigin;

        // Cutout pipeline bound to the block atlas.
        RenderType layer = DecoBlockRenderTypes.cutout(BLOCK_ATLAS);

        // The layer's texture bindings are read once and bound for all chain draws in the pass.
        List<PreparedRenderType.Texture> textures =
                layer.prepare().textures();

        // Base model-view captured once per call; perChain is reset from it before each chain's
        // translation.
        Matrix4f baseModelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
        Matrix4f perChain = new Matrix4f();

        // Phase 1: stage one draw per visible chain and track the largest index count,
        // which sizes the shared index buffer.
        DRAW_LIST.clear();
        int maxIndexCount = 0;
        // Removed entities may still be listed, hence the isRemoved check.
        for (ChainConnectionEntity chain : ChainEntityRegistry.all()) {
            if (chain.isRemoved()) continue;
            Vec3 entityPos = chain.position();
            // These offsets feed both the distance test and the per-chain translation below. With
            // the cap on, an offset of (100, 50, 50) gives 15000, within 16384, and is drawn;
            // (120, 60, 0) gives 18000 and is skipped.
            double dx = entityPos.x - camPos.x;
            double dy = entityPos.y - camPos.y;
            double dz = entityPos.z - camPos.z;
            // The distance cap applies only when the caller asks for it; frustum culling always runs.
            if ((!enforceDistanceCap || dx * dx + dy * dy + dz * dz <= MAX_RENDER_DIST_SQR)
                    && frustum.isVisible(chain.getBoundingBox())) {
                // Chains with no features, an unknown type or no segments are skipped before any
                // cache entry is created.
                int featureCount = chain.getFeatureCount();
                if (featureCount <= 0) continue;

                ChainType chainType = ChainTypeLoader.getChainType(chain.getChainTypeId());
                if (chainType == null) continue;

                List<ChainSegmentTransform> segments
                        = chain.getSegmentTransforms(featureCount);
                if (segments.isEmpty()) continue;

                // Entries are created lazily, only for chains that pass every visibility and
                // content check.
                Entry entry = ENTRIES.computeIfAbsent(chain, c -> new Entry());
                int currentGen = ChainConnectionRenderer.getCacheGeneration();
                // Rebuild on first sighting, a new segment list, or a cache generation bump.
                if (entry.geometry == null
                        || entry.lastBakedSegments != segments
                        || entry.gen != currentGen) {
                    // A new list instance with equal contents still forces a rebuild, since the
                    // check is by reference. The rebuilt geometry is a new object, which in turn
                    // makes the mesh repack.
                    entry.geometry = buildGeometry(segments, chainType);
                    entry.lastBakedSegments = segments;
                    entry.gen = currentGen;
                }
                BakedChainGeometry geom = entry.geometry;
                // Geometry with no quads gets no buffer and no draw, but stays cached until the
                // segments or generation change.
                if (geom == null || geom.quadCount == 0) continue;

                // Light is computed every frame and compared with the mesh's last value, so a
                // light change costs a repack and upload but no geometry rebuild.
                int packedLight = chain.computePackedLight(chainType);
                ChainGpuMesh mesh = entry.mesh;
                if (mesh.needsRebuild(geom, packedLight)) {
                    mesh.rebuild(geom, packedLight);
                }

                Vector4f chainColor = WHITE_COLOR;
                // Per-chain model-view: base model-view translated by the chain's offset from the view origin.
                perChain.set(baseModelView).translate((float) dx, (float) dy, (float) dz);
                // perChain is reused for the next chain, so a separate matrix is passed; the
                // returned slice is held until the pass issues the draw.
                GpuBufferSlice transformSlice = RenderSystem.getDynamicUniforms()
                        .writeTransform(
                                new Matrix4f(perChain),
                                chainColor, ZERO_OFFSET, IDENTITY_TEX);

                DRAW_LIST.add(new DrawItem(
                        mesh.buffer(),
                        mesh.indexCount(),
                        transformSlice));

                // All draws share one quad index buffer, so it must cover the largest chain:
                // meshes with 60 and 120 indices need a 120-index buffer.
                if (mesh.indexCount() > maxIndexCount) maxIndexCount = mesh.indexCount();
            }
        }

        // Nothing is visible, so no index buffer is requested and no render pass is opened.
        if (DRAW_LIST.isEmpty()) return;

        RenderSystem.AutoStorageIndexBuffer seqBuf =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = seqBuf.getBuffer(maxIndexCount);
        IndexType indexType = seqBuf.type();

        // Phase 2: one render pass for all staged chains, drawing into DecoOutputTarget's
        // color/depth when set, else the main render target.
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        // The alternate output color view, when set, replaces the main target's color attachment.
        GpuTextureView colorView = DecoOutputTarget.color != null
                ? DecoOutputTarget.color
                : target.getColorTextureView();
        // Depth is attached only when the main target has depth; then the alternate depth view is
        // used when set, else the main target's own depth.
        GpuTextureView depthView = target.hasDepth()
                ? (DecoOutputTarget.depth != null
                        ? DecoOutputTarget.depth
                        : target.getDepthTextureView())
                : null;

        try (RenderPass pass =
                RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> "Decocraft chain draw",
                        colorView,
                        Optional.empty(),
                        depthView,
                        OptionalDouble.empty())) {
            // Pipeline, default uniforms, textures and index buffer are bound once; only the
            // transform uniform and the vertex buffer change per draw.
            pass.setPipeline(RenderSystem.getCompiledPipeline(layer.pipeline()));
            RenderSystem.bindDefaultUniforms(pass);
            for (PreparedRenderType.Texture e : textures) {
                pass.setUniform(e.name(), e.textureView(), e.sampler());
            }
            pass.setIndexBuffer(indexBuffer, indexType);
            for (DrawItem d : DRAW_LIST) {
                pass.setUniform("DynamicTransforms", d.transformSlice);
                pass.setVertexBuffer(0, d.vertexBuffer.slice());
                // Each draw starts at index zero, so each chain's buffer is read from its own
                // first vertex through the shared quad index pattern.
                pass.drawIndexed(d.indexCount, 1, 0, 0, 0);
            }
        }

        // Cleared after the pass so no buffer references stay in the list between frames; it is
        // also cleared at the start of each call.
        DRAW_LIST.clear();
    }

    /**
     * Builds geometry from the segment list with a per-position lookup. For each segment index it
     * asks the chain type for that position's model and material, resolves the material's sprite,
     * and returns the cached baked link mesh. It returns null when the sprite is missing. The
     * shade-lighting setting is passed through to the build.
     */
    private static BakedChainGeometry buildGeometry(List<ChainSegmentTransform> segments,
                                                     ChainType chainType) {
        return BakedChainGeometry.build(segments, (i, totalSegments) -> {
            String segModelName = chainType.getModelsForPosition(i, totalSegments);
            String segMaterial = chainType.getMaterialForPosition(i, totalSegments);
            TextureAtlasSprite segSprite = ChainConnectionRenderer.getSpriteForBatch(segMaterial);
            if (segSprite == null) return null;
            return ChainConnectionRenderer.getCachedBakedMesh(segModelName, segMaterial, segSprite);
        }, ChainConnectionRenderer.chainShadeLighting());
    }

    private ChainGpuRenderer() {}
}
