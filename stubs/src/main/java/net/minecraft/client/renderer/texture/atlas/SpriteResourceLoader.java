// Stand-in of the host (Minecraft): reads one sprite's PNG (and animation metadata when given) and makes its contents.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

@FunctionalInterface
public interface SpriteResourceLoader {
    Logger LOGGER = LogUtils.getLogger();

    /** A loader of whole-image sprites (no animation metadata is read). */
    static SpriteResourceLoader create() {
        return (location, resource, contentsConstructor) -> {
            NativeImage image;
            try (InputStream stream = resource.open()) {
                image = NativeImage.read(stream);
            } catch (IOException e) {
                LOGGER.error("Using missing texture, unable to load {}", location, e);
                return null;
            }
            // The frame is always the whole image and no metadata is read; Minecraft takes the
            // frame size and animation from the sprite's metadata, so a strip of frames stays one
            // tall frame here.
            FrameSize frameSize = new FrameSize(image.getWidth(), image.getHeight());
            return contentsConstructor.create(location, frameSize, image, Optional.empty(), List.of(), Optional.empty());
        };
    }

    @Nullable SpriteContents loadSprite(Identifier location, Resource resource, ContentsConstructor contentsConstructor);

    @FunctionalInterface
    interface ContentsConstructor {
        SpriteContents create(Identifier name, FrameSize frameSize, NativeImage image, Optional<AnimationMetadataSection> animationInfo,
            List<?> additionalMetadata, Optional<?> textureInfo);
    }
}
