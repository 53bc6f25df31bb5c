// Stand-in of the host (Minecraft): a stitched atlas: one device texture holding every sprite, the sprites by id (the missing one for an unknown id), and the animated ones ticking.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
    public static final Identifier LOCATION_GUI = Identifier.withDefaultNamespace("textures/atlas/gui.png");
    private static final int MAX_SIZE = 16384;

    private final Identifier location;
    private final int padding;
    private Map<Identifier, TextureAtlasSprite> texturesByName = Map.of();
    private final List<Animated> animatedTextures = new ArrayList<>();
    private @Nullable TextureAtlasSprite missingSprite;
    private int width;
    private int height;

    public TextureAtlas(Identifier location) {
        this(location, 0);
    }

    public TextureAtlas(Identifier location, int padding) {
        this.location = location;
        this.padding = padding;
    }

    /** Makes the atlas texture at the stitched size and copies every sprite's first frame to its place. */
    public void upload(SpriteLoader.Preparations preparations) {
        close();
        GpuDevice device = RenderSystem.getDevice();
        this.width = preparations.width();
        this.height = preparations.height();
        this.texture = device.createTexture(location::toString,
            GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC, TextureFormat.RGBA8,
            width, height, 1, preparations.mipLevel() + 1);
        this.textureView = device.createTextureView(texture);
        CommandEncoder encoder = device.createCommandEncoder();
        animatedTextures.clear();
        for (TextureAtlasSprite sprite : preparations.regions().values()) {
            // Only mip level 0 of the first frame is written, though the texture has mipLevel + 1
            // levels; Minecraft also uploads each sprite's lower mip levels.
            uploadFrame(encoder, sprite, 0);
            SpriteContents.AnimationState animation = sprite.contents().createAnimationState();
            if (animation != null) {
                animatedTextures.add(new Animated(sprite, animation));
            }
        }
        this.texturesByName = Map.copyOf(preparations.regions());
        this.missingSprite = preparations.missing();
    }

    /** Copies one frame of the sprite to its place in the atlas texture. */
    private void uploadFrame(CommandEncoder encoder, TextureAtlasSprite sprite, int frame) {
        SpriteContents contents = sprite.contents();
        ByteBuffer pixels = ByteBuffer.allocate(contents.width() * contents.height() * 4);
        for (int py = 0; py < contents.height(); py++) {
            for (int px = 0; px < contents.width(); px++) {
                int argb = contents.getPixel(frame, px, py);
                pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        pixels.flip();
        encoder.writeToTexture(texture, pixels, NativeImage.Format.RGBA, 0, 0, sprite.getX() + sprite.padding(), sprite.getY() + sprite.padding(),
            contents.width(), contents.height());
    }

    public TextureAtlasSprite getSprite(Identifier id) {
        if (missingSprite == null) {
            throw new IllegalStateException("Tried to lookup sprite, but atlas is not initialized");
        }
        TextureAtlasSprite sprite = texturesByName.get(id);
        return sprite == null ? missingSprite : sprite;
    }

    public Map<Identifier, TextureAtlasSprite> getTextures() {
        return texturesByName;
    }

    /** One tick of every animated sprite. */
    public void cycleAnimationFrames() {
        if (animatedTextures.isEmpty()) {
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        for (Animated animated : animatedTextures) {
            int before = animated.state().frame();
            animated.state().tick();
            if (animated.state().frame() != before) {
                // The new frame replaces the old one whole, and the interpolation flag is ignored;
                // for interpolated animations Minecraft blends toward the next frame on every
                // tick.
                uploadFrame(encoder, animated.sprite(), animated.state().frame());
            }
        }
    }

    private record Animated(TextureAtlasSprite sprite, SpriteContents.AnimationState state) {
    }

    public Identifier location() {
        return location;
    }

    public int maxSupportedTextureSize() {
        // A fixed size in this stub; Minecraft takes the largest texture size the GPU device
        // reports.
        return MAX_SIZE;
    }

    int padding() {
        return padding;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void clearTextureData() {
        texturesByName = Map.of();
        animatedTextures.clear();
        missingSprite = null;
    }
}
