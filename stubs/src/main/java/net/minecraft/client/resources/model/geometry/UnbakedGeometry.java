// Stand-in of the host (Minecraft): a model's geometry before baking; baking resolves its textures and turns it into quads.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.sprite.TextureSlots;

@FunctionalInterface
public interface UnbakedGeometry {
    UnbakedGeometry EMPTY = (textureSlots, baker, modelState, name) -> QuadCollection.EMPTY;

    QuadCollection bake(TextureSlots textureSlots, ModelBaker baker, ModelState modelState, ModelDebugName name);
}
