// Stand-in of the host (Minecraft): one frame of an animated texture's frame list: its index in the strip, and how
// many ticks it shows (the animation's default when absent).
package net.minecraft.client.resources.metadata.animation;

import java.util.Optional;

public record AnimationFrame(int index, Optional<Integer> time) {
}
