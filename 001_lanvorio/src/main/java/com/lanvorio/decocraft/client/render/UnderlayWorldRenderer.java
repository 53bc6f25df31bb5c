/*
 * Draws the block underlays that the level's underlay manager stores per position, in
 * camera-relative space and only within 64 blocks of the eye. The per-frame pass routes mirror
 * materials to a path that submits the frame without its pane and then emits reflective panes. It
 * skips animated underlays and bakes every other material into a cached model drawn quad by quad
 * on the block atlas. A separate submit pass sends mirror frames and animated underlays through
 * the GPU renderer. Cracks for the underlay being broken are decaled over the baked quads before
 * the shared buffer source is flushed. The baked-model cache and a single QuadInstance are static
 * and unsynchronized, so calls must come from one thread at a time.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.UnderlayBreaking;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;

public class UnderlayWorldRenderer {

    /**
     * Baked models keyed by material id; emptied on each resource reload, so no model keeps the
     * sprites of an old atlas.
     */
    private static final Map<String, BlockbenchModel> MODEL_CACHE = new HashMap<>();

    /** Drops the baked models; they are baked again on the new sprites when next drawn. */
    public static void clearCache() {
        MODEL_CACHE.clear();
    }
    /**
     * Passed to every getQuads call; shared by the static and crack paths.
     */
    private static final RandomSource random = RandomSource.create();

    /**
     * Y-axis turns applied by applyDirectionRotation; NORTH has no entry because the geometry is
     * treated as already facing north.
     */
    private static final Quaternionf QUAT_SOUTH = new Quaternionf().rotationY((float) Math.toRadians(180));
    private static final Quaternionf QUAT_WEST  = new Quaternionf().rotationY((float) Math.toRadians(90));
    private static final Quaternionf QUAT_EAST  = new Quaternionf().rotationY((float) Math.toRadians(-90));

    /**
     * Per-frame entry point: culls each underlay, draws mirror and static ones into the shared
     * immediate buffer source, adds cracks, then flushes once.
     */
    public static void renderUnderlays(RenderLevelStageEvent context) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;

        UnderlayManager manager = UnderlayManager.get(client.level);
        Map<BlockPos, UnderlayData> underlays = manager.getAllUnderlays();

        // Returning here avoids fetching the pose stack and buffers when there is nothing to draw.
        if (underlays.isEmpty()) return;

        PoseStack matrices = context.getPoseStack();
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 camera = cam.position();

        MultiBufferSource.BufferSource immediate = client.renderBuffers().bufferSource();
        Frustum frustum = cam.getCullFrustum();

        for (Map.Entry<BlockPos, UnderlayData> entry : underlays.entrySet()) {
            BlockPos pos = entry.getKey();
            UnderlayData data = entry.getValue();

            // Invalid entries are skipped; the distance test below compares the squared distance
            // to the block centre against 4096, so a block whose centre is 60 blocks off on two
            // axes (3600 + 3600 = 7200) is dropped.
            if (!data.isValid()) continue;
            // Skip anything more than 64 blocks from the eye
            if (pos.distToCenterSqr(camera) > 64.0 * 64.0) continue;

            // Frustum cull
            if (frustum != null && !frustum.isVisible(new AABB(pos).inflate(1.0)))
                continue;

            // Both lookups may be null; the mirror path is taken only when the entry exists, is
            // flagged mirror and has a BBModel, otherwise the code falls through to the checks
            // below.
            JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
            BBModel mirrorModel = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
            if (meta != null && meta.mirror && mirrorModel != null) {
                // Uses the main camera as the eye through the short overload.
                renderMirrorUnderlay(matrices, immediate, pos, data, meta, mirrorModel);
            } else if (UnderlayAnimations.animated(data)) {
                // Animated underlays are drawn by submitMirrorFrames
            } else {
                // A material with no BBModel or entry reaches here but draws nothing, because
                // getBakedModel returns null.
                renderUnderlay(matrices, immediate, pos, data, camera);
            }
        }

        // Damage cracks over the hovered underlay
        renderCracks(matrices, immediate, manager, camera);

        // The single flush must come after renderCracks so the decal buffers queued there are
        // drawn in the same batch.
        immediate.endBatch();
    }

    /** Draws the breaking-stage cracks over the underlay currently being broken */
    private static void renderCracks(PoseStack matrices, MultiBufferSource.BufferSource immediate,
                                     UnderlayManager manager, Vec3 camera) {
        // A null target or a negative stage returns without drawing; otherwise the stage indexes
        // ModelBakery.DESTROY_TYPES.
        BlockPos pos = UnderlayBreaking.target();
        int stage = UnderlayBreaking.stage();
        if (pos == null || stage < 0) return;
        UnderlayData data = manager.getUnderlay(pos);
        if (data == null || !data.isValid()) return;

        // Cracks always follow the cached baked geometry, even for mirror or animated materials,
        // so they trace the static model rather than an animated pose.
        BlockbenchModel model = getBakedModel(data.getMaterialId());
        if (model == null) return;

        matrices.pushPose();
        // Same translate and rotation as renderUnderlay, so the decal lands on the same faces as
        // the static model.
        matrices.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        applyDirectionRotation(matrices, data.getFacing());

        // Decal the destroy-stage texture over the underlay faces with the live
        // world-light coordinates
        VertexConsumer cracks = new SheetedDecalTextureGenerator(
                immediate.getBuffer(ModelBakery.DESTROY_TYPES.get(stage)),
                matrices.last(), 1.0f);
        // Light is read live for each frame rather than cached.
        int light = LevelRenderer.getLightCoords(Minecraft.getInstance().level, pos);

        // Unculled quads first, then the quads of each face direction, matching the order used in
        // renderUnderlay.
        for (BakedQuad quad : model.getQuads(null, null, random)) {
            renderQuad(matrices.last(), cracks, quad, 1f, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
        }
        for (Direction dir : Direction.values()) {
            for (BakedQuad quad : model.getQuads(null, dir, random)) {
                renderQuad(matrices.last(), cracks, quad, 1f, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
            }
        }
        // Pops the transform pushed above so later draws start from the caller's pose.
        matrices.popPose();
    }

    private static void renderMirrorUnderlay(PoseStack matrices,
                                             MultiBufferSource.BufferSource bufferSource,
                                             BlockPos pos, UnderlayData data,
                                             JsonContainer.Entry meta, BBModel model) {
        // Uses the main camera's position as the eye
        Vec3 camPos = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        // Delegates with the camera as eye; reflected passes call the public overload with their
        // own eye position.
        renderMirrorUnderlay(matrices, bufferSource, pos, data, meta, model, camPos);
    }

    /**
     * Renders a mirror-type underlay: the model without its {@code mirror_pane}
     * node, then, when mirror reflections are enabled and the block is within
     * 20 blocks of the eye, the reflective panes.
     */
    public static void renderMirrorUnderlay(PoseStack matrices,
                                            MultiBufferSource.BufferSource bufferSource,
                                            BlockPos pos, UnderlayData data,
                                            JsonContainer.Entry meta, BBModel model,
                                            Vec3 eyePos) {
        // The frame is submitted before any rotation, carrying its facing in the render state; the
        // block transform below is applied only to the panes.
        Minecraft mc = Minecraft.getInstance();
        Direction facing = data.getFacing();
        // Light at the block's own position
        int packedLight = LevelRenderer.getLightCoords(mc.level, pos);

        matrices.pushPose();
        // Camera-relative translation; precision would suffer if absolute world coordinates were
        // used.
        matrices.translate(pos.getX() - eyePos.x, pos.getY() - eyePos.y, pos.getZ() - eyePos.z);

        // Draws the model without its mirror_pane node.
        submitFrame(matrices, bufferSource, pos, data, meta, model, packedLight);

        // Rotate and scale to the block's facing before emitting the panes
        AnimatedRenderer.applyBlockTransform(matrices, facing.toYRot(), AnimatedRenderer.entryScale(meta));
        // Panes are emitted only when reflections are enabled in config and the block centre is
        // within 20 blocks.
        if (Config.mirrorReflections()) {
            // Offsets from the eye to the block centre; at (12, 12, 12) the squared sum is 432,
            // above 400, so no panes are emitted.
            double udxe = pos.getX() + 0.5 - eyePos.x;
            double udye = pos.getY() + 0.5 - eyePos.y;
            double udze = pos.getZ() + 0.5 - eyePos.z;
            if (udxe * udxe + udye * udye + udze * udze <= 20.0 * 20.0) {
                // Reflections only for panes within 20 blocks of the eye
                MirrorTextureManager.Entry entry = MirrorTextureManager.getOrCreate(pos);
                MirrorRenderer.emitMirrorPanes(model, matrices.last().pose(), bufferSource, entry, packedLight);
            }
        }

        // Balances the push above, including the block transform applied for the panes.
        matrices.popPose();
    }

    /**
     * Submits the frames of mirror underlays and the animated underlays within
     * 64 blocks of the camera through the GPU renderer.
     */
    public static void submitMirrorFrames(RenderLevelStageEvent context) {
        // Separate pass that submits mirror frames and animated underlays; it builds a fresh
        // PoseStack, so only the camera-relative translation is applied, not the event's pose.
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        UnderlayManager manager = UnderlayManager.get(client.level);
        Map<BlockPos, UnderlayData> underlays = manager.getAllUnderlays();
        if (underlays.isEmpty()) return;
        Vec3 camera = client.gameRenderer.getMainCamera().position();
        MultiBufferSource.BufferSource immediate = client.renderBuffers().bufferSource();
        PoseStack matrices = new PoseStack();
        for (Map.Entry<BlockPos, UnderlayData> entry : underlays.entrySet()) {
            BlockPos pos = entry.getKey();
            UnderlayData data = entry.getValue();
            // Same validity and 64-block limit as renderUnderlays, but without frustum culling.
            if (!data.isValid() || pos.distToCenterSqr(camera) > 64.0 * 64.0) continue;
            JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
            BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
            // Entries missing either meta or a BBModel are skipped entirely in this pass.
            if (meta != null && model != null) {
                if (meta.mirror) {
                    // Mirror blocks: submit the frame without its pane
                    int packedLight = LevelRenderer.getLightCoords(client.level, pos);
                    matrices.pushPose();
                    matrices.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
                    submitFrame(matrices, immediate, pos, data, meta, model, packedLight);
                    matrices.popPose();
                } else if (UnderlayAnimations.animated(data)) {
                    int light = LevelRenderer.getLightCoords(client.level, pos);
                    matrices.pushPose();
                    matrices.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
                    submitAnimated(matrices, immediate, pos, data, meta, model, light, camera);
                    matrices.popPose();
                }
            }
        }
    }

    /** Submits an animated underlay with its current animation pose through the GPU renderer */
    private static void submitAnimated(PoseStack matricesAtBlock, MultiBufferSource.BufferSource bufferSource,
                                        BlockPos pos, UnderlayData data, JsonContainer.Entry meta, BBModel model,
                                        int packedLight, Vec3 camera) {
        Minecraft mc = Minecraft.getInstance();
        // No animated tile entity for this position means nothing is drawn.
        AnimatedTileEntity be = UnderlayAnimations.of(mc.level, pos, data);
        if (be == null) return;
        // The timer is advanced before keyframes and pose are read, so the pose reflects the
        // current frame.
        be.updateTimer();
        AnimatedRenderer.AnimatedRenderState frame = new AnimatedRenderer.AnimatedRenderState();
        frame.isValid = true;
        frame.meta = meta;
        frame.model = model;
        frame.keyframes = be.getKeyframes();
        frame.pose = be.flatPose();
        // Vertical facings are replaced by NORTH; only horizontal facings turn the model.
        frame.facing = data.getFacing().getAxis().isHorizontal() ? data.getFacing() : Direction.NORTH;
        frame.packedLight = packedLight;
        frame.blockPos = pos;
        // The camera position is set here but not in submitFrame.
        frame.cameraPos = camera;
        frame.cardinalLighting = AnimatedRenderer.cardinalLightingOf(mc.level);
        frame.underlay = true;
        // A non-null result is geometry the GPU renderer did not take, which must be drawn on the
        // CPU path.
        AnimatedModelRenderer.Part left = AnimatedGpuRenderer.submit(AnimatedRenderer.SHARED, frame);
        if (left != null) {
            // Draw what the GPU renderer left over and flush it right away
            AnimatedRenderer.SHARED.renderGeometry(frame, matricesAtBlock, bufferSource, left);
            // Flushes only the render type matching this material's transparency, leaving other
            // queued buffers for the later flush.
            bufferSource.endBatch(DecoBlockRenderTypes.forTransparency(
                    TextureAtlas.LOCATION_BLOCKS, meta.transparency));
        }
    }

    /**
     * Submits the model, without its {@code mirror_pane} node, at the matrix
     * stack's current transform.
     */
    private static void submitFrame(PoseStack matricesAtBlock,
                                    MultiBufferSource.BufferSource bufferSource,
                                    BlockPos pos, UnderlayData data,
                                    JsonContainer.Entry meta, BBModel model, int packedLight) {
        Minecraft mc = Minecraft.getInstance();

        AnimatedRenderer.AnimatedRenderState frame = new AnimatedRenderer.AnimatedRenderState();
        frame.isValid = true;
        frame.meta = meta;
        frame.model = model;
        // Empty keyframes give the model its rest pose.
        frame.keyframes = Collections.emptyMap();
        frame.facing = data.getFacing();
        frame.packedLight = packedLight;
        frame.blockPos = pos;
        frame.cardinalLighting = AnimatedRenderer.cardinalLightingOf(mc.level);
        // Leaves out the pane node, which renderMirrorUnderlay emits separately as reflective
        // geometry.
        frame.excludeNode = "mirror_pane";
        frame.underlay = true;
        AnimatedModelRenderer.Part left = AnimatedGpuRenderer.submit(AnimatedRenderer.SHARED, frame);
        if (left != null) {
            // Draw what the GPU renderer left over and flush it right away
            AnimatedRenderer.SHARED.renderGeometry(frame, matricesAtBlock, bufferSource, left);
            // Flushes just this transparency render type right after the leftover geometry is
            // drawn.
            bufferSource.endBatch(DecoBlockRenderTypes.forTransparency(
                    TextureAtlas.LOCATION_BLOCKS, meta.transparency));
        }
    }

    /**
     * Renders a static underlay relative to the given eye position.
     */
    public static void renderReflectedUnderlay(PoseStack matrices,
                                               MultiBufferSource consumers,
                                               BlockPos pos, UnderlayData data,
                                               Vec3 eyePos) {
        // Passing the eye as the camera makes the translation relative to that eye instead of the
        // main camera.
        renderUnderlay(matrices, consumers, pos, data, eyePos);
    }

    private static void renderUnderlay(PoseStack matrices, MultiBufferSource consumers,
                                       BlockPos pos, UnderlayData data, Vec3 camera) {
        String materialId = data.getMaterialId();

        // Null when the material has no BBModel or no entry.
        BlockbenchModel model = getBakedModel(materialId);
        if (model == null) return;

        matrices.pushPose();

        // Translate to block position relative to camera
        matrices.translate(
            pos.getX() - camera.x,
            pos.getY() - camera.y,
            pos.getZ() - camera.z
        );

        Direction facing = data.getFacing();

        // Apply facing rotation
        applyDirectionRotation(matrices, facing);

        // Light at the block's current position
        Minecraft client = Minecraft.getInstance();
        // Light is taken at the block's own position, so all quads share one light value.
        int packedLight = LevelRenderer.getLightCoords(client.level, pos);

        // Render the baked model with entityCutout on the block atlas
        VertexConsumer buffer = consumers.getBuffer(
            RenderTypes.entityCutout(
                TextureAtlas.LOCATION_BLOCKS)
        );

        // Render unculled quads
        List<BakedQuad> quads = model.getQuads(null, null, random);
        for (BakedQuad quad : quads) {
            // White with full alpha, so the quad keeps its texture colours unchanged.
            renderQuad(matrices.last(), buffer, quad, 1.0f, 1.0f, 1.0f, 1.0f, packedLight, OverlayTexture.NO_OVERLAY);
        }

        // Also render directional quads
        for (Direction dir : Direction.values()) {
            List<BakedQuad> faceQuads = model.getQuads(null, dir, random);
            for (BakedQuad quad : faceQuads) {
                renderQuad(matrices.last(), buffer, quad, 1.0f, 1.0f, 1.0f, 1.0f, packedLight, OverlayTexture.NO_OVERLAY);
            }
        }

        matrices.popPose();
    }

    private static BlockbenchModel getBakedModel(String materialId) {
        // Only successful bakes are cached; a material that returns null is looked up again on
        // every call.
        BlockbenchModel cached = MODEL_CACHE.get(materialId);
        if (cached != null) return cached;

        // Get the BBModel geometry
        BBModel bbModel = ModuleBlocks.MAT_TO_BB_MODEL.get(materialId);
        // Without geometry there is nothing to bake.
        if (bbModel == null) return null;

        // Get the material entry for texture
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(materialId);
        // The entry supplies the texture choice and scale, so the model cannot be baked without
        // it.
        if (entry == null) return null;

        // Determine texture path
        String textureToUse = materialId;
        if (entry.material != null) {
            textureToUse = DecoUnlitSprites.texture(entry);
        }
        String texturePath = textureToUse;
        // Bare names are placed in the block folder, so "oak_chair" becomes
        // "decocraft:block/oak_chair", while any id containing ":" is kept as given.
        if (!texturePath.contains(":")) {
            texturePath = "decocraft:block/" + textureToUse;
        }

        // Create sprite getter function
        Minecraft client = Minecraft.getInstance();
        // Prefer a paged sprite, falling back to the block atlas
        // Each sprite id is first looked up in DecoPages, and the block atlas is used only when
        // that lookup returns null.
        Function<Identifier, TextureAtlasSprite> spriteGetter = id -> {
            TextureAtlasSprite paged = DecoPages.sprite(id);
            return paged != null ? paged
                    : ((TextureAtlas) client.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS))
                            .getSprite(id);
        };

        // Create setting for baking
        BlockbenchLoader.BlockbenchSetting settings = new BlockbenchLoader.BlockbenchSetting(
            Identifier.fromNamespaceAndPath("decocraft", materialId),
            entry.scale > 0.0f ? entry.scale : 1.0f,  // non-positive scale falls back to 1.0
            false,
            texturePath
        );

        // Bake and cache the model
        BlockbenchModel model = new BlockbenchModel(settings, bbModel, spriteGetter);
        // Cached after the first bake, so later frames reuse it without rebuilding.
        MODEL_CACHE.put(materialId, model);
        return model;
    }

    /**
     * Rotates about the block centre by moving to it, turning, and moving back; for SOUTH the
     * corner (0, 0, 0) maps to (1, 0, 1), so the model stays inside its block.
     */
    private static void applyDirectionRotation(PoseStack matrices, Direction facing) {
        matrices.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case SOUTH -> matrices.mulPose(QUAT_SOUTH);
            case WEST  -> matrices.mulPose(QUAT_WEST);
            case EAST  -> matrices.mulPose(QUAT_EAST);
            default    -> {} // NORTH (or UP/DOWN): identity, no rotation
        }
        matrices.translate(-0.5, -0.5, -0.5);
    }

    // Reused QuadInstance to avoid allocating one per quad
    private static final QuadInstance REUSABLE_QI = new QuadInstance();

    /**
     * Packs the colour into one ARGB int and writes the quad through the reused instance.
     */
    private static void renderQuad(PoseStack.Pose pose, VertexConsumer buffer,
                                    BakedQuad quad, float r, float g, float b, float a,
                                    int light, int overlay) {
        // Pack ARGB color as a single int
        int color = ((int)(a * 255) << 24) | ((int)(r * 255) << 16) | ((int)(g * 255) << 8) | (int)(b * 255);
        // With all channels at 1.0, each becomes 255, giving 0xFFFFFFFF; an alpha of 0.5 truncates
        // to 127.
        REUSABLE_QI.setColor(color);
        REUSABLE_QI.setLightCoords(light);
        REUSABLE_QI.setOverlayCoords(overlay);

        // The pose carries the full block transform, so the quad's vertices are placed by it.
        buffer.putBakedQuad(pose, quad, REUSABLE_QI);
    }

}
