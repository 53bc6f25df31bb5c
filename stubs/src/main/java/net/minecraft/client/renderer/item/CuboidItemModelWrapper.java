// Stand-in of the host (Minecraft): an item model made of a block-style model's baked quads, with the display transforms its model resolves to.
package net.minecraft.client.renderer.item;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.resources.Identifier;

/**
 * Unlike Minecraft's, this is not an item model that fills item render states: it only holds the
 * baked quads and the transforms.
 */
public class CuboidItemModelWrapper {
    private final QuadCollection quads;
    private final ItemTransforms transforms;

    public CuboidItemModelWrapper(QuadCollection quads, ItemTransforms transforms) {
        this.quads = quads;
        this.transforms = transforms;
    }

    public QuadCollection quads() {
        return quads;
    }

    public ItemTransforms transforms() {
        return transforms;
    }

    public record Unbaked(Identifier model) {
        public CuboidItemModelWrapper bake(ModelBaker baker) {
            ResolvedModel resolved = baker.getModel(model);
            TextureSlots textureSlots = resolved.getTopTextureSlots();
            QuadCollection quads = resolved.bakeTopGeometry(textureSlots, baker, new ModelState() {
            });
            return new CuboidItemModelWrapper(quads, resolved.getTopTransforms());
        }
    }
}
