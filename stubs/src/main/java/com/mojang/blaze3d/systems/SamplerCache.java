// Stand-in of the host (Minecraft): one sampler per combination of wrapping and filtering, made on first use.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;

public class SamplerCache {
    private final Map<Key, GpuSampler> samplers = new HashMap<>();

    public GpuSampler getSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
        boolean useMipmaps) {
        return samplers.computeIfAbsent(new Key(addressModeU, addressModeV, minFilter, magFilter, useMipmaps),
            key -> RenderSystem.getDevice().createSampler(addressModeU, addressModeV, minFilter, magFilter, 1,
                useMipmaps ? OptionalDouble.empty() : OptionalDouble.of(0.0)));
    }

    public GpuSampler getClampToEdge(FilterMode filter) {
        return getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, false);
    }

    public GpuSampler getRepeat(FilterMode filter) {
        return getSampler(AddressMode.REPEAT, AddressMode.REPEAT, filter, filter, false);
    }

    private record Key(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
    }
}
