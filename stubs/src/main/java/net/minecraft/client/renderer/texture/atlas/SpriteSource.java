// Stand-in of the host (Minecraft): one entry of an atlas's source list: it adds sprites (or removes them) when the atlas is loaded.
package net.minecraft.client.renderer.texture.atlas;

import java.util.function.Predicate;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

public interface SpriteSource {
    void run(ResourceManager resourceManager, Output output);

    /** The PNG of a texture id: {@code ns:block/x} is {@code ns:textures/block/x.png}. */
    static Identifier textureFile(Identifier id) {
        return Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/" + id.getPath() + ".png");
    }

    interface Output {
        default void add(Identifier id, Resource resource) {
            add(id, spriteLoader -> spriteLoader.loadSprite(id, resource, SpriteContents::new));
        }

        void add(Identifier id, DiscardableLoader loader);

        void removeAll(Predicate<Identifier> predicate);
    }

    @FunctionalInterface
    interface Loader {
        @Nullable SpriteContents get(SpriteResourceLoader spriteResourceLoader);
    }

    @FunctionalInterface
    interface DiscardableLoader extends Loader {
        default void discard() {
        }
    }
}
