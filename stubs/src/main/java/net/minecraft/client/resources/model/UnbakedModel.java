// Stand-in of the host (Minecraft and NeoForge): a model as read from its file: what it sets itself (each part may be left to its parent), and its parent.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.geometry.UnbakedGeometry;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextMap;

import org.jspecify.annotations.Nullable;

public interface UnbakedModel extends ResolvableModel {
    default @Nullable Boolean ambientOcclusion() {
        return null;
    }

    default @Nullable GuiLight guiLight() {
        return null;
    }

    default @Nullable ItemTransforms transforms() {
        return null;
    }

    default TextureSlots.Data textureSlots() {
        return TextureSlots.Data.EMPTY;
    }

    default @Nullable UnbakedGeometry geometry() {
        return null;
    }

    default @Nullable Identifier parent() {
        return null;
    }

    /** NeoForge: properties a model adds for its baking. */
    default void fillAdditionalProperties(ContextMap.Builder propertiesBuilder) {
    }

    @Override
    default void resolveDependencies(ResolvableModel.Resolver resolver) {
        Identifier parent = parent();
        if (parent != null) {
            resolver.markDependency(parent);
        }
    }

    enum GuiLight {
        FRONT,
        SIDE
    }
}
