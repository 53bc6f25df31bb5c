// Stand-in of the host (Minecraft): resolves the unbaked models' parents and bakes their geometry (sprites from the block atlas); block items become cuboid item models.
package net.minecraft.client.resources.model;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public class ModelBakery {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final List<Identifier> BREAKING_LOCATIONS = IntStream.range(0, 10)
        .mapToObj(stage -> Identifier.withDefaultNamespace("textures/block/destroy_stage_" + stage + ".png"))
        .toList();
    public static final List<RenderType> DESTROY_TYPES = BREAKING_LOCATIONS.stream().map(RenderTypes::crumbling).toList();

    private final Map<Identifier, UnbakedModel> unbakedModels;
    private final Map<Identifier, ResolvedModel> resolvedModels = new HashMap<>();

    public ModelBakery(Map<Identifier, UnbakedModel> unbakedModels) {
        this.unbakedModels = unbakedModels;
    }

    public @Nullable ResolvedModel resolve(Identifier id) {
        return resolve(id, 0);
    }

    private @Nullable ResolvedModel resolve(Identifier id, int depth) {
        ResolvedModel known = resolvedModels.get(id);
        if (known != null) {
            return known;
        }
        UnbakedModel unbaked = unbakedModels.get(id);
        if (unbaked == null) {
            return null;
        }
        Identifier parentId = unbaked.parent();
        ResolvedModel parent = parentId == null || depth > 64 ? null : resolve(parentId, depth + 1);
        if (parentId != null && parent == null) {
            LOGGER.warn("Model {} names the missing parent {}", id, parentId);
        }
        ResolvedModel resolved = new Resolved(id, unbaked, parent);
        resolvedModels.put(id, resolved);
        return resolved;
    }

    /** Bakes every model with geometry, and a cuboid item model for each model under item/. */
    public BakingResult bakeModels(TextureAtlas blockAtlas) {
        Baker baker = new Baker(blockAtlas);
        Map<Identifier, QuadCollection> models = new LinkedHashMap<>();
        Map<Identifier, CuboidItemModelWrapper> itemModels = new LinkedHashMap<>();
        ModelState identity = new ModelState() {
        };
        for (Identifier id : unbakedModels.keySet()) {
            ResolvedModel model = resolve(id);
            if (model == null) {
                continue;
            }
            try {
                if (id.getPath().startsWith("item/")) {
                    itemModels.put(id, new CuboidItemModelWrapper.Unbaked(id).bake(baker));
                } else {
                    models.put(id, model.bakeTopGeometry(model.getTopTextureSlots(), baker, identity));
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Unable to bake model: '{}'", id, e);
            }
        }
        // The block state map is always empty in this stub, unlike Minecraft, which bakes a model
        // for each block state.
        return new BakingResult(new HashMap<>(), models, itemModels);
    }

    /** The baked models; listeners of the bake may change the block state models in place. */
    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels, Map<Identifier, QuadCollection> models,
        Map<Identifier, CuboidItemModelWrapper> itemModels) {
    }

    private record Resolved(Identifier id, UnbakedModel wrapped, @Nullable ResolvedModel parent) implements ResolvedModel {
        @Override
        public String debugName() {
            return id.toString();
        }
    }

    private final class Baker implements ModelBaker, MaterialBaker {
        private final TextureAtlas blockAtlas;

        Baker(TextureAtlas blockAtlas) {
            this.blockAtlas = blockAtlas;
        }

        @Override
        public ResolvedModel getModel(Identifier location) {
            ResolvedModel model = resolve(location);
            if (model == null) {
                throw new IllegalStateException("Requested a model that was not discovered: " + location);
            }
            return model;
        }

        @Override
        public MaterialBaker materials() {
            return this;
        }

        @Override
        public Material.Baked get(Material material, ModelDebugName name) {
            TextureAtlasSprite sprite = blockAtlas.getSprite(material.sprite());
            if (MissingTextureAtlasSprite.getLocation().equals(sprite.contents().name())
                && !MissingTextureAtlasSprite.getLocation().equals(material.sprite())) {
                LOGGER.warn("Missing texture references in model {}: {}", name.debugName(), material.sprite());
            }
            return new Material.Baked(sprite, material.forceTranslucent());
        }

        @Override
        public Material.Baked reportMissingReference(String reference, ModelDebugName name) {
            LOGGER.warn("Unable to resolve texture reference: {} in {}", reference, name.debugName());
            return new Material.Baked(blockAtlas.getSprite(MissingTextureAtlasSprite.getLocation()), false);
        }
    }
}
