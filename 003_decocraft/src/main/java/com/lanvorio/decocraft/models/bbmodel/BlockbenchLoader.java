/*
 * Turns a JSON model description into a BlockbenchModel and caches the result by its settings.
 * read takes the required "model" location plus the optional "scale", "flip-v" and "material" keys
 * and puts them into a BlockbenchSetting. For equal settings it returns the cached model;
 * otherwise it opens the resource through the current manager, parses it with BBModelLoader and
 * builds the model with a sprite getter that searches the block atlas. onResourceManagerReload
 * empties the cache and swaps the manager, so each read after a reload parses again from the new
 * resources.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1092;
import net.minecraft.class_1723;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3518;

public class BlockbenchLoader {
    public static BlockbenchLoader INSTANCE = new BlockbenchLoader();
    /**
     * Keyed by BlockbenchSetting's equals and hashCode, so JSON files naming the same location,
     * scale, flips and material share one model instance.
     */
    private final Map<BlockbenchSetting, BlockbenchModel> modelCache = Collections.synchronizedMap(new HashMap<>());
    private class_3300 manager = class_310.method_1551().method_1478(); // get the local resource manager

    /**
     * Without the clear, equal settings would keep returning models built from the old resources.
     */
    public void onResourceManagerReload(class_3300 resourceManager)
    {
        this.modelCache.clear();
        this.manager = resourceManager;
    }

    public BlockbenchModel read(JsonDeserializationContext deserializationContext, JsonObject modelContents)
    {
        // A missing key fails before any cache lookup or resource access.
        if(!modelContents.has("model"))
            throw new RuntimeException("Blockbench Loader requires a '" + "model" + "' key that points to a valid .BBModel.");

        String modelLocation = modelContents.get("model").getAsString();
        // An absent scale means 1.0, an absent flip-v means false and an absent material means
        // "UNKNOWN". flipU is never read from JSON, so the four-argument constructor leaves it
        // false.
        float scale = modelContents.has("scale") ? class_3518.method_15259(modelContents, "scale") : 1.0f;
        boolean flipV = class_3518.method_15258(modelContents, "flip-v", false);
        // material is used as the texture name
        String material = class_3518.method_15253(modelContents, "material", "UNKNOWN");

        BlockbenchSetting settings = new BlockbenchSetting(
            class_2960.method_12829(modelLocation),
            scale,
            flipV,
            material
        );

        // A hit returns the same instance without touching the resource manager.
        BlockbenchModel cachedModel = this.modelCache.get(settings);
        if(cachedModel != null) return cachedModel;

        try {
            // A missing resource surfaces as FileNotFoundException, which the first catch wraps as
            // "Could not find BBModel".
            class_3298 resource = this.manager.method_14486(settings.modelLocation).orElseThrow(() -> new FileNotFoundException("Could not find BBModel: " + settings.modelLocation));
            try(
              InputStreamReader lineStream = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8);
              BufferedReader lineReader = new BufferedReader(lineStream);
            ) {
                BBModel model = new BBModelLoader().loadModel(lineReader);

                // Returns null when the client, the model manager or the atlas is absent, or when
                // any step throws; BlockbenchModel then skips every face. For "minecraft:stone"
                // the lookup order is minecraft:stone, then decocraft:stone, then
                // minecraft:blocks/stone. For "decocraft:chair" the second try is skipped.
                Function<class_2960, class_1058> spriteGetter = (id) -> {
                    try
                    {
                        /* client only */
                        class_310 client = class_310.method_1551();
                        if (client == null)
                        {
                            return null;
                        }
                        class_1092 bakedModelManager = client.method_1554();
                        if (bakedModelManager == null)
                        {
                            return null;
                        }
                        class_1059 atlas = bakedModelManager.method_24153(class_1723.field_21668);
                        if (atlas == null)
                            return null;

                        // vanilla missing texture
                        class_2960 missingTexture = class_2960.method_60655("minecraft", "missingno");

                        // try the id as given, then under the decocraft namespace, then under "blocks/"
                        class_1058 sprite = atlas.method_4608(id);
                        class_1058 missingSprite = atlas.method_4608(missingTexture);

                        // Sprites are compared by reference to the one found for
                        // minecraft:missingno, so only that exact object counts as not found.
                        if(sprite != missingSprite) return sprite;

                        // if the resource location is not already in the decocraft namespace
                        if(!id.method_12836().equals("decocraft"))
                        {
                            // retry under the decocraft namespace
                            sprite = atlas.method_4608(class_2960.method_60655("decocraft", id.method_12832()));
                            if(sprite != missingSprite) return sprite;
                        }
                        sprite = atlas.method_4608(class_2960.method_60655(id.method_12836(), "blocks/" + id.method_12832()));
                        // After the last try the missing sprite itself is returned rather than
                        // null, so faces still bake and show that sprite.
                        if(sprite == missingSprite) return missingSprite;
                        return sprite;
                    } catch(Exception ignored){}
                    return null;
                };

                // The model bakes its quads inside this constructor, so an exception there caches
                // nothing and is reported as "Could not read BBModel".
                BlockbenchModel blockbenchModel = new BlockbenchModel(settings, model, spriteGetter);
                this.modelCache.put(settings, blockbenchModel);
                return blockbenchModel;
            }
        }
        catch (FileNotFoundException e)
        {
            throw new RuntimeException("Could not find BBModel", e);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Could not read BBModel", e);
        }
    }

    /**
     * Identifies a model's input and also serves as its cache key; all its fields are final, so a
     * key cannot change while it is stored in the map.
     */
    public static class BlockbenchSetting
    {
        public final class_2960 modelLocation;

        public final float scale;

        public final boolean flipV;

        public final boolean flipU;

        public final String material;

        public BlockbenchSetting(class_2960 modelLocation, float scale, boolean flipV, String material)
        {
            this.modelLocation = modelLocation;
            this.scale = scale;
            this.flipV = flipV;
            this.flipU = false;
            this.material = material;
        }

        public BlockbenchSetting(class_2960 modelLocation, float scale, boolean flipV, boolean flipU, String material)
        {
            this.modelLocation = modelLocation;
            this.scale = scale;
            this.flipV = flipV;
            this.flipU = flipU;
            this.material = material;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BlockbenchSetting that = (BlockbenchSetting) o;
            // Float.compare treats NaN scales as equal and 0.0 and -0.0 as different, which
            // matches Float.hashCode below, so equal keys hash alike.
            return Float.compare(that.scale, this.scale) == 0 && this.flipV == that.flipV && this.flipU == that.flipU && this.modelLocation.equals(that.modelLocation) && this.material.equals(that.material);
        }

        @Override
        public int hashCode()
        {
            int result = this.modelLocation.hashCode();
            result = 31 * result + Float.hashCode(this.scale);
            result = 31 * result + Boolean.hashCode(this.flipV);
            result = 31 * result + Boolean.hashCode(this.flipU);
            result = 31 * result + this.material.hashCode();
            return result;
        }
    }
}
