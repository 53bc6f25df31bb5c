/*
 * Forge model loader that turns a JSON model file pointing at a .bbmodel resource into a
 * BlockbenchModel. read takes its settings from the JSON, opens the referenced resource through
 * the current manager and parses it with BBModelLoader. func_195410_a swaps in the new manager on
 * every resource reload, so later reads see reloaded resources.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.JSONUtils;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.model.IModelLoader;

public class BlockbenchLoader implements IModelLoader<BlockbenchModel> {
    public static BlockbenchLoader INSTANCE = new BlockbenchLoader();
    private final Map<BlockbenchSetting, BlockbenchModel> modelCache = Maps.newHashMap();
    /**
     * Taken from the running client when the class loads, and replaced on each reload.
     */
    private IResourceManager manager = Minecraft.func_71410_x().func_195551_G();

    @Override
    public void func_195410_a(IResourceManager resourceManager) {
        this.modelCache.clear();
        this.manager = resourceManager;
    }

    @Override
    public BlockbenchModel read(JsonDeserializationContext deserializationContext, JsonObject modelContents) {
        // Only model is required; without it the load fails at once.
        if (!modelContents.has("model")) {
            throw new RuntimeException("Blockbench Loader requires a 'model' key that points to a valid .BBModel.");
        }

        String modelLocation = modelContents.get("model").getAsString();
        // Optional keys: scale defaults to 1, flip-v to false, and material to "UNKNOWN".
        float scale = modelContents.has("scale") ? JSONUtils.func_151217_k(modelContents, "scale") : 1F;
        boolean flipV = JSONUtils.func_151209_a(modelContents, "flip-v", false);
        String material = JSONUtils.func_151219_a(modelContents, "material", "UNKNOWN");

        BlockbenchSetting settings = new BlockbenchSetting(new ResourceLocation(modelLocation), scale, flipV, material);
        // Try-with-resources closes the resource after parsing. A missing file is reported apart
        // from any other read or parse failure, and both are rethrown as RuntimeException.
        try (IResource resource = this.manager.func_199002_a(settings.modelLocation)) {
            InputStreamReader sreader = new InputStreamReader(resource.func_199027_b(), Charsets.UTF_8);
            BufferedReader lineReader = new BufferedReader(sreader);
            BBModel model = new BBModelLoader().loadModel(lineReader);
            return new BlockbenchModel(settings, model);
        } catch (FileNotFoundException fileNotFoundException) {
            throw new RuntimeException("Could not find BBModel", fileNotFoundException);
        } catch (Exception e) {
            throw new RuntimeException("Could not read BBModel", e);
        }
    }

    /**
     * Per-model options read from the JSON and passed with every quad to the bakery.
     */
    public static class BlockbenchSetting {
        public final ResourceLocation modelLocation;
        public final float scale;
        public final boolean flipV;
        public final String material;

        public BlockbenchSetting(ResourceLocation modelLocation, float scale, boolean flipV, String material) {
            this.modelLocation = modelLocation;
            this.scale = scale;
            this.flipV = flipV;
            this.material = material;
        }
    }
}
