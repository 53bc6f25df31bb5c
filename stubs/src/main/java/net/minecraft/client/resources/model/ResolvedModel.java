// Stand-in of the host (Minecraft): a model with its parent chain resolved; each "top" value is the first one set along the chain.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.geometry.UnbakedGeometry;
import net.minecraft.client.resources.model.sprite.TextureSlots;

import org.jspecify.annotations.Nullable;

public interface ResolvedModel extends ModelDebugName {
    UnbakedModel wrapped();

    @Nullable ResolvedModel parent();

    default TextureSlots getTopTextureSlots() {
        List<TextureSlots.Data> chain = new ArrayList<>();
        for (ResolvedModel model = this; model != null; model = model.parent()) {
            chain.add(model.wrapped().textureSlots());
        }
        return TextureSlots.resolve(chain);
    }

    default UnbakedGeometry getTopGeometry() {
        for (ResolvedModel model = this; model != null; model = model.parent()) {
            UnbakedGeometry geometry = model.wrapped().geometry();
            if (geometry != null) {
                return geometry;
            }
        }
        return UnbakedGeometry.EMPTY;
    }

    default boolean getTopAmbientOcclusion() {
        for (ResolvedModel model = this; model != null; model = model.parent()) {
            Boolean ambientOcclusion = model.wrapped().ambientOcclusion();
            if (ambientOcclusion != null) {
                return ambientOcclusion;
            }
        }
        return true;
    }

    default UnbakedModel.GuiLight getTopGuiLight() {
        for (ResolvedModel model = this; model != null; model = model.parent()) {
            UnbakedModel.GuiLight light = model.wrapped().guiLight();
            if (light != null) {
                return light;
            }
        }
        return UnbakedModel.GuiLight.SIDE;
    }

    default ItemTransforms getTopTransforms() {
        for (ResolvedModel model = this; model != null; model = model.parent()) {
            ItemTransforms transforms = model.wrapped().transforms();
            if (transforms != null) {
                return transforms;
            }
        }
        return ItemTransforms.NO_TRANSFORMS;
    }

    default QuadCollection bakeTopGeometry(TextureSlots textureSlots, ModelBaker baker, ModelState modelState) {
        return getTopGeometry().bake(textureSlots, baker, modelState, this);
    }
}
