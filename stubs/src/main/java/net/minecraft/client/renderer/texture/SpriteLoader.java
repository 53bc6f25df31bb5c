// Stand-in of the host (Minecraft): loads an atlas's sprites from its source list and stitches them into one layout.
package net.minecraft.client.renderer.texture;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceList;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public class SpriteLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Identifier location;
    private final int maxSupportedTextureSize;
    private final int padding;

    public SpriteLoader(Identifier location, int maxSupportedTextureSize, int padding) {
        this.location = location;
        this.maxSupportedTextureSize = maxSupportedTextureSize;
        this.padding = padding;
    }

    public static SpriteLoader create(TextureAtlas atlas) {
        return new SpriteLoader(atlas.location(), atlas.maxSupportedTextureSize(), atlas.padding());
    }

    public Preparations stitch(List<SpriteContents> sprites, int mipLevel, Executor executor) {
        Stitcher<SpriteContents> stitcher = new Stitcher<>(maxSupportedTextureSize, maxSupportedTextureSize, padding);
        for (SpriteContents sprite : sprites) {
            stitcher.registerSprite(sprite);
        }
        stitcher.stitch();
        int width = stitcher.getWidth();
        int height = stitcher.getHeight();
        Map<Identifier, TextureAtlasSprite> regions = new HashMap<>();
        stitcher.gatherSprites((contents, x, y, spritePadding) ->
            regions.put(contents.name(), new TextureAtlasSprite(location, contents, width, height, x, y, spritePadding)));
        TextureAtlasSprite missing = regions.get(MissingTextureAtlasSprite.getLocation());
        if (missing == null) {
            throw new IllegalStateException("Atlas '" + location + "' (" + regions.size() + " sprites) has no missing texture sprite");
        }
        // The executor is unused and no mip levels are built, so the upload future is already
        // complete; Minecraft instead generates each sprite's mipmaps on the executor when
        // mipLevel is above zero.
        return new Preparations(width, height, mipLevel, missing, regions, CompletableFuture.completedFuture(null));
    }

    public static CompletableFuture<List<SpriteContents>> runSpriteSuppliers(SpriteResourceLoader spriteResourceLoader,
        List<SpriteSource.Loader> loaders, Executor executor) {
        List<CompletableFuture<SpriteContents>> futures = new ArrayList<>();
        for (SpriteSource.Loader loader : loaders) {
            futures.add(CompletableFuture.supplyAsync(() -> loader.get(spriteResourceLoader), executor));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
            .thenApply(done -> futures.stream().map(CompletableFuture::join).filter(Objects::nonNull).toList());
    }

    public CompletableFuture<Preparations> loadAndStitch(ResourceManager resourceManager, Identifier atlasInfoLocation, int mipLevel,
        Executor executor) {
        // This loader reads no metadata sections, so sprites never animate; Minecraft's loader is
        // created with the default metadata sections and reads the animation data.
        SpriteResourceLoader spriteResourceLoader = SpriteResourceLoader.create();
        return CompletableFuture.supplyAsync(() -> SpriteSourceList.load(resourceManager, atlasInfoLocation).list(resourceManager), executor)
            .thenCompose(loaders -> runSpriteSuppliers(spriteResourceLoader, loaders, executor))
            .thenApply(sprites -> {
                LOGGER.info("Stitching {} sprites into atlas {}", sprites.size(), location);
                return stitch(sprites, mipLevel, executor);
            });
    }

    public record Preparations(int width, int height, int mipLevel, TextureAtlasSprite missing, Map<Identifier, TextureAtlasSprite> regions,
        CompletableFuture<Void> readyForUpload) {
        public CompletableFuture<Preparations> waitForUpload() {
            return readyForUpload.thenApply(done -> this);
        }

        public TextureAtlasSprite getSprite(Identifier id) {
            return regions.getOrDefault(id, missing);
        }
    }
}
