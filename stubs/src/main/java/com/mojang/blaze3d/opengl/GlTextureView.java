// Stand-in of the host (Minecraft): a view of a GL texture's mip levels.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTextureView;

public class GlTextureView extends GpuTextureView {
    private boolean closed;

    protected GlTextureView(GlTexture texture, int baseMipLevel, int mipLevels) {
        super(texture, baseMipLevel, mipLevels);
    }

    @Override
    public GlTexture texture() {
        return (GlTexture) super.texture();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
