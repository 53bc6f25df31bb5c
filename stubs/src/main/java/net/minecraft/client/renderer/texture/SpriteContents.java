// Stand-in of the host (Minecraft): one sprite's image before and after stitching: its name, frame size, original image and, when animated, its frames and timing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.resources.metadata.animation.AnimationFrame;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class SpriteContents implements Stitcher.Entry, AutoCloseable {
    private final Identifier name;
    final int width;
    final int height;
    private final NativeImage originalImage;
    private final @Nullable AnimatedTexture animatedTexture;
    private final List<?> additionalMetadata;

    /**
     * @param additionalMetadata the pack metadata sections read with the sprite, passed on as they are
     * @param textureInfo the texture metadata section, if the sprite has one
     */
    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image, Optional<AnimationMetadataSection> animationInfo,
        List<?> additionalMetadata, Optional<?> textureInfo) {
        this.name = name;
        this.width = frameSize.width();
        this.height = frameSize.height();
        this.originalImage = image;
        this.additionalMetadata = additionalMetadata;
        this.animatedTexture = animationInfo.map(animation -> createAnimatedTexture(animation, image)).orElse(null);
    }

    private @Nullable AnimatedTexture createAnimatedTexture(AnimationMetadataSection animation, NativeImage image) {
        int columns = image.getWidth() / width;
        int rows = image.getHeight() / height;
        int frameCount = columns * rows;
        int defaultTime = Math.max(1, animation.defaultFrameTime());
        List<FrameInfo> frames = new ArrayList<>();
        if (animation.frames().isPresent()) {
            for (AnimationFrame frame : animation.frames().get()) {
                if (frame.index() >= 0 && frame.index() < frameCount) {
                    frames.add(new FrameInfo(frame.index(), Math.max(1, frame.time().orElse(defaultTime))));
                }
            }
        } else {
            for (int i = 0; i < frameCount; i++) {
                frames.add(new FrameInfo(i, defaultTime));
            }
        }
        if (frames.size() <= 1) {
            return null;
        }
        return new AnimatedTexture(List.copyOf(frames), columns, animation.interpolatedFrames());
    }

    @Override
    public Identifier name() {
        return name;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    public List<?> additionalMetadata() {
        return additionalMetadata;
    }

    /** The frame count of the sprite; 1 when it is not animated. */
    public int getFrameCount() {
        return animatedTexture == null ? 1 : animatedTexture.frames.size();
    }

    /** The pixel (ARGB) at x, y of the frame at that place of the frame list. */
    public int getPixel(int frame, int x, int y) {
        if (animatedTexture == null) {
            return originalImage.getPixel(x, y);
        }
        int index = animatedTexture.frames.get(frame).index();
        return originalImage.getPixel(x + animatedTexture.getFrameX(index) * width, y + animatedTexture.getFrameY(index) * height);
    }

    public boolean isTransparent(int frame, int x, int y) {
        return (getPixel(frame, x, y) >>> 24) == 0;
    }

    /** A running copy of the animation (frame and time in frame), or null when the sprite is not animated. */
    public @Nullable AnimationState createAnimationState() {
        return animatedTexture == null ? null : new AnimationState(animatedTexture);
    }

    @Override
    public void close() {
        originalImage.close();
    }

    @Override
    public String toString() {
        return "SpriteContents{name=" + name + ", frameCount=" + getFrameCount() + ", height=" + height + ", width=" + width + "}";
    }

    private record FrameInfo(int index, int time) {
    }

    private static final class AnimatedTexture {
        final List<FrameInfo> frames;
        final int columns;
        final boolean interpolateFrames;

        AnimatedTexture(List<FrameInfo> frames, int columns, boolean interpolateFrames) {
            this.frames = frames;
            this.columns = columns;
            this.interpolateFrames = interpolateFrames;
        }

        int getFrameX(int frame) {
            return frame % columns;
        }

        int getFrameY(int frame) {
            return frame / columns;
        }
    }

    public static final class AnimationState {
        private final AnimatedTexture animationInfo;
        private int frame;
        private int subFrame;

        AnimationState(AnimatedTexture animationInfo) {
            this.animationInfo = animationInfo;
        }

        /** The place in the frame list shown now. */
        public int frame() {
            return frame;
        }

        /** One game tick of the animation: once the frame's time has passed the next frame of the list shows. */
        public void tick() {
            subFrame++;
            if (subFrame >= animationInfo.frames.get(frame).time()) {
                subFrame = 0;
                frame = (frame + 1) % animationInfo.frames.size();
            }
        }
    }
}
