// Stand-in of the host (Minecraft): a source adding one texture file as a sprite, under its own id or another.
package net.minecraft.client.renderer.texture.atlas.sources;

import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public record SingleFile(Identifier resourceId, Optional<Identifier> spriteId) implements SpriteSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void run(ResourceManager resourceManager, Output output) {
        Identifier file = SpriteSource.textureFile(resourceId);
        Optional<Resource> resource = resourceManager.getResource(file);
        if (resource.isPresent()) {
            output.add(spriteId.orElse(resourceId), resource.get());
        } else {
            LOGGER.warn("Missing sprite: {}", file);
        }
    }
}
