// Stand-in of the host (Minecraft): the size of one frame of an animated texture.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
