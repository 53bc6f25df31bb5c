/*
 * Draws animated decoration blocks whose JSON entry can attach a second bbmodel, the composite,
 * over the base model with its own texture and transparency. extractRenderState decides each frame
 * whether the composite applies and which texture it uses, and marks mirrors. submit then draws
 * the base geometry, the crack overlay and, for mirrors, the pane last. renderGeometry and bones
 * each rebuild the overlay the same way from a fresh entry, so a change to one should be matched
 * in the other. Loaded composite models live in static maps shared by every instance until
 * clearCaches empties them.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoader;
import com.lanvorio.decocraft.models.bbmodel.DecoTranslucency;
import com.lanvorio.decocraft.utils.JsonParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

public class CompositeRenderer extends AnimatedRenderer {
    /**
     * Every render type this class asks for is built over this one atlas texture.
     */
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    /**
     * Static, so it is shared by every renderer instance; both clear methods empty it.
     */
    private static Map<String, TextureAtlasSprite> SPRITE_CACHE = new HashMap<>();
    /**
     * Maps a composite model name to its loaded model. A name may also map to null after a failed
     * load, which is why lookups test containsKey rather than a null result.
     */
    private static Map<String, BBModel> COMPOSITE_MODEL_CACHE = new HashMap<>();

    /**
     * Empties only the sprite map; composite models already loaded stay cached.
     */
    public static void clearSpriteCache() {
        SPRITE_CACHE.clear();
    }

    /**
     * After this, the next loadCompositeModel call for any name reads the file again, including
     * names that had been cached as failed.
     */
    public static void clearCaches() {
        SPRITE_CACHE.clear();
        COMPOSITE_MODEL_CACHE.clear();
    }

    public CompositeRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Resolves a composite model by name, building the resource path from it: a name such as
     * lamp_shade becomes assets/decocraft/models/bbmodel/lamp_shade.bbmodel. It is called from
     * both renderGeometry and bones on every frame, so the cache limits file reads to the first
     * call per name. Returns null when the file cannot be opened or parsed.
     */
    protected BBModel loadCompositeModel(String modelName) {
        // containsKey is true for cached failures too, so a null stored below is returned here
        // without another attempt.
        if (COMPOSITE_MODEL_CACHE.containsKey(modelName)) {
            return COMPOSITE_MODEL_CACHE.get(modelName);
        }

        try {
            String modelPath = "assets/decocraft/models/bbmodel/" + modelName + ".bbmodel";
            InputStream stream = JsonParser.openPreferred(modelPath);
            if (stream != null) {
                BBModelLoader loader = new BBModelLoader();
                BBModel model = loader.loadModel(stream);
                stream.close();
                // Only a successful parse reaches this put; a null stream and a thrown exception
                // both fall through to the null entry below.
                COMPOSITE_MODEL_CACHE.put(modelName, model);
                return model;
            }
        } catch (Exception e) {
            Decocraft.LOGGER.error("Failed to load composite model: " + modelName + ".bbmodel", e);
        }

        // Failed lookups are cached too, so a missing model is not retried every frame.
        COMPOSITE_MODEL_CACHE.put(modelName, null);
        return null;
    }

    /**
     * Render state carrying whether the overlay is active this frame and which texture it should
     * use.
     */
    public static class CompositeRenderState extends AnimatedRenderState {
        public boolean hasComposite = false;
        public String compositeTextureName = "";

        @Override
        public int variantHash() {
            // Mixes the flag and the texture name. With the flag set the result is 31 plus the
            // name's hash; without it, it is just the name's hash, so two states differing only in
            // the flag hash 31 apart. Clearing the flag during extraction leaves the previous name
            // in place, so that name still feeds the hash.
            return (hasComposite ? 1 : 0) * 31 + (compositeTextureName == null ? 0 : compositeTextureName.hashCode());
        }
    }

    @Override
    public CompositeRenderState createRenderState() {
        return new CompositeRenderState();
    }

    @Override
    public void extractRenderState(AnimatedTileEntity te, AnimatedRenderState state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        // The base extraction runs first because the checks below read state fields such as meta
        // and off after it has run.
        super.extractRenderState(te, state, partialTick, cameraPos, crumblingOverlay);

        // Extract composite-specific data
        if (state instanceof CompositeRenderState compositeState && state.meta != null) {
            if (state.meta.composite != null && state.meta.composite.model != null) {
                // A null during shows the composite under every animation. Otherwise it shows only
                // while the entity's current animation name equals it: a during of open shows it
                // only while getAnimationName returns open.
                if (state.meta.composite.during == null || state.meta.composite.during.equals(te.getAnimationName())) {
                    compositeState.hasComposite = true;
                    // An explicit composite texture wins; without one, the overlay reuses the
                    // texture chosen for the base entry through DecoUnlitSprites.texture with the
                    // state's off value.
                    compositeState.compositeTextureName = state.meta.composite.texture != null
                        ? state.meta.composite.texture
                        : DecoUnlitSprites.texture(state.meta, state.off);
                } else {
                    compositeState.hasComposite = false;
                }
            } else {
                // An entry without a composite, or a composite with no model, turns the overlay
                // off.
                compositeState.hasComposite = false;
            }
        }

        // Mirrors: hide the pane node from the model geometry (it is drawn
        // separately in submit) and make sure a mirror texture exists.
        if (state.isValid && state.meta != null && state.meta.mirror && state.blockPos != null) {
            // submit reads a non-null excludeNode as the signal to draw the pane, so this
            // assignment is what turns the mirror draw on.
            state.excludeNode = "mirror_pane";
            // Called on every extraction for a valid mirror, so the texture exists before submit
            // draws the pane.
            MirrorTextureManager.getOrCreate(state.blockPos);
        }
    }

    @Override
    public void submit(AnimatedRenderer.AnimatedRenderState state, PoseStack pose,
                       SubmitNodeCollector collector, CameraRenderState cameraState) {
        // push and pop are paired through try/finally, so each early return below still closes the
        // decocraft_composite section.
        var profiler = Profiler.get();
        profiler.push("decocraft_composite");
        try {
            // Nothing is drawn, not even cracks, for a state without a valid entry and model.
            if (!state.isValid || state.meta == null || state.model == null) return;

            // Display-only: just carrier items, no cubes.
            if (submitDisplayOnly(state, pose, cameraState)) return;

            // Geometry goes before the crack overlay, and the mirror pane goes after both.
            submitGeometry(state, pose);
            submitCracks(state, pose);

            // Mirror glass pane, drawn last.
            if (state.excludeNode != null) {
                // A positive subRotation selects a 45-degree step counted from one, so subRotation
                // 3 gives (3 - 1) * 45 = 90 degrees. Zero falls back to the yaw of the block's
                // facing.
                float yRot = state.subRotation > 0
                    ? (state.subRotation - 1) * 45.0f
                    : state.facing.toYRot();
                // The pane gets the same light as the block and Vec3.ZERO as its offset.
                MirrorRenderer.drawPane(pose, state.meta, state.model, state.blockPos,
                        yRot, state.packedLight, Vec3.ZERO);
            }
        } finally {
            profiler.pop();
        }
    }

    /**
     * Builds the base model renderer, moves into block space, resolves the base sprite, optionally
     * prepares the composite overlay, draws both through drawSplit, restores the pose and finally
     * adds display items. The part argument is forwarded to every draw, so each call covers one
     * slice of the model.
     */
    @Override
    public void renderGeometry(AnimatedRenderState state, PoseStack pose,
                               MultiBufferSource bufferSource,
                               AnimatedModelRenderer.Part part) {
        // Base geometry, with the excluded node hidden.
        AnimatedModelRenderer mainRenderer = parseModel(state.meta, state.model,
            state.keyframes, state.pose);

        pose.pushPose();
        // Every exit after this push pops the pose, including the missing-sprite return below.
        applyBlockTransform(state, pose);

        // With a material set, the texture comes from DecoUnlitSprites for the current off value;
        // without one, the entry's model name doubles as the texture name.
        String mainTextureName = state.meta.material != null
            ? DecoUnlitSprites.texture(state.meta, state.off)
            : state.meta.model;
        TextureAtlasSprite mainSprite = spriteFor(mainTextureName);
        // A missing base sprite ends the whole call, so neither the composite nor the display
        // items are drawn.
        if (mainSprite == null) {
            pose.popPose();
            return;
        }

        // Composite overlay, when this entry/state carries one.
        AnimatedModelRenderer compositeRenderer = null;
        TextureAtlasSprite compositeSprite = null;
        boolean compositeGlass = false;
        if (state.meta.composite != null && state.meta.composite.model != null
                && state instanceof CompositeRenderState cs && cs.hasComposite) {
            BBModel compositeModel = loadCompositeModel(state.meta.composite.model);
            if (compositeModel != null) {
                // A fresh entry carries only scale, transparency and material, so the overlay
                // keeps the base model's scale but uses its own transparency and texture; bones
                // builds the same entry.
                var compositeMeta = new JsonContainer.Entry();
                compositeMeta.scale = state.meta.scale;
                compositeMeta.transparency = state.meta.composite.transparency;
                compositeMeta.material = cs.compositeTextureName;
                compositeRenderer = parseModel(compositeMeta, compositeModel,
                    state.keyframes, state.pose);
                // Glass is judged on the overlay's own entry and model, independent of the base
                // model.
                compositeGlass = DecoTranslucency.glass(compositeMeta, compositeModel);
                compositeSprite = spriteFor(cs.compositeTextureName);
            }
        }

        // The base model is drawn with a white tint, all four factors at 1, skipping the node
        // named by excludeNode.
        drawSplit(bufferSource, glass(state.meta, state.model),
                (vc, overlay) -> mainRenderer.renderFiltered(pose, vc, state.packedLight,
                        overlay, mainSprite, null, state.excludeNode, 1f, 1f, 1f, 1f,
                        state.cardinalLighting, part));

        if (compositeRenderer != null) {
            // Copied into locals because the lambda may only capture effectively final variables,
            // and these two were assigned conditionally above.
            var composite = compositeRenderer;
            var sprite = compositeSprite;
            drawSplit(bufferSource, compositeGlass,
                    (vc, overlay) -> composite.renderShaded(pose, vc, state.packedLight,
                            overlay, sprite, state.cardinalLighting, part));
        }

        pose.popPose();

        // Display items, outside the block transform.
        if (part != AnimatedModelRenderer.Part.ANIMATED) {
            // The ANIMATED part gets no display items; other parts draw the items selected by
            // displayFilter for that part.
            renderDisplayItems(state, pose, bufferSource, displayFilter(part));
        }
    }

    /** Draws a model into the cutout layer; glass models are split so their
     *  glass faces go into the translucent layer. */
    private static void drawSplit(MultiBufferSource buffers, boolean glass,
                                  ObjIntConsumer<VertexConsumer> draw) {
        // Each draw receives the overlay value from beginModelOverlay, and endModel in the finally
        // block closes it even if a draw throws.
        int overlay = DecoModelBoxes.beginModelOverlay();
        try {
            // A model without glass is drawn once into the cutout layer, with the face filter left
            // at 0.
            if (!glass) {
                draw.accept(buffers.getBuffer(DecoBlockRenderTypes.cutout(BLOCK_ATLAS)), overlay);
                return;
            }
            // The same callback runs twice, and the face filter decides which faces each run
            // emits, so the opaque and glass faces of one model land in different layers.
            AnimatedModelRenderer.ModelBox.faceFilter(1); // opaque slice
            draw.accept(buffers.getBuffer(DecoBlockRenderTypes.cutout(BLOCK_ATLAS)), overlay);
            AnimatedModelRenderer.ModelBox.faceFilter(2); // glass slice
            draw.accept(buffers.getBuffer(DecoBlockRenderTypes.translucent(BLOCK_ATLAS)), overlay);
        } finally {
            // Resetting to 0 in finally keeps a filter set here from carrying over into later
            // draws.
            AnimatedModelRenderer.ModelBox.faceFilter(0);
            DecoModelBoxes.endModel();
        }
    }

    /** Walks the base model's bones, then the composite overlay's. */
    @Override
    public boolean bones(AnimatedRenderer.AnimatedRenderState state,
                         boolean rest, AnimatedRenderer.@Nullable BoneSink sink,
                         @Nullable Consumer<Matrix4f> matrices) {
        // Base model.
        if (!super.bones(state, rest, sink, matrices)) return false;

        // Composite overlay, with its own model and texture.
        if (state.meta.composite == null || state.meta.composite.model == null
                || !(state instanceof CompositeRenderState cs) || !cs.hasComposite) return true;
        // Reached only after the base bones succeeded and the overlay is active this frame.
        BBModel compositeModel = loadCompositeModel(state.meta.composite.model);
        // A composite model that failed to load leaves the base result standing, so the walk still
        // reports success.
        if (compositeModel == null) return true;
        var compositeMeta = new JsonContainer.Entry();
        compositeMeta.scale = state.meta.scale;
        compositeMeta.transparency = state.meta.composite.transparency;
        compositeMeta.material = cs.compositeTextureName;
        var renderer = parseModel(compositeMeta, compositeModel,
                state.keyframes, state.pose);
        var sprite = spriteFor(cs.compositeTextureName);
        // Unlike a missing composite model, a missing composite sprite makes the whole walk report
        // failure.
        if (sprite == null) return false;
        // With false this always yields the cutout layer; glass faces get the separate layer
        // below.
        var layer = DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, false);
        // glassLayer stays null when the overlay has no glass.
        var glassLayer = DecoTranslucency.glass(compositeMeta, compositeModel)
                ? DecoBlockRenderTypes.translucent(BLOCK_ATLAS) : null;
        // A new PoseStack starts from identity, so the overlay's bone matrices depend only on the
        // block transform and not on any caller pose.
        var pose = new PoseStack();
        pose.pushPose();
        applyBlockTransform(state, pose);
        walkBones(renderer, pose, rest, sprite, layer, glassLayer, state, sink, matrices);
        pose.popPose();
        return true;
    }

}
