// Stand-in of the host (Minecraft): the magenta and black checker that stands for a sprite or texture that is missing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

public final class MissingTextureAtlasSprite {
    private static final int MISSING_IMAGE_WIDTH = 16;
    private static final int MISSING_IMAGE_HEIGHT = 16;
    private static final Identifier MISSING_TEXTURE_LOCATION = Identifier.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {
    }

    public static NativeImage generateMissingImage() {
        NativeImage image = new NativeImage(MISSING_IMAGE_WIDTH, MISSING_IMAGE_HEIGHT, false);
        int black = 0xFF000000;
        int magenta = 0xFFF800F8;
        for (int y = 0; y < MISSING_IMAGE_HEIGHT; y++) {
            for (int x = 0; x < MISSING_IMAGE_WIDTH; x++) {
                image.setPixel(x, y, (y < 8) ^ (x < 8) ? magenta : black);
            }
        }
        return image;
    }

    public static SpriteContents create() {
        return new SpriteContents(MISSING_TEXTURE_LOCATION, new FrameSize(MISSING_IMAGE_WIDTH, MISSING_IMAGE_HEIGHT),
            generateMissingImage(), Optional.empty(), List.of(), Optional.empty());
    }

    public static Identifier getLocation() {
        return MISSING_TEXTURE_LOCATION;
    }
}
