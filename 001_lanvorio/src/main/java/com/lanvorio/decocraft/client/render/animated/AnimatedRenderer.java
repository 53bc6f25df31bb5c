/*
 * Block-entity renderer of animated decos, and the shared toolkit the other deco renderers draw
 * with. extractRenderState copies what a frame needs from the block entity: entry, model, facing,
 * light, the keyframes of the playing animation with the dance and instrument poses and the table's
 * hidden groups folded in, and the items in the display slots. submit hands the block to the GPU
 * cache first and draws whatever part it leaves over, then the crack overlay. A model becomes an
 * AnimatedModelRenderer tree, built once per model and posed anew on every parse; sprites resolve
 * through the pages first and the block atlas second, and both caches live until a reload clears
 * them. Drawing goes straight into the level's buffer source, split into a cutout and a glass layer
 * where the model samples translucent pixels.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.music.DancePlayer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader;
import com.lanvorio.decocraft.models.bbmodel.DecoTranslucency;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

public class AnimatedRenderer implements BlockEntityRenderer<AnimatedTileEntity, AnimatedRenderer.AnimatedRenderState> {

    /** An instance bound to no context, for renderers of things that are no block entity. */
    public static final AnimatedRenderer SHARED = new AnimatedRenderer(null);

    /** Sprites by texture name; only found sprites are kept. */
    private static final Map<String, TextureAtlasSprite> SPRITES = new HashMap<>();
    /** One part tree per model and transparency, posed again on every parse. */
    private static final Map<TreeKey, AnimatedModelRenderer> TREES = new HashMap<>();

    private record TreeKey(BBModel model, boolean transparency) {}

    /** The block pose each shared tree holds now, at the pose's version then; absent when posed by keyframes alone. */
    private static final Map<AnimatedModelRenderer, PosedBy> POSED = new IdentityHashMap<>();

    private record PosedBy(AnimatedTileEntity.FlatPose pose, int version) {}

    public AnimatedRenderer(BlockEntityRendererProvider.@Nullable Context context) {
    }

    /** Forgets the resolved sprites, so the next frame looks them up on the new atlas. */
    public static void clearSpriteCache() {
        SPRITES.clear();
    }

    /** Forgets the sprites and the part trees built from the old models. */
    public static void clearCaches() {
        SPRITES.clear();
        TREES.clear();
        POSED.clear();
    }

    /** What one frame of an animated block needs, copied off the block entity. */
    public static class AnimatedRenderState extends BlockEntityRenderState {
        public boolean isValid;
        public JsonContainer.@Nullable Entry meta;
        public @Nullable BBModel model;
        public Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes = Map.of();
        public AnimatedTileEntity.@Nullable FlatPose pose;
        public Direction facing = Direction.NORTH;
        public int subRotation;
        public double rest;
        public int packedLight = 0xF000F0;
        public @Nullable BlockPos blockPos;
        public @Nullable Vec3 cameraPos;
        public CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;
        /** Drawn for an underlay rather than a block of its own. */
        public boolean underlay;
        /** Name of the node left out of the geometry, or null. */
        public @Nullable String excludeNode;
        /** The block is switched off, so unlit sprites are used. */
        public boolean off;
        /** The item in each display slot, and its turn in degrees against the model. */
        public Map<String, ItemStack> displayItems = Map.of();
        public Map<String, Float> displayRotations = Map.of();
        public ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling;

        /** Hash of what changes the drawn geometry beyond the fields above; 0 for a plain block. */
        public int variantHash() {
            return 0;
        }
    }

    /** Receives the moving parts one bone at a time: a buffer for its vertices, then its matrix. */
    public interface BoneSink {
        VertexConsumer buffer(RenderType type);

        void bone(Matrix4f matrix);
    }

    @Override
    public AnimatedRenderState createRenderState() {
        return new AnimatedRenderState();
    }

    @Override
    public void extractRenderState(AnimatedTileEntity te, AnimatedRenderState state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        Level level = te.getLevel();
        BlockState blockState = te.getBlockState();
        state.meta = te.getMeta();
        state.model = te.getModel();
        state.isValid = state.meta != null && state.model != null && level != null;
        state.blockPos = te.getBlockPos();
        state.cameraPos = cameraPos;
        state.crumbling = crumblingOverlay;
        state.facing = blockState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? blockState.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        state.subRotation = te.getSubRotation();
        state.off = blockState.hasProperty(BlockStateProperties.LIT) && !blockState.getValue(BlockStateProperties.LIT);
        state.excludeNode = null;
        if (!state.isValid) return;
        state.packedLight = LevelRenderer.getLightCoords(level, state.blockPos);
        state.cardinalLighting = cardinalLightingOf(level);

        te.updateTimer();
        Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes = te.getKeyframes();
        int sampled = keyframes.size();
        if (te.dance() != null && state.meta.dance != null) {
            DancePlayer.framePartial = partialTick;
            te.dance().pose(state.model, state.meta.dance, level, keyframes);
        }
        if (te.music() != null && state.meta.music != null) {
            te.music().pose(state.model, state.meta.music, level, group -> channels(keyframes, group)
                    .computeIfAbsent(BBModelParts.Channel.ROTATION, c -> new float[3]));
        }
        // Groups the table hides are scaled to nothing.
        for (UUID group : te.hiddenGroups()) channels(keyframes, group).put(BBModelParts.Channel.SCALE, new float[3]);
        state.keyframes = keyframes;
        // The entity's pose names only the groups its animation moves; with more groups moving,
        // the GPU cache keys on the keyframes themselves.
        state.pose = keyframes.size() == sampled ? te.flatPose() : null;

        Map<String, ItemStack> items = new LinkedHashMap<>();
        Map<String, Float> rotations = new HashMap<>();
        for (String slot : te.getDisplaySlotNames()) {
            ItemStack stack = te.getDisplayItem(slot);
            if (stack.isEmpty()) continue;
            items.put(slot, stack);
            rotations.put(slot, te.displayItemYaw(slot) - te.modelYaw());
        }
        state.displayItems = items;
        state.displayRotations = rotations;
    }

    private static Map<BBModelParts.Channel, float[]> channels(Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes,
                                                               UUID group) {
        return keyframes.computeIfAbsent(group, g -> new EnumMap<>(BBModelParts.Channel.class));
    }

    @Override
    public void submit(AnimatedRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState cameraState) {
        if (!state.isValid || state.meta == null || state.model == null) return;
        if (submitDisplayOnly(state, pose, cameraState)) return;
        submitGeometry(state, pose);
        submitCracks(state, pose);
    }

    private static MultiBufferSource.BufferSource buffers() {
        return Minecraft.getInstance().renderBuffers().bufferSource();
    }

    /**
     * A model without any cube only carries the items in its display slots: those are drawn and
     * true is returned. Any other model returns false.
     */
    public boolean submitDisplayOnly(AnimatedRenderState state, PoseStack pose, CameraRenderState cameraState) {
        if (state.model.elements != null) {
            for (BBModelParts.ElementBase element : state.model.elements) {
                if (element instanceof BBModelParts.Element) return false;
            }
        }
        renderDisplayItems(state, pose, buffers(), AnimatedModelRenderer.Part.ALL);
        return true;
    }

    /** Lets the GPU cache take the block and draws what it leaves over. */
    public void submitGeometry(AnimatedRenderState state, PoseStack pose) {
        AnimatedModelRenderer.Part left = AnimatedGpuRenderer.submit(this, state);
        if (left != null) renderGeometry(state, pose, buffers(), left);
    }

    /** Decals the breaking stage over the whole model while the block is being mined. */
    public void submitCracks(AnimatedRenderState state, PoseStack pose) {
        if (state.crumbling == null) return;
        TextureAtlasSprite sprite = spriteFor(textureOf(state));
        if (sprite == null) return;
        VertexConsumer cracks = new SheetedDecalTextureGenerator(
                buffers().getBuffer(ModelBakery.DESTROY_TYPES.get(state.crumbling.progress())),
                state.crumbling.cameraPose(), 1.0f);
        AnimatedModelRenderer renderer = parseModel(state.meta, state.model, state.keyframes, state.pose);
        pose.pushPose();
        applyBlockTransform(state, pose);
        renderer.renderFiltered(pose, cracks, state.packedLight, OverlayTexture.NO_OVERLAY, sprite, null,
                state.excludeNode, 1f, 1f, 1f, 1f, null, AnimatedModelRenderer.Part.ALL);
        pose.popPose();
    }

    private static @Nullable String textureOf(AnimatedRenderState state) {
        return state.meta.material != null ? DecoUnlitSprites.texture(state.meta, state.off) : state.meta.model;
    }

    /** Draws the given part of the model at the block, then the display items. */
    public void renderGeometry(AnimatedRenderState state, PoseStack pose, MultiBufferSource bufferSource,
                               AnimatedModelRenderer.Part part) {
        AnimatedModelRenderer renderer = parseModel(state.meta, state.model, state.keyframes, state.pose);
        TextureAtlasSprite sprite = spriteFor(textureOf(state));
        if (sprite == null) return;
        pose.pushPose();
        applyBlockTransform(state, pose);
        boolean glass = glass(state.meta, state.model);
        int overlay = DecoModelBoxes.beginModelOverlay();
        try {
            AnimatedModelRenderer.ModelBox.faceFilter(glass ? 1 : 0);
            renderer.renderFiltered(pose, bufferSource.getBuffer(DecoBlockRenderTypes.cutout(TextureAtlas.LOCATION_BLOCKS)),
                    state.packedLight, overlay, sprite, null, state.excludeNode, 1f, 1f, 1f, 1f,
                    state.cardinalLighting, part);
            if (glass) {
                AnimatedModelRenderer.ModelBox.faceFilter(2);
                renderer.renderFiltered(pose, bufferSource.getBuffer(DecoBlockRenderTypes.translucent(TextureAtlas.LOCATION_BLOCKS)),
                        state.packedLight, overlay, sprite, null, state.excludeNode, 1f, 1f, 1f, 1f,
                        state.cardinalLighting, part);
            }
        } finally {
            AnimatedModelRenderer.ModelBox.faceFilter(0);
            DecoModelBoxes.endModel();
        }
        pose.popPose();
        if (part != AnimatedModelRenderer.Part.ANIMATED) {
            renderDisplayItems(state, pose, bufferSource, displayFilter(part));
        }
    }

    /**
     * Walks the moving parts of the model: with a sink each bone's vertices are captured under its
     * rest matrix, with a matrix consumer each bone's current matrix is handed out, in the same
     * order. False when the block cannot be drawn.
     */
    public boolean bones(AnimatedRenderState state, boolean rest, @Nullable BoneSink sink,
                         @Nullable Consumer<Matrix4f> matrices) {
        if (!state.isValid || state.meta == null || state.model == null) return false;
        TextureAtlasSprite sprite = spriteFor(textureOf(state));
        if (sprite == null) return false;
        AnimatedModelRenderer renderer = parseModel(state.meta, state.model, state.keyframes, state.pose);
        RenderType layer = DecoBlockRenderTypes.forTransparency(TextureAtlas.LOCATION_BLOCKS, false);
        RenderType glassLayer = glass(state.meta, state.model)
                ? DecoBlockRenderTypes.translucent(TextureAtlas.LOCATION_BLOCKS) : null;
        PoseStack pose = new PoseStack();
        applyBlockTransform(state, pose);
        walkBones(renderer, pose, rest, sprite, layer, glassLayer, state, sink, matrices);
        return true;
    }

    /**
     * One step per bone, or two when the model has a glass layer (opaque faces, then glass faces):
     * the sink gets a buffer, the bone's vertices and its matrix; the consumer gets the matrix.
     */
    public void walkBones(AnimatedModelRenderer renderer, PoseStack pose, boolean rest, TextureAtlasSprite sprite,
                          RenderType layer, @Nullable RenderType glassLayer, AnimatedRenderState state,
                          @Nullable BoneSink sink, @Nullable Consumer<Matrix4f> matrices) {
        int overlay = DecoModelBoxes.beginModelOverlay();
        try {
            renderer.walkBones(pose, rest, state.excludeNode, (bone, at) -> {
                Matrix4f matrix = new Matrix4f(at.last().pose());
                for (int pass = 0; pass < (glassLayer != null ? 2 : 1); pass++) {
                    if (sink != null) {
                        AnimatedModelRenderer.ModelBox.faceFilter(glassLayer == null ? 0 : pass + 1);
                        bone.renderBone(at, sink.buffer(pass == 0 ? layer : glassLayer), state.packedLight, overlay,
                                sprite, state.cardinalLighting);
                        sink.bone(matrix);
                    }
                    if (matrices != null) matrices.accept(matrix);
                }
            });
        } finally {
            AnimatedModelRenderer.ModelBox.faceFilter(0);
            DecoModelBoxes.endModel();
        }
    }

    /** Moves the pose from the block's corner into the model's frame. */
    public void applyBlockTransform(AnimatedRenderState state, PoseStack pose) {
        float yRot = state.subRotation > 0 ? (state.subRotation - 1) * 45.0f : state.facing.toYRot();
        applyBlockTransform(pose, yRot, entryScale(state.meta));
    }

    /**
     * Centres the pose on the block's bottom, turns it to the yaw (the same turn the baked block
     * models take, north unturned) and scales it.
     */
    public static void applyBlockTransform(PoseStack pose, float yRot, float scale) {
        pose.translate(0.5f, 0f, 0.5f);
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - yRot)));
        pose.scale(scale, scale, scale);
    }

    public static float entryScale(JsonContainer.@Nullable Entry meta) {
        return meta != null && meta.scale > 0 ? meta.scale : 1f;
    }

    /** Whether the model is drawn split into an opaque and a glass layer. */
    public boolean glass(JsonContainer.Entry meta, BBModel model) {
        return DecoTranslucency.translucent(meta, model);
    }

    /** The part of the shown items a draw of the given part covers: they go whole with the still part. */
    public AnimatedModelRenderer.@Nullable Part displayFilter(AnimatedModelRenderer.Part part) {
        return part == AnimatedModelRenderer.Part.ANIMATED ? null : AnimatedModelRenderer.Part.ALL;
    }

    /**
     * Draws the deco items shown in the model's display slots, each at its slot's locator and
     * turned by its own yaw, with its own model and sprite. Items that are no deco are skipped.
     */
    public void renderDisplayItems(AnimatedRenderState state, PoseStack pose, MultiBufferSource buffers,
                                   AnimatedModelRenderer.@Nullable Part filter) {
        if (filter == null || state.displayItems.isEmpty() || state.model.displaySlots == null) return;
        float yRot = state.subRotation > 0 ? (state.subRotation - 1) * 45.0f : state.facing.toYRot();
        for (Map.Entry<String, ItemStack> shown : state.displayItems.entrySet()) {
            BBModelParts.Locator slot = state.model.displaySlots.get(shown.getKey());
            String id = BuiltInRegistries.ITEM.getKey(shown.getValue().getItem()).getPath();
            JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(id);
            BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(id);
            TextureAtlasSprite sprite = meta == null ? null : spriteFor(DecoUnlitSprites.texture(meta));
            if (slot == null || model == null || sprite == null) continue;
            Vec3 at = BBNodes.position(slot, entryScale(state.meta));
            pose.pushPose();
            applyBlockTransform(pose, yRot, 1f);
            pose.translate((float) at.x, (float) at.y, (float) at.z);
            float turn = Objects.requireNonNullElse(state.displayRotations.get(shown.getKey()), 0f);
            pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-turn)));
            float scale = entryScale(meta);
            pose.scale(scale, scale, scale);
            parseModel(meta, model, Map.of()).renderShaded(pose,
                    buffers.getBuffer(DecoBlockRenderTypes.forTransparency(TextureAtlas.LOCATION_BLOCKS,
                            DecoTranslucency.translucent(meta, model))),
                    state.packedLight, OverlayTexture.NO_OVERLAY, sprite, state.cardinalLighting, filter);
            pose.popPose();
        }
    }

    /**
     * The part tree of the model, posed by the keyframes of the given frame. The tree is shared by
     * every block of the model, so it is posed again unless it holds this block's pose at its version.
     */
    public AnimatedModelRenderer parseModel(JsonContainer.Entry meta, BBModel model,
                                            Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes,
                                            AnimatedTileEntity.@Nullable FlatPose pose) {
        if (pose == null) return parseModel(meta, model, keyframes);
        AnimatedModelRenderer root = tree(meta, model);
        PosedBy posed = new PosedBy(pose, pose.version());
        if (!posed.equals(POSED.get(root))) {
            root.animate(keyframes);
            POSED.put(root, posed);
        }
        return root;
    }

    /** The part tree of the model, built on first use and posed by the keyframes. */
    public static AnimatedModelRenderer parseModel(JsonContainer.Entry meta, BBModel model,
                                                   Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes) {
        AnimatedModelRenderer root = tree(meta, model);
        root.animate(keyframes);
        POSED.remove(root);
        return root;
    }

    /** The part tree of the model, built on first use. */
    private static AnimatedModelRenderer tree(JsonContainer.Entry meta, BBModel model) {
        return TREES.computeIfAbsent(new TreeKey(model, meta.transparency), key -> {
            BlockbenchLoader.BlockbenchSetting setting = new BlockbenchLoader.BlockbenchSetting(
                    Identifier.fromNamespaceAndPath("decocraft", "models/bbmodel/" + Objects.requireNonNullElse(meta.model, "composite") + ".bbmodel"),
                    1f, false, false, Objects.requireNonNullElse(meta.material, ""), meta.transparency);
            AnimatedModelRenderer tree = new AnimatedModelRenderer(model.resolution.width, model.resolution.height,
                    null, "ROOT", setting);
            if (model.outliner != null) addNodes(model, new BBModelParts.ElementBase(), model.outliner, tree, setting);
            return tree;
        });
    }

    /** Adds a node per group and cube of the outliner list, pivoted on its origin relative to the parent's. */
    private static void addNodes(BBModel model, BBModelParts.ElementBase parent, List<BBModelParts.OutlinerNode> nodes,
                                 AnimatedModelRenderer into, BlockbenchLoader.BlockbenchSetting setting) {
        for (BBModelParts.OutlinerNode node : nodes) {
            BBModelParts.ElementBase obj = node instanceof BBModelParts.OutlinerGroup g
                    ? Objects.requireNonNullElse(model.uuidMap == null ? null : model.uuidMap.get(g.uuid), g)
                    : node instanceof BBModelParts.OutlinerCube c && model.uuidMap != null ? model.uuidMap.get(c.uuid) : null;
            if (obj == null || obj instanceof BBModelParts.Locator) continue;
            BBModelParts.Element cube = obj instanceof BBModelParts.Element e && e.from != null && e.to != null ? e : null;
            AnimatedModelRenderer child = new AnimatedModelRenderer(model.resolution.width, model.resolution.height,
                    cube, Objects.requireNonNullElse(obj.name, ""), setting);
            child.uuid = obj.uuid;
            child.setPivot(obj.origin.x - parent.origin.x, obj.origin.y - parent.origin.y, obj.origin.z - parent.origin.z);
            child.pitch = obj.rotation.x;
            child.yaw = obj.rotation.y;
            child.roll = obj.rotation.z;
            into.addChild(child);
            if (cube != null) {
                child.addCuboid(cube.from.x - cube.origin.x, cube.from.y - cube.origin.y, cube.from.z - cube.origin.z,
                        cube.to.x - cube.from.x, cube.to.y - cube.from.y, cube.to.z - cube.from.z);
            } else if (node instanceof BBModelParts.OutlinerGroup g && g.children != null) {
                addNodes(model, obj, g.children, child, setting);
            }
        }
    }

    /**
     * The sprite of a texture name: a name with a namespace is taken as is, else it is
     * decocraft:block/name. The pages win over the block atlas; null when neither has it.
     */
    public static @Nullable TextureAtlasSprite spriteFor(@Nullable String name) {
        if (name == null) return null;
        TextureAtlasSprite cached = SPRITES.get(name);
        if (cached != null) return cached;
        Identifier id = name.contains(":") ? Identifier.parse(name) : Identifier.fromNamespaceAndPath("decocraft", "block/" + name);
        TextureAtlasSprite sprite = DecoPages.sprite(id);
        if (sprite == null && Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas atlas) {
            sprite = atlas.getSprite(id);
        }
        if (sprite != null) SPRITES.put(name, sprite);
        return sprite;
    }

    /** The per-face shades of the level's dimension; the default ones without a level. */
    public static CardinalLighting cardinalLightingOf(@Nullable Level level) {
        return level == null ? CardinalLighting.DEFAULT : level.cardinalLighting();
    }
}
