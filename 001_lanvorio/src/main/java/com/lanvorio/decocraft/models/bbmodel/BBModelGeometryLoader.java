/*
 * Turns a model JSON into an unbaked model built from a BBModel, and bakes that model's element
 * faces into quads. read() picks the BBModel from the module registries. It uses the "decoref" or
 * "material" key first; "chain_model", "piece_model" and "item_model" can replace that choice, in
 * that order. The wrapper builds its BBGeometry and particle texture eagerly, and builds item
 * transforms lazily. BBGeometry.bake() emits one unculled quad per visible textured face, then
 * registers the quad list with DecoModelBoxes along with per-element run boundaries. On resource
 * reload, the same singleton clears two renderer caches by reflection.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.geometry.UnbakedGeometry;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.context.ContextMap;
import net.neoforged.neoforge.client.model.UnbakedModelLoader;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Geometry loader for BBModel files.
 * Resolves blockbench models for the "bbmodel" model loader.
 */
public class BBModelGeometryLoader implements UnbakedModelLoader<BBModelGeometryLoader.BBUnbakedModelWrapper>, ResourceManagerReloadListener {
    
    /**
     * The only instance, since the constructor is private; the same object serves as both the
     * model loader and the reload listener.
     */
    public static final BBModelGeometryLoader INSTANCE = new BBModelGeometryLoader();
    /**
     * The loader id "decocraft:bbmodel"; BBModelLoadingPlugin.registerLoader registers INSTANCE
     * under it.
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("decocraft", "bbmodel");
    
    private BBModelGeometryLoader() {}

    /**
     * Called when resources reload; clears the animated renderers' caches.
     */
    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        // Let animated renderers clear their caches if loaded
        try {
            // Looked up by name at runtime, so this class needs no compile-time link to the
            // renderer. invoke(null) needs clearCaches to be a static, no-argument public method.
            // A missing class, a missing method or an exception thrown inside it is swallowed.
            Class<?> animatedRendererClass = Class.forName("com.lanvorio.decocraft.client.render.animated.AnimatedRenderer");
            Method clearMethod = animatedRendererClass.getMethod("clearCaches");
            clearMethod.invoke(null);
        } catch (Exception ignored) {
            // AnimatedRenderer may not be loaded or clearCaches method doesn't exist
        }
        
        // Also clear CompositeRenderer caches
        try {
            // Kept in its own try block, so a failure to clear AnimatedRenderer still lets
            // CompositeRenderer be cleared.
            Class<?> compositeRendererClass = Class.forName("com.lanvorio.decocraft.client.render.animated.CompositeRenderer");
            Method clearMethod = compositeRendererClass.getMethod("clearCaches");
            clearMethod.invoke(null);
        } catch (Exception ignored) {
            // CompositeRenderer may not be loaded yet
        }
    }
    
    @Override
    public BBUnbakedModelWrapper read(JsonObject jsonObject, JsonDeserializationContext context) {
        // Get decoref for looking up the BBModel
        String decoref = null;
        if (jsonObject.has("decoref")) {
            decoref = jsonObject.get("decoref").getAsString();
        }

        // The material name is the last path segment when there is a slash, or else the part after
        // the first colon. For example, "decocraft:block/oak_chair" gives "oak_chair" because the
        // slash check wins, and "decocraft:oak_chair" also gives "oak_chair".
        String material = null;
        if (jsonObject.has("material")) {
            String fullMaterial = jsonObject.get("material").getAsString();
            if (fullMaterial.contains("/")) {
                material = fullMaterial.substring(fullMaterial.lastIndexOf('/') + 1);
            } else if (fullMaterial.contains(":")) {
                material = fullMaterial.substring(fullMaterial.indexOf(':') + 1);
            } else {
                material = fullMaterial;
            }
            // Use material as fallback for decoref if not explicitly specified
            if (decoref == null) {
                decoref = material;
            }
        }
        
        // Look up the loaded BBModel
        BBModel bbModel = null;
        
        if (decoref != null) {
            // May be null when the key is unknown; a null model later bakes to an empty quad
            // collection and gets NO_TRANSFORMS.
            bbModel = ModuleBlocks.MAT_TO_BB_MODEL.get(decoref);
        }
        
        // -1 is the default passed on when no mask is given. BBConnectCondition.visible decides
        // per element what that value means.
        int connectMask = jsonObject.has("connect_mask") ? jsonObject.get("connect_mask").getAsInt() : -1;
        String textureOverride = jsonObject.has("texture") ? jsonObject.get("texture").getAsString() : null;
        
        // Replaces the decoref result unconditionally, even when ChainTypeLoader returns null.
        if (jsonObject.has("chain_model")) {
            // Chain utility blocks - get model from ChainTypeLoader
            String chainType = jsonObject.get("chain_model").getAsString();
            bbModel = ChainTypeLoader.getModel(chainType);
        }
        
        // Piece models carry their own geometry and replace the base model when found.
        if (jsonObject.has("piece_model")) {
            // Unlike chain_model, the piece only replaces the current model when it is found; a
            // missing piece keeps the earlier choice and its mask.
            BBModel pieceModel = ModuleBlocks.bbModel(jsonObject.get("piece_model").getAsString());
            if (pieceModel != null) {
                bbModel = pieceModel;
                connectMask = -1;  // no internal ConnectMask face culling — piece IS one shape
            }
        }

        // Item-only models — applied last so they win where an item model is defined.
        if (jsonObject.has("item_model")) {
            // Applied unconditionally, so an unknown item model name leaves bbModel null and the
            // result renders nothing.
            bbModel = ModuleBlocks.itemModel(jsonObject.get("item_model").getAsString());
        }

        // The name falls back to the stripped material name; both can be null when the JSON has
        // neither key.
        return new BBUnbakedModelWrapper(decoref != null ? decoref : material, bbModel, connectMask, textureOverride);
    }
    
    /**
     * Unbaked model wrapper for BBModel geometry.
     */
    public static class BBUnbakedModelWrapper implements UnbakedModel {
        /**
         * Key into ModuleBlocks.MAT_TO_ENTRY for scale, texture and tool lookups.
         */
        private final String materialName;
        private final BBModel bbModel;
        private final int connectMask;
        private final BBGeometry geometry;
        private final TextureSlots.Data textureSlotsData;
        /**
         * Stays null until transforms() first runs with a usable model.
         */
        private ItemTransforms transforms; // computed lazily in transforms()

        public BBUnbakedModelWrapper(String materialName, BBModel bbModel) {
            this(materialName, bbModel, -1, null);
        }
        
        /**
         * The geometry and particle slot are built here, so the registry lookups use whatever
         * ModuleBlocks holds at read time.
         */
        public BBUnbakedModelWrapper(String materialName, BBModel bbModel, int connectMask, @Nullable String textureOverride) {
            this.materialName = materialName;
            this.bbModel = bbModel;
            this.connectMask = connectMask;
            this.geometry = new BBGeometry(materialName, bbModel, connectMask, textureOverride);
            
            // Determine texture to use
            String textureToUse = materialName;
            // Texture precedence is textureOverride, then the entry's material, then materialName.
            // For example, an entry with material "oak" and no override gives
            // "decocraft:block/oak".
            if (ModuleBlocks.MAT_TO_ENTRY.containsKey(materialName)) {
                JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(materialName);
                if (entry.material != null) {
                    textureToUse = entry.material;
                }
            }
            if (textureOverride != null) {
                textureToUse = textureOverride;
            }
            
            // Build texture slot data for particle texture
            Identifier particleTextureId = MaterialParts.textureId(textureToUse);
            Material particleMaterial = new Material(particleTextureId, false);
            
            this.textureSlotsData = new TextureSlots.Data.Builder()
                    .addTexture("particle", particleMaterial)
                    .build();
        }
        
        @Override
        public @Nullable Boolean ambientOcclusion() {
            return true; // Enable ambient occlusion by default
        }
        
        @Override
        public UnbakedModel.@Nullable GuiLight guiLight() {
            // Use FRONT light mode for GUI lighting
            return GuiLight.FRONT;
        }
        
        @Override
        public @Nullable ItemTransforms transforms() {
            // Lazy-build transforms on first access and reuse the same instance afterwards.
            if (transforms == null) {
                // This early return is not cached, so a missing model yields NO_TRANSFORMS on
                // every call.
                if (bbModel == null || bbModel.elements == null) return ItemTransforms.NO_TRANSFORMS;
                // Same scale rules as BBGeometry.bake()'s elementScale
                float scale = 1.0f;
                JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(materialName);
                // A scale of zero or less is ignored and 1.0 is kept, matching the elementScale
                // rule in bake().
                if (entry != null && entry.scale > 0) scale = entry.scale;
                // A block that DecoBenches maps to a tool gets the tool variant of the fitted
                // transforms.
                boolean tool = DecoBenches.blockTool(materialName) != null;
                transforms = BBItemTransforms.fit(bbModel, scale, connectMask, tool);
            }
            return transforms;
        }
        
        @Override
        public TextureSlots.Data textureSlots() {
            return textureSlotsData;
        }
        
        @Override
        public @Nullable UnbakedGeometry geometry() {
            return geometry;
        }
        
        /**
         * With no parent, nothing is inherited; the textures, transforms and geometry all come
         * from this wrapper.
         */
        @Override
        public @Nullable Identifier parent() {
            // No parent - we handle everything manually
            return null;                                
        }
        
        @Override
        public void fillAdditionalProperties(ContextMap.Builder propertiesBuilder) {
            // No additional properties
        }
        
        @Override
        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            // No dependencies to resolve
        }
    }
    
    /**
     * Geometry implementation that creates BakedQuads from BBModel elements.
     */
    public static class BBGeometry implements UnbakedGeometry {
        private final String materialName;
        private final BBModel bbModel;
        private final int connectMask;
        private final @Nullable String textureOverride;
        /**
         * Each geometry instance owns its own bakery.
         */
        private final BlockbenchBakery bakery = new BlockbenchBakery();
        
        public BBGeometry(String materialName, BBModel bbModel) {
            this(materialName, bbModel, -1, null);
        }
        
        public BBGeometry(String materialName, BBModel bbModel, int connectMask, @Nullable String textureOverride) {
            this.materialName = materialName;
            this.bbModel = bbModel;
            this.connectMask = connectMask;
            this.textureOverride = textureOverride;
        }
        
        @Override
        public QuadCollection bake(TextureSlots textureSlots, ModelBaker baker,
                                   @Nullable ModelState modelState,
                                   ModelDebugName modelDebugName) {
            if (bbModel == null || bbModel.elements == null) {
                // A missing model or element list yields no quads, and no DecoModelBoxes
                // registration happens.
                return QuadCollection.EMPTY;
            }
            
            String textureToUse = materialName;
            if (ModuleBlocks.MAT_TO_ENTRY.containsKey(materialName)) {
                JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(materialName);
                // Unlike the wrapper, this may assign null; the null case falls back to
                // materialName in the setting and textureId below, so both pick the same texture.
                textureToUse = entry.material;
            }

            // Override texture takes priority
            if (textureOverride != null) {
                textureToUse = textureOverride;
            }

            // Get scale from JsonContainer (default to 1.0 if not found)
            float elementScale = 1.0f;
            // Transparency feeds both the bakery setting and the hidden-face computation.
            boolean elementTransparency = false;
            if (ModuleBlocks.MAT_TO_ENTRY.containsKey(materialName)) {
                JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(materialName);
                if (entry.scale > 0) {
                    elementScale = entry.scale;
                }
                elementTransparency = entry.transparency;
            }

            // Create BlockbenchSetting using JsonContainer scale
            BlockbenchLoader.BlockbenchSetting setting = new BlockbenchLoader.BlockbenchSetting(
                    Identifier.fromNamespaceAndPath("decocraft", materialName),
                    elementScale,
                    false,
                    false,
                    textureToUse != null ? textureToUse : materialName,
                    elementTransparency
            );
            
            Identifier textureId = MaterialParts.textureId(textureToUse != null ? textureToUse : materialName);
            
            Material material = new Material(textureId, false);

            // Prefer the page sprite; fall back to the baker's material sprite.
            TextureAtlasSprite sprite = DecoPages.sprite(textureId);
            // A page sprite wins; the baker's material atlas is used only when DecoPages has none
            // for this id.
            if (sprite == null) {
                Material.Baked bakedMaterial = baker.materials().get(material, modelDebugName);
                sprite = bakedMaterial.sprite();
            }
            
            QuadCollection.Builder quadBuilder = new QuadCollection.Builder();
            
            // Find root node
            BBModelParts.Locator rootNode = null;
            // The root node is the first Locator whose name is "root_node", ignoring case. It
            // stays null when there is none and is handed to every bakeQuad call.
            for (BBModelParts.ElementBase element : bbModel.elements) {
                if (element instanceof BBModelParts.Locator) {
                    BBModelParts.Locator locator = (BBModelParts.Locator) element;
                    if (locator.name != null && locator.name.toLowerCase().equals("root_node")) {
                        rootNode = locator;
                        break;
                    }
                }
            }

            // Per-part face sprites (only without a texture override) and the faces they hide.
            JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(materialName);
            // Part sprites are computed only when no override is set and a base sprite exists;
            // otherwise every face uses the base sprite.
            MaterialParts.FaceSprites parts = null;
            if (textureOverride == null && sprite != null) {
                // The resolver for part sprites follows the same order as the base sprite, pages
                // first and then the baker. It yields null when neither source has the sprite.
                parts = MaterialParts.sprites(bbModel, meta, materialName, sprite, id -> {
                    TextureAtlasSprite live = DecoPages.sprite(id);
                    if (live != null) return live;
                    Material.Baked bakedSprite = baker.materials().get(
                            new Material(id, false), modelDebugName);
                    return bakedSprite != null ? bakedSprite.sprite() : null;
                });
            }
            // Maps each element to a bitmask of directions; a face whose BBHiddenFaces.bit is set
            // in its element's mask is skipped below.
            Map<BBModelParts.Element, Integer> hidden = BBHiddenFaces.masks(bbModel, sprite, parts,
                    MaterialParts.key(meta), elementTransparency);
            // Animated group ids, used by BBHiddenFaces.moves to pick each element's move group.
            Set<UUID> animatedG = BBHiddenFaces.animatedGroups(bbModel);
            // One face-quad run per rendered element: end index followed by its move group.
            int[] runs = new int[16];
            int runEnd = 0;
            int faceQuadTotal = 0;

            // Bake each element
            Map<BBModelParts.Element, float[]> pushes = BBHiddenFaces.pushes(bbModel);
            for (BBModelParts.ElementBase element : bbModel.elements) {
                if (element instanceof BBModelParts.Element) {
                    BBModelParts.Element blockElement = (BBModelParts.Element) element;

                    // Skip elements without faces
                    if (blockElement.faces == null) continue;

                    // Element-level cull from the connect mask.
                    if (!BBConnectCondition.visible(blockElement, connectMask)) continue;

                    // Mirror materials skip their "mirror_pane" elements.
                    if (meta != null && meta.mirror && "mirror_pane".equals(blockElement.name)) continue;

                    // emissive groups → full-block light
                    int gLight = (meta != null && meta.glow
                            && BlockbenchBakery.isInEmissiveGroup(blockElement)) ? 15 : 0;
                    // Collects only this element's quads, so they can be counted for its run.
                    List<BakedQuad> elementQuads = new ArrayList<>();

                    // Bake each face that has a texture
                    for (Direction direction : blockElement.faces.keySet()) {
                        BBModelParts.Face face = blockElement.faces.get(direction);

                        // Skip faces without textures
                        if (face.texture < 0 || face.uv == null) continue;

                        // Skip faces hidden by the face masks.
                        if ((hidden.getOrDefault(blockElement, 0) & BBHiddenFaces.bit(direction)) != 0) continue;

                        // The face's own part sprite, if any
                        TextureAtlasSprite faceSprite = parts != null ? parts.get(blockElement, face) : sprite;

                        // Bake the quad with proper vertex rotation and lighting
                        if (sprite != null) {
                            // The model-state matrix is copied freshly for each face. gLight is 15
                            // for elements in emissive groups of glowing materials and 0
                            // otherwise.
                            BakedQuad quad = bakery.bakeQuad(
                                blockElement,
                                setting,
                                rootNode,
                                face.uv,
                                bbModel.resolution,
                                faceSprite,
                                direction,
                                modelState != null ? new Matrix4f(modelState.transformation().getMatrix()) : new Matrix4f(),
                                gLight,
                                0.0f,
                                -1,
                                pushes.get(blockElement)
                            );

                            // Null quads are neither added nor counted, which keeps the run ends
                            // aligned with the quad list.
                            if (quad != null) {
                                // Every quad goes in unculled, so baked.getQuads(null) below
                                // returns exactly these quads in order; hiding is done by the face
                                // masks instead of by direction culling.
                                quadBuilder.addUnculledFace(quad);
                                elementQuads.add(quad);
                            }
                        }
                    }
                    // Elements that produced no quads get no run and no group.
                    if (!elementQuads.isEmpty()) {
                        // Doubles the array when the next pair would not fit; the start size of 16
                        // covers 8 elements.
                        if (runEnd + 2 > runs.length) runs = Arrays.copyOf(runs, runs.length * 2);
                        faceQuadTotal += elementQuads.size();
                        // Stores the cumulative end. In the example above, B's entry is 6, not 2.
                        runs[runEnd++] = faceQuadTotal;
                        // Each rendered element gets a fresh group id from DecoModelBoxes.
                        runs[runEnd++] = DecoModelBoxes.newGroup(
                                BBHiddenFaces.moves(blockElement, animatedG));
                    }
                }
            }
            
            QuadCollection baked = quadBuilder.build();
            // The runs are trimmed to the used length, so the registered array always has an even
            // length and its ends cover every quad.
            DecoModelBoxes.registerModel(
                    baked.getQuads(null),
                    Arrays.copyOf(runs, runEnd));
            return baked;
        }
    }
}
