// Stand-in of the host (Minecraft): a device texture under a GL name from the OpenGL context; its pixels (mip 0, every layer) are kept in memory as ARGB, depth as float bits.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class GlTexture extends GpuTexture {
    protected final int id;
    protected boolean closed;
    final int[][] layers;

    protected GlTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels, int id) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels);
        this.id = id;
        this.layers = new int[depthOrLayers][width * height];
    }

    public int glId() {
        return id;
    }

    @Override
    public void close() {
        if (!closed) {
            GlStateManager._deleteTexture(id);
        }
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
