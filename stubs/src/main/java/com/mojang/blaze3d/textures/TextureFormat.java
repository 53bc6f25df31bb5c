// Stand-in of the host (Minecraft): the pixel formats of device textures.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8(4),
    RED8(1),
    RED8I(1),
    DEPTH32(4);

    private final int pixelSize;

    TextureFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public int pixelSize() {
        return pixelSize;
    }

    public boolean hasColorAspect() {
        return this != DEPTH32;
    }

    public boolean hasDepthAspect() {
        return this == DEPTH32;
    }
}
