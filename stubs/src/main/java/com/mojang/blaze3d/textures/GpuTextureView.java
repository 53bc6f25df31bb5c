// Stand-in of the host (Minecraft): a view of a range of mip levels of a device texture.
package com.mojang.blaze3d.textures;

public abstract class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;

    public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() {
        return texture;
    }

    public int baseMipLevel() {
        return baseMipLevel;
    }

    public int mipLevels() {
        return mipLevels;
    }

    public int getWidth(int mipLevel) {
        return texture.getWidth(baseMipLevel + mipLevel);
    }

    public int getHeight(int mipLevel) {
        return texture.getHeight(baseMipLevel + mipLevel);
    }

    @Override
    public abstract void close();

    public abstract boolean isClosed();
}
