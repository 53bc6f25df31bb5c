/*
 * Holds every page as one layer of a single GPU array texture with mipmaps. allocate must run
 * before upload, and each allocate frees the previous array first. close releases the texture and
 * its view and sets layers to 0, after which upload does nothing until allocate runs again. view
 * stays null while no array exists, so callers must handle null before binding.
 */
package com.lanvorio.decocraft.client.pages;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.render.DecoArrayTextures;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;

/** One array texture holding a layer per page. */
public final class DecoPageSheets implements AutoCloseable {

    /** The array holds at most 256 layers; pages past that are left out. */
    public static final int MAX_LAYERS = 256;

    private final String label;
    private final String sampler;
    private final int pageSize;
    private final int mips;
    private final boolean linear;

    private @Nullable GpuTexture texture;
    private @Nullable GpuTextureView view;
    private int layers;

    public DecoPageSheets(String label, String sampler, int pageSize, int mips, boolean linear) {
        this.label = label;
        this.sampler = sampler;
        this.pageSize = pageSize;
        this.mips = mips;
        this.linear = linear;
    }

    public String sampler() { return sampler; }

    /** How many layers the array can hold. */
    public int capacity() { return MAX_LAYERS; }

    public int layers() {
        return layers;
    }

    /** Frees the old array and allocates one with a layer per page, up to capacity. */
    public void allocate(int pages) {
        // Releases the old array first, so a failed or empty allocation never leaves a stale
        // texture bound.
        close();
        if (pages > capacity()) {
            Decocraft.LOGGER.error("{}: {} pages, room for {}; the rest are left out", label, pages, capacity());
            // For example, 300 pages logs an error and allocates 256 layers. Pages 256 to 299 then
            // fail the bounds check in upload and are skipped.
            pages = capacity();
        }
        this.layers = Math.max(0, pages);
        if (layers == 0) return;

        // Asks for mips + 1 levels: the full-size base plus mips smaller levels.
        texture = DecoArrayTextures.create(label, 5, GpuFormat.RGBA8_UNORM, pageSize, pageSize, layers, mips + 1);
        view = RenderSystem.getDevice().createTextureView(texture);
    }

    public void upload(int page, int mip, int x, int y, int w, int h, ByteBuffer rgba) {
        // Writes before allocation, after close, or to a layer that was cut off are dropped
        // without error.
        if (texture == null || page < 0 || page >= layers) return;
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, rgba, mip, page, x, y, w, h);
    }

    public @Nullable GpuTextureView view() {
        return view;
    }

    public GpuSampler samplerState() {
        // Both choices clamp at the edges. The linear flag only selects LINEAR or NEAREST
        // filtering.
        return linear
                ? RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR, true)
                : RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    @Override
    public void close() {
        if (view != null) view.close();
        if (texture != null) texture.close();
        view = null;
        texture = null;
        layers = 0;
    }
}
