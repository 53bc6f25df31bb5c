// Stand-in of the host (Minecraft): a source adding every PNG under a texture folder, named with a prefix.
package net.minecraft.client.renderer.texture.atlas.sources;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public record DirectoryLister(String sourcePath, String idPrefix) implements SpriteSource {
    @Override
    public void run(ResourceManager resourceManager, Output output) {
        String folder = "textures/" + sourcePath;
        resourceManager.listResources(folder, id -> id.getPath().endsWith(".png")).forEach((file, resource) -> {
            String path = file.getPath();
            String name = path.substring(folder.length() + 1, path.length() - ".png".length());
            output.add(Identifier.fromNamespaceAndPath(file.getNamespace(), idPrefix + name), resource);
        });
    }
}
