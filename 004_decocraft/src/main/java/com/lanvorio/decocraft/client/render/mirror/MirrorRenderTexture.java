/*
 * Wraps a render target so its color texture can be registered with the texture manager under an
 * identifier and sampled like any other texture. The sampler is fetched once in the constructor
 * from the shared cache. The texture view is read from the target on every call, so it always
 * reflects the target's current color texture.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.lanvorio.decocraft.Config;

import net.minecraft.client.renderer.texture.ExternalTextureProvider;
import net.minecraft.client.renderer.texture.TextureHandle;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

// Exposes a RenderTarget's color texture together with a CLAMP_TO_EDGE sampler,
// so the mirror image does not wrap — sampling outside [0,1] clamps to the edge.
public class MirrorRenderTexture implements TextureHandle {
    private final RenderTarget target;
    private final GpuSampler clampSampler;

    public MirrorRenderTexture(RenderTarget target) {
        this.target = target;
        // A positive pixels-per-block setting means a pixelated mirror, so use nearest filtering.
        FilterMode filter = Config.mirrorPixelsPerBlock > 0 ? FilterMode.NEAREST : FilterMode.LINEAR;
        // The filter is fixed from the config value at construction, so a later config change only
        // takes effect for a newly created instance.
        this.clampSampler = RenderSystem.getSamplerCache().getSampler(
                AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                filter, filter, false);
    }

    public void registerAs(TextureManager textures, Identifier id) {
        textures.registerProvider(id, new ExternalTextureProvider(this, (name, path) -> {}));
    }

    @Override
    public GpuTextureView textureView() {
        return target.getColorTextureView();
    }

    /**
     * sampler() and getSampler() return the same cached sampler, just as textureView() and
     * getTextureView() return the same view.
     */
    public GpuSampler sampler() {
        return clampSampler;
    }

    public GpuTexture getTexture() {
        return target.getColorTexture();
    }

    public GpuTextureView getTextureView() {
        return target.getColorTextureView();
    }

    public GpuSampler getSampler() {
        return clampSampler;
    }

    public void close() {
    }
}
