/*
 * Marks GPU textures as array textures by giving their labels a fixed prefix and raising a flag
 * while the device creates them, so creating() and isArray() can single them out during and after
 * creation. A separate set holds OpenGL texture ids that callers register as arrays. isGlArray()
 * answers only for ids in that set, and never for id 0.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

public final class DecoArrayTextures {

    public static final String PREFIX = "Decocraft array: ";

    private DecoArrayTextures() {
    }

    public static final int GL_TEXTURE_2D_ARRAY = 0x8C1A;
    public static final int VK_IMAGE_VIEW_TYPE_2D_ARRAY = 5;

    private static final IntSet GL_IDS = new IntOpenHashSet();
    /**
     * True only inside create(); the finally block clears it even when createTexture throws.
     */
    private static boolean creating;

    public static boolean creating() {
        return creating;
    }

    public static GpuTexture create(String name, int usage, GpuFormat format, int width, int height, int layers, int mipLevels) {
        String label = PREFIX + name;
        creating = true;
        try {
            // A layer count of 0 or less is raised to 1, so the device always gets at least one
            // layer.
            return RenderSystem.getDevice().createTexture(() -> label, usage, format, width, height, Math.max(1, layers), mipLevels);
        } finally {
            creating = false;
        }
    }

    public static boolean isArray(String label) {
        return label != null && label.startsWith(PREFIX);
    }

    public static void addGlId(int id) {
        GL_IDS.add(id);
    }

    public static void removeGlId(int id) {
        GL_IDS.remove(id);
    }

    public static boolean isGlArray(int id) {
        // Id 0 always reports false, even if it was added to the set.
        return id != 0 && GL_IDS.contains(id);
    }
}
