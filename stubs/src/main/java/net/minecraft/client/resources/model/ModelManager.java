// Stand-in of the host (Minecraft): loads the models of the resource packs (assets/*/models/**.json) and bakes them; applying a bake gives the block renderer its models.
package net.minecraft.client.resources.model;

import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.model.UnbakedModelLoader;
import net.neoforged.neoforge.client.model.UnbakedModelParser;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public class ModelManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final BlockRenderDispatcher blockRenderer;
    private ModelBakery.@Nullable BakingResult bakingResult;

    public ModelManager(BlockRenderDispatcher blockRenderer) {
        this.blockRenderer = blockRenderer;
    }

    /** Reads every model file (loaders by id for the ones naming one) and bakes them against the block atlas. */
    public ModelBakery.BakingResult loadAndBake(ResourceManager resourceManager, Map<Identifier, UnbakedModelLoader<?>> loaders,
        TextureAtlas blockAtlas) {
        Map<Identifier, UnbakedModel> models = new LinkedHashMap<>();
        resourceManager.listResources("models", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring("models/".length(), path.length() - ".json".length()));
            UnbakedModel model = read(file, resource, loaders);
            if (model != null) {
                models.put(id, model);
            }
        });
        return new ModelBakery(models).bakeModels(blockAtlas);
    }

    private static @Nullable UnbakedModel read(Identifier file, Resource resource, Map<Identifier, UnbakedModelLoader<?>> loaders) {
        try (Reader reader = resource.openAsReader()) {
            return UnbakedModelParser.parse(reader, loaders);
        } catch (Exception e) {
            LOGGER.error("Failed to load model {}", file, e);
            return null;
        }
    }

    /** Makes the bake current: the block renderer draws the block states with its models. */
    public void apply(ModelBakery.BakingResult result) {
        this.bakingResult = result;
        blockRenderer.getBlockModelShaper().replaceCache(result.blockStateModels());
    }

    public ModelBakery.@Nullable BakingResult getBakingResult() {
        return bakingResult;
    }
}
