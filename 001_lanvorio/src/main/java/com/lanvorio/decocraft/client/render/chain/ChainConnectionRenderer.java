/*
 * Entity renderer for chain connections that keeps only the inherited entity behaviour, and also
 * owns the static caches the batch chain pass reads. The caches build on each other. A material
 * name resolves to an atlas sprite, and a model-and-material pair resolves to an
 * AnimatedModelRenderer built from a bbmodel outliner tree. That renderer is then baked once into
 * a BakedChainMesh. clearCache empties all three maps together and increments a generation
 * counter, which is how per-entity geometry in ChainBatchRenderer detects that its baked data is
 * stale.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.CardinalLighting;

import org.jspecify.annotations.Nullable;

/**
 * EntityRenderer shell for {@link ChainConnectionEntity}.
 *
 * <p>The chain geometry itself is drawn once per frame by
 * {@link ChainBatchRenderer}; this renderer only keeps the inherited
 * entity rendering.
 *
 * <p>Also owns the shared caches the batch renderer reads —
 * {@link #getCachedRenderer}, {@link #getCachedBakedMesh},
 * {@link #getSpriteForBatch}, {@link #clearCache}, {@link #getCacheGeneration},
 * {@link #chainShadeLighting}.
 */
public class ChainConnectionRenderer
        extends EntityRenderer<ChainConnectionEntity, ChainConnectionRenderer.ChainRenderState> {

    /**
     * Adds nothing to the base render state, because chain geometry comes from the batch pass
     * rather than from extracted per-frame state.
     */
    public static class ChainRenderState extends EntityRenderState {
        // No chain-specific state; geometry is baked per entity and emitted
        // by ChainBatchRenderer.
    }

    /**
     * Same atlas id as the batch renderer's cutout layer, so sprites found here have UVs in the
     * atlas that layer samples.
     */
    private static final Identifier BLOCK_ATLAS =
            Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    /** Sprite cache: material name → atlas sprite. */
    private static final Map<String, TextureAtlasSprite> SPRITE_CACHE = new HashMap<>();
    /** Segment model cache: {@code modelName + ":" + materialName} →
     *  AnimatedModelRenderer. */
    private static final Map<String, AnimatedModelRenderer> RENDERER_CACHE = new HashMap<>();
    /** Baked-mesh cache: {@code modelName + ":" + materialName} →
     *  {@link BakedChainMesh}. Built once per distinct (model, material)
     *  pair; read by {@link ChainBatchRenderer} when it bakes chain geometry. */
    private static final Map<String, BakedChainMesh> BAKED_MESH_CACHE = new HashMap<>();

    /** Bumped by {@link #clearCache} so per-entity caches
     *  (e.g. {@code ChainBatchRenderer}'s {@link BakedChainGeometry})
     *  can detect invalidation with an integer compare. */
    private static int CACHE_GENERATION = 0;

    /** Clears all caches and bumps the cache generation. */
    public static void clearCache() {
        // All three maps are cleared together, so no map keeps entries built from data the others
        // have dropped.
        SPRITE_CACHE.clear();
        RENDERER_CACHE.clear();
        BAKED_MESH_CACHE.clear();
        // Incremented after clearing; ChainBatchRenderer compares its stored generation to this
        // value and rebuilds any geometry baked before the clear.
        CACHE_GENERATION++;
    }

    /** Bump-on-clear counter — read by {@code ChainBatchRenderer}
     *  to validate its per-entity geometry cache. */
    public static int getCacheGeneration() {
        return CACHE_GENERATION;
    }

    /** Sprite lookup for the bake path — used by {@link ChainBatchRenderer}
     *  to resolve a material ID to its atlas sprite. Tries the page sprites
     *  first, then the block atlas. */
    static TextureAtlasSprite getSpriteForBatch(String textureName) {
        // On a miss, the identifier decocraft:block/<name> is built and whatever the lookups
        // return is stored.
        TextureAtlasSprite s = SPRITE_CACHE.get(textureName);
        if (s == null) {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return null;
            var tex = (TextureAtlas) mc.getTextureManager().getTexture(BLOCK_ATLAS);
            if (tex == null) return null;
            Identifier texId = Identifier.fromNamespaceAndPath("decocraft", "block/" + textureName);
            // Page sprites take priority; the block atlas is asked only when DecoPages has no
            // sprite for the id.
            s = DecoPages.sprite(texId);
            if (s == null) s = tex.getSprite(texId);
            // The result is stored even when it is null; a stored null reads back as a miss, so
            // the lookup repeats on the next call.
            SPRITE_CACHE.put(textureName, s);
        }
        return s;
    }

    /** Cardinal lighting used when baking chain geometry. Returns
     *  {@code null} when {@link DecoBlockRenderTypes#shadingIsOurs()} is
     *  false, so the bake falls back to flat unit shade; otherwise the
     *  current level's cardinal lighting. */
    @Nullable
    static CardinalLighting chainShadeLighting() {
        // Returning null here makes BakedChainGeometry use shade 1.0 for every quad.
        if (!DecoBlockRenderTypes.shadingIsOurs()) return null;
        return AnimatedRenderer.cardinalLightingOf(
                Minecraft.getInstance().level);
    }

    /** Returns a baked-mesh capture for {@code modelName + textureName}.
     *  See {@link BakedChainMesh#bake} for the capture pass. Cached until
     *  {@link #clearCache}; returns {@code null} when the model is unknown.
     *
     *  <p>Package-private so {@link ChainBatchRenderer} can read the cached
     *  mesh without duplicating cache state. */
    static BakedChainMesh getCachedBakedMesh(String modelName, String textureName,
                                             TextureAtlasSprite sprite) {
        // The key joins model and material with a colon, so model "link" with material "iron"
        // gives "link:iron"; the renderer cache uses the same key form.
        String key = modelName + ":" + textureName;
        BakedChainMesh baked = BAKED_MESH_CACHE.get(key);
        if (baked == null) {
            AnimatedModelRenderer renderer = getCachedRenderer(modelName, textureName);
            // Unknown models are not cached, so every later call for the same key repeats the
            // renderer lookup and again returns null.
            if (renderer == null) return null;
            // The sprite only matters on the first call for a key; later calls return the cached
            // mesh whatever sprite they pass.
            baked = BakedChainMesh.bake(renderer, sprite);
            BAKED_MESH_CACHE.put(key, baked);
        }
        return baked;
    }

    /**
     * Builds and caches a static model tree for the pair; the material name goes into the
     * BlockbenchSetting, and the model path is derived as
     * decocraft:models/bbmodel/<model>.bbmodel.
     */
    public static AnimatedModelRenderer getCachedRenderer(String modelName, String textureName) {
        String key = modelName + ":" + textureName;
        AnimatedModelRenderer r = RENDERER_CACHE.get(key);
        if (r == null) {
            com.lanvorio.decocraft.models.bbmodel.BBModel bbModel = com.lanvorio.decocraft.common.chains.ChainTypeLoader.getModel(modelName);
            // A missing model returns null without being cached.
            if (bbModel == null) return null;
            com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader.BlockbenchSetting settings =
                new com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader.BlockbenchSetting(
                    Identifier.fromNamespaceAndPath("decocraft", "models/bbmodel/" + modelName + ".bbmodel"),
                    1.0f, false, false, textureName
                );
            r = buildModelRenderer(bbModel, settings);
            RENDERER_CACHE.put(key, r);
        }
        return r;
    }

    private static AnimatedModelRenderer buildModelRenderer(
            com.lanvorio.decocraft.models.bbmodel.BBModel bbModel,
            com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader.BlockbenchSetting setting) {
        // The root node has no element and takes the model's texture resolution, which is passed
        // unchanged to every child.
        AnimatedModelRenderer root = new AnimatedModelRenderer(
            bbModel.resolution.width, bbModel.resolution.height, null, "ROOT", setting);
        // No keyframes — we build a static AnimatedModelRenderer
        Map<UUID, Map<com.lanvorio.decocraft.models.bbmodel.BBModelParts.Channel, float[]>> emptyKf = new HashMap<>();
        // A fresh ElementBase serves as the parent of the top-level nodes, so their pivots are
        // measured from its origin.
        parseOutliners(bbModel.resolution.width, bbModel.resolution.height,
                       new com.lanvorio.decocraft.models.bbmodel.BBModelParts.ElementBase(),
                       bbModel.outliner, bbModel.uuidMap, root, "ROOT", emptyKf, setting);
        return root;
    }

    /**
     * Builds a static {@link AnimatedModelRenderer} tree from outliner nodes:
     * each group or cube gets its pivot (relative to {@code rootParent}) and
     * rest-pose rotation at construction time. Cubes add their cuboid, groups
     * recurse into their children; locators are skipped.
     */
    private static void parseOutliners(int resX, int resY,
            com.lanvorio.decocraft.models.bbmodel.BBModelParts.ElementBase rootParent,
            List<com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerNode> rootNodes,
            Map<UUID, com.lanvorio.decocraft.models.bbmodel.BBModelParts.ElementBase> uuidMap,
            AnimatedModelRenderer aParent,
            String parentName,
            Map<UUID, Map<com.lanvorio.decocraft.models.bbmodel.BBModelParts.Channel, float[]>> keyFrames,
            com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader.BlockbenchSetting setting) {

        // Nodes are handled in list order, and each becomes a child of aParent in that order.
        for (com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerNode node : rootNodes) {
            com.lanvorio.decocraft.models.bbmodel.BBModelParts.ElementBase obj = null;

            if (node instanceof com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerGroup g) {
                obj = uuidMap.get(g.uuid);
                // A group missing from uuidMap falls back to the outliner group object itself, so
                // it still gets a node and its children.
                if (obj == null) obj = g;
            } else if (node instanceof com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerCube c) {
                // A cube missing from uuidMap yields null and is skipped.
                obj = uuidMap.get(c.uuid);
            } else if (node instanceof com.lanvorio.decocraft.models.bbmodel.BBModelParts.Locator) {
                continue;
            }
            // Also reached by node kinds other than group, cube and locator.
            if (obj == null) continue;

            // Names build up as a slash-separated path, for example ROOT/body/link.
            String name = parentName + "/" + obj.name;
            // Only cube-typed elements are handed to the node; groups get a null element.
            final com.lanvorio.decocraft.models.bbmodel.BBModelParts.Element elem =
                (Objects.equals(obj.type, "cube") && obj instanceof com.lanvorio.decocraft.models.bbmodel.BBModelParts.Element)
                    ? (com.lanvorio.decocraft.models.bbmodel.BBModelParts.Element) obj
                    : null;
            AnimatedModelRenderer aChild = new AnimatedModelRenderer(resX, resY, elem, name, setting);

            // The pivot is the origin offset from the parent passed in. Because the recursion
            // passes the group itself, a cube with origin (8, 4, 8) inside a group at (8, 0, 8)
            // gets pivot (0, 4, 0).
            aChild.setPivot(
                obj.origin.x - rootParent.origin.x,
                obj.origin.y - rootParent.origin.y,
                obj.origin.z - rootParent.origin.z
            );
            // Rotation is copied straight from the element's rest pose; no keyframes are applied.
            aChild.pitch = obj.rotation.x;
            aChild.yaw   = obj.rotation.y;
            aChild.roll  = obj.rotation.z;

            aParent.addChild(aChild);

            if (Objects.equals(obj.type, "cube")
                    && obj instanceof com.lanvorio.decocraft.models.bbmodel.BBModelParts.Element e) {
                // Cube geometry is added only when the outliner node itself is a cube.
                if (node instanceof com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerCube) {
                    // The box corner is measured from the element's own origin, and the size is to
                    // minus from. For example, from (6, 0, 6), to (10, 8, 10) and origin (8, 4, 8)
                    // give offset (-2, -4, -2) and size (4, 8, 4).
                    aChild.addCuboid(
                        e.from.x - e.origin.x,
                        e.from.y - e.origin.y,
                        e.from.z - e.origin.z,
                        e.to.x - e.from.x,
                        e.to.y - e.from.y,
                        e.to.z - e.from.z
                    );
                }
            } else if (obj instanceof com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerGroup g) {
                // Recurse so nested groups keep their authored hierarchy.
                parseOutliners(resX, resY, obj, g.children, uuidMap, aChild, name, keyFrames, setting);
            }
        }
    }

    public ChainConnectionRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ChainRenderState createRenderState() {
        return new ChainRenderState();
    }

    @Override
    public void extractRenderState(ChainConnectionEntity entity, ChainRenderState state, float partialTicks) {
        // Only the base entity state is extracted; nothing chain-specific is needed.
        super.extractRenderState(entity, state, partialTicks);
    }

    /**
     * Delegates to the inherited submission. The chain geometry itself is
     * drawn once per frame by {@link ChainBatchRenderer#renderAllChains}.
     */
    @Override
    public void submit(ChainRenderState state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState cameraState) {
        super.submit(state, poseStack, nodeCollector, cameraState);
    }
}
