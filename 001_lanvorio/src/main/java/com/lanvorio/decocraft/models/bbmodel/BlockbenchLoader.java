/*
 * Builds BlockbenchModel instances from a small JSON block that names a .bbmodel resource together
 * with scale, flip-v and material. read turns those keys into a BlockbenchSetting and returns the
 * cached model for an equal setting. Otherwise it opens the resource through the current resource
 * manager, parses it with BBModelLoader and wraps it with a sprite lookup over the block atlas.
 * The cache and the manager are shared state of the single instance: onResourceManagerReload
 * clears the cache and swaps the manager, so models read afterwards come from the new resources.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

public class BlockbenchLoader {

    /**
     * Shared instance that holds the cache; the field is public and not final.
     */
    public static BlockbenchLoader INSTANCE = new BlockbenchLoader();
    /**
     * Id of the block atlas texture that the sprite lookup fetches from the texture manager.
     */
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private static Identifier parseIdentifier(String location) {
        // Splits at the first colon only: "decocraft:x/y.bbmodel" gives namespace decocraft and
        // path x/y.bbmodel, and "a:b:c" gives a and b:c. A string with no colon lands in the
        // minecraft namespace.
        if (location.contains(":")) {
            String[] parts = location.split(":", 2);
            return Identifier.fromNamespaceAndPath(parts[0], parts[1]);
        } else {
            return Identifier.fromNamespaceAndPath("minecraft", location);
        }
    }
    /**
     * get and put are each synchronized, but read looks up and later stores in separate calls, so
     * two threads can both build a model for the same setting; the later put is the one kept.
     */
    private final Map<BlockbenchSetting, BlockbenchModel> modelCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Taken from the running client when the instance is created, then replaced on every reload.
     */
    private ResourceManager manager = Minecraft.getInstance().getResourceManager();

    public void onResourceManagerReload(ResourceManager resourceManager) {
        // Clearing the cache means no model built from the old resources is returned after the
        // reload.
        modelCache.clear();
        this.manager = resourceManager;
    }

    public BlockbenchModel read(JsonDeserializationContext deserializationContext, JsonObject modelContents) {
        if (!modelContents.has("model")) {
            // A missing "model" key fails at once, before any cache lookup.
            throw new RuntimeException("Blockbench Loader requires a 'model' key that points to a valid .BBModel.");
        }
        String modelLocation = modelContents.get("model").getAsString();

        // Scale defaults to 1 when the key is absent.
        float scale = modelContents.has("scale") ? GsonHelper.getAsFloat(modelContents, "scale") : 1.0f;
        
        // By default, flipping UV's is NOT required.
        boolean flipV = GsonHelper.getAsBoolean(modelContents, "flip-v", false);
        
        // Material name from the JSON file
        String material = GsonHelper.getAsString(modelContents, "material", "UNKNOWN");
        // A material missing from MAT_TO_ENTRY, including the "UNKNOWN" default, leaves
        // transparency false.
        boolean transparency = false;

        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(material);
        if (entry != null) {
            transparency = entry.transparency;
        }

        // flipU is always false on this path; only the other constructors can set it.
        BlockbenchSetting settings = new BlockbenchSetting(
                parseIdentifier(modelLocation),
                scale,
                flipV,
                false, // flipU
                material,
                transparency
        );

        // Every setting field takes part in equals and hashCode, so the same file read with
        // another scale or material is built and cached as a separate model.
        BlockbenchModel cachedModel = modelCache.get(settings);
        if (cachedModel != null) {
            return cachedModel;
        }

        // No cached model found, so try loading the model.
        try {
            InputStreamReader streamReader;
            // A missing resource becomes a FileNotFoundException, reported below as "Could not
            // find BBModel".
            Resource resource = manager.getResource(settings.modelLocation)
                    .orElseThrow(() -> new FileNotFoundException("Could not find BBModel: " + settings.modelLocation));

            streamReader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8);

            // Closing the BufferedReader also closes the wrapped stream from resource.open.
            try (BufferedReader lineStream = new BufferedReader(streamReader)) {
                var loader = new BBModelLoader();
                BBModel model = loader.loadModel(lineStream);

                // Returns null when the client, texture manager or atlas is unavailable, or when
                // anything in the lookup throws, including a failed cast of the atlas.
                Function<Identifier, TextureAtlasSprite> spriteGetter = (id) -> {
                    try {
                        Minecraft client = Minecraft.getInstance();
                        if (client == null) return null;
                        
                        TextureManager textureManager = client.getTextureManager();
                        if (textureManager == null) return null;
                        
                        var blocksAtlas = textureManager.getTexture(BLOCK_ATLAS);
                        if (blocksAtlas == null) return null;
                        
                        TextureAtlas atlas = (TextureAtlas) blocksAtlas;
                        
                        // A page sprite takes precedence over the block atlas.
                        var page = DecoPages.sprite(id);
                        // The page lookup runs only once the atlas checks above pass, so with no
                        // atlas there is no page sprite either.
                        if (page != null) return page;
                        
                        // Try the exact identifier first
                        Identifier missingTexture = Identifier.fromNamespaceAndPath("minecraft", "missingno");
                        TextureAtlasSprite sprite = atlas.getSprite(id);
                        // getSprite returns the missing sprite for unknown ids, so being the same
                        // object as it marks a miss.
                        var missingSprite = atlas.getSprite(missingTexture);

                        if (sprite != missingSprite){
                            return sprite;
                        }

                        // For an id foo:bar the search tries foo:bar, then decocraft:bar, then
                        // foo:blocks/bar; ids already in the decocraft namespace skip the second
                        // step.
                        if (!id.getNamespace().equals("decocraft")) {
                            Identifier decocraftId = Identifier.fromNamespaceAndPath("decocraft", id.getPath());
                            sprite = atlas.getSprite(decocraftId);
                            if (sprite != missingSprite) return sprite;
                        }

                        Identifier blocksId = Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath());
                        sprite = atlas.getSprite(blocksId);
                        // Both branches return the same sprite, so the final fallback is the
                        // missing sprite.
                        if (sprite == missingSprite) return missingSprite;

                        return sprite;
                    } catch (Exception e) {
                        return null;
                    }
                };

                BlockbenchModel blockbenchModel = new BlockbenchModel(settings, model, spriteGetter);

                // Only a successfully built model is cached; a failed read throws and leaves the
                // cache unchanged.
                modelCache.put(settings, blockbenchModel);
                return blockbenchModel;
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Could not find BBModel", e);
        } catch (Exception e) {
            // Every other failure, including parse errors, is wrapped as "Could not read BBModel"
            // with the cause kept.
            throw new RuntimeException("Could not read BBModel", e);
        }
    }

    public static class BlockbenchSetting {
        public final Identifier modelLocation;
        public final float scale;
        public final boolean flipV;
        public final boolean flipU;
        public final String material;
        public final boolean transparency;

        /**
         * The shorter constructors default flipU and transparency to false.
         */
        public BlockbenchSetting(Identifier modelLocation, float scale, boolean flipV, String material) {
            this(modelLocation, scale, flipV, false, material, false);
        }

        public BlockbenchSetting(Identifier modelLocation, float scale, boolean flipV, boolean flipU, String material) {
            this(modelLocation, scale, flipV, flipU, material, false);
        }

        public BlockbenchSetting(Identifier modelLocation, float scale, boolean flipV, boolean flipU, String material, boolean transparency) {
            this.modelLocation = modelLocation;
            this.scale = scale;
            this.flipV = flipV;
            this.flipU = flipU;
            this.material = material;
            this.transparency = transparency;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BlockbenchSetting that = (BlockbenchSetting) o;
            // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
            // matches Float.hashCode below.
            return Float.compare(that.scale, scale) == 0 &&
                    flipV == that.flipV &&
                    flipU == that.flipU &&
                    transparency == that.transparency &&
                    modelLocation.equals(that.modelLocation) &&
                    material.equals(that.material);
        }

        @Override
        public int hashCode() {
            // Combines exactly the fields that equals compares, so equal settings hash alike, as a
            // map key requires.
            int result = modelLocation.hashCode();
            result = 31 * result + Float.hashCode(scale);
            result = 31 * result + Boolean.hashCode(flipV);
            result = 31 * result + Boolean.hashCode(flipU);
            result = 31 * result + Boolean.hashCode(transparency);
            result = 31 * result + material.hashCode();
            return result;
        }
    }
}
