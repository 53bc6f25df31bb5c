// Stand-in of the host (Minecraft): the textures by id; an id asked for the first time is read from the resources (the missing texture when absent).
package net.minecraft.client.renderer.texture;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public class TextureManager implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final Identifier INTENTIONAL_MISSING_TEXTURE = Identifier.withDefaultNamespace("");

    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void register(Identifier location, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public AbstractTexture getTexture(Identifier location) {
        AbstractTexture texture = byPath.get(location);
        if (texture != null) {
            return texture;
        }
        SimpleTexture loaded = new SimpleTexture(location);
        try {
            loaded.load(resourceManager);
        } catch (java.io.FileNotFoundException e) {
            if (location != INTENTIONAL_MISSING_TEXTURE) {
                LOGGER.warn("Failed to load texture: {} (no such file)", location);
            }
            loaded.upload(MissingTextureAtlasSprite.generateMissingImage());
        } catch (IOException e) {
            LOGGER.warn("Failed to load texture: {}", location, e);
            loaded.upload(MissingTextureAtlasSprite.generateMissingImage());
        }
        byPath.put(location, loaded);
        return loaded;
    }

    public void release(Identifier location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    /** Advances the animated sprites of every atlas. */
    public void tick() {
        // Only atlases are ticked here; Minecraft ticks every registered texture that implements
        // its tickable texture interface.
        for (AbstractTexture texture : byPath.values()) {
            if (texture instanceof TextureAtlas atlas) {
                atlas.cycleAnimationFrames();
            }
        }
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
