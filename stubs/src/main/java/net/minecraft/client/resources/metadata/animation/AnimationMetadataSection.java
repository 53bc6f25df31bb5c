// Stand-in of the host (Minecraft): the animation part of a texture's .mcmeta: the frames in order (all of the strip
// when absent), the frame size, the ticks per frame and whether frames blend into each other.
package net.minecraft.client.resources.metadata.animation;

import java.util.List;
import java.util.Optional;

public record AnimationMetadataSection(Optional<List<AnimationFrame>> frames, Optional<Integer> frameWidth, Optional<Integer> frameHeight,
        int defaultFrameTime, boolean interpolatedFrames) {
    /** The size of a frame of a width by height strip: as given, a missing side the strip's, neither a square. */
    public FrameSize calculateFrameSize(int width, int height) {
        if (frameWidth.isPresent()) {
            return frameHeight.isPresent() ? new FrameSize(frameWidth.get(), frameHeight.get()) : new FrameSize(frameWidth.get(), height);
        }
        if (frameHeight.isPresent()) {
            return new FrameSize(width, frameHeight.get());
        }
        int size = Math.min(width, height);
        return new FrameSize(size, size);
    }
}
