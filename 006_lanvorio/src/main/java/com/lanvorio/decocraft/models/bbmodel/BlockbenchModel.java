/*
 * Unbaked geometry for one Blockbench model, holding the parsed elements and texture resolution
 * together with the loader's settings. addQuads first looks for a locator element named root_node.
 * It then bakes one quad per face of every element through a shared BlockbenchBakery. getTextures
 * reports the materials those faces need. Every face resolves its texture from settings.material,
 * so all quads of a model share one sprite.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.common.collect.Sets;
import com.mojang.datafixers.util.Pair;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts.Element;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts.Face;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.renderer.model.IModelTransform;
import net.minecraft.client.renderer.model.IUnbakedModel;
import net.minecraft.client.renderer.model.ModelBakery;
import net.minecraft.client.renderer.model.RenderMaterial;
import net.minecraft.client.renderer.texture.MissingTextureSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.model.IModelBuilder;
import net.minecraftforge.client.model.IModelConfiguration;
import net.minecraftforge.client.model.ModelLoaderRegistry;
import net.minecraftforge.client.model.geometry.ISimpleModelGeometry;

public class BlockbenchModel implements ISimpleModelGeometry<BlockbenchModel> {
    private final BlockbenchBakery BAKERY = new BlockbenchBakery();
    private final BlockbenchLoader.BlockbenchSetting settings;
    private final List<BBModelParts.Element> elements;
    private final BBModelParts.Resolution resolution;

    public BlockbenchModel(BlockbenchLoader.BlockbenchSetting settings, BBModel model) {
        this.settings = settings;
        this.elements = model.elements;
        this.resolution = model.resolution;
    }

    @Override
    public void addQuads(IModelConfiguration owner, IModelBuilder<?> modelBuilder, ModelBakery bakery, Function<RenderMaterial, TextureAtlasSprite> spriteGetter, IModelTransform modelTransform, ResourceLocation modelLocation) {
        // The last element whose name matches case-insensitively and whose type is exactly locator
        // wins. Null means no root shift, and every element's name must be non-null here.
        Element rootNode = null;
        for (Element element : elements) {
            if (Objects.equals(element.name.toLowerCase(), "root_node") && Objects.equals(element.type, "locator")) {
                rootNode = element;
            }
        }
        for (Element element : this.elements) {
            // Elements with no faces map are skipped.
            if (element.faces == null) continue;

            for (Direction direction : element.faces.keySet()) {
                Face face = element.faces.get(direction);
                String textureString = this.settings.material;
                RenderMaterial renderMaterial = ModelLoaderRegistry.resolveTexture(textureString, owner);
                TextureAtlasSprite texture = spriteGetter.apply(renderMaterial);
                // The direction only picks corner positions; the bakery computes the quad's real
                // facing from its vertices.
                modelBuilder.addGeneralQuad(this.BAKERY.bakeQuad(element, this.settings, rootNode, face.uv, this.resolution, texture, direction, modelTransform));
            }
        }
    }

    @Override
    public Collection<RenderMaterial> getTextures(IModelConfiguration owner, Function<ResourceLocation, IUnbakedModel> modelGetter, Set<Pair<String, String>> missingTextureErrors) {
        // A set, so the shared material is listed once however many faces use it.
        Set<RenderMaterial> textures = Sets.newHashSet();
        for (Element element : this.elements) {
            if (element.faces == null) continue;

            for (Face face : element.faces.values()) {
                String textureString = this.settings.material;
                RenderMaterial texture = ModelLoaderRegistry.resolveTexture(textureString, owner);
                if (Objects.equals(texture.getTextureLocation(), MissingTextureSprite.func_195675_b())) {
                    missingTextureErrors.add(Pair.of(textureString, owner.getModelName()));
                }
                textures.add(texture);
            }
        }
        return textures;
    }
}
