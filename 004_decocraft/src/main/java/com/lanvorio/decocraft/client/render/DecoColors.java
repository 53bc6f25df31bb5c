/*
 * Unpacks ARGB ints into RGBA float vectors in [0, 1] and packs clamped RGB back with full alpha.
 */
package com.lanvorio.decocraft.client.render;

import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Converts between packed ARGB ints and float color vectors.
 */
public final class DecoColors {

    private DecoColors() {
    }

    /**
     * Components map to x = red, y = green, z = blue and w = alpha; the unsigned shift keeps alpha
     * positive. For example, 0x80FF0000 becomes (1, 0, 0, about 0.502).
     */
    public static Vector4f argb(int argb) {
        return new Vector4f(
                (argb >>> 16 & 0xFF) / 255.0f,
                (argb >>> 8 & 0xFF) / 255.0f,
                (argb & 0xFF) / 255.0f,
                (argb >>> 24) / 255.0f);
    }

    /** Packs an RGB vector, clamped to [0, 1], as an opaque ARGB int. */
    public static int argb(Vector3fc rgb) {
        int r = Math.round(Math.clamp(rgb.x(), 0.0f, 1.0f) * 255.0f);
        int g = Math.round(Math.clamp(rgb.y(), 0.0f, 1.0f) * 255.0f);
        int b = Math.round(Math.clamp(rgb.z(), 0.0f, 1.0f) * 255.0f);
        // Each channel rounds to nearest: 0.5 gives 127.5, which rounds to 128 (0x80).
        // Out-of-range inputs such as -1 or 2 clamp to 0 or 255.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
