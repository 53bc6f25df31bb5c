// Stand-in of the host (Minecraft): the game's texture atlases (blocks, GUI sprites, particles), loaded and stitched from the resource packs.
package net.minecraft.client.resources.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class AtlasManager implements AutoCloseable {
    private final Map<Identifier, TextureAtlas> atlasById = new LinkedHashMap<>();
    private final Map<Identifier, SpriteLoader.Preparations> lastPreparations = new LinkedHashMap<>();

    /**
     * Only these three atlases are registered, while Minecraft's atlas manager also holds others,
     * such as the sign, chest and painting atlases.
     */
    public AtlasManager(TextureManager textureManager) {
        add(textureManager, AtlasIds.BLOCKS, TextureAtlas.LOCATION_BLOCKS);
        add(textureManager, AtlasIds.GUI, TextureAtlas.LOCATION_GUI);
        add(textureManager, AtlasIds.PARTICLES, TextureAtlas.LOCATION_PARTICLES);
    }

    private void add(TextureManager textureManager, Identifier atlasId, Identifier textureId) {
        TextureAtlas atlas = new TextureAtlas(textureId);
        textureManager.register(textureId, atlas);
        atlasById.put(atlasId, atlas);
    }

    public TextureAtlas getAtlasOrThrow(Identifier atlasId) {
        TextureAtlas atlas = atlasById.get(atlasId);
        if (atlas == null) {
            throw new IllegalArgumentException("Invalid atlas id: " + atlasId);
        }
        return atlas;
    }

    /** Loads and stitches every atlas from the packs, then uploads them. */
    public void reload(ResourceManager resourceManager) {
        for (Map.Entry<Identifier, TextureAtlas> entry : atlasById.entrySet()) {
            TextureAtlas atlas = entry.getValue();
            // Each atlas is stitched on the calling thread with no mipmap levels, and the code
            // waits for it to finish. Minecraft loads its atlases asynchronously as part of a
            // resource reload.
            SpriteLoader.Preparations preparations = SpriteLoader.create(atlas)
                .loadAndStitch(resourceManager, entry.getKey(), 0, Runnable::run)
                .join();
            atlas.upload(preparations);
            lastPreparations.put(entry.getKey(), preparations);
        }
    }

    /** The stitch the atlas was last uploaded from. */
    public SpriteLoader.Preparations getPreparations(Identifier atlasId) {
        return lastPreparations.get(atlasId);
    }

    @Override
    public void close() {
        atlasById.values().forEach(TextureAtlas::close);
    }
}
