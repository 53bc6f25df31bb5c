/*
 * Holds static copies of each unit's texture binding, the draw framebuffer and the blend state,
 * which change only through its setters and are read back by other PBR classes such as DecoBloom.
 * Nothing here queries GL, so each value is only what the last setter call recorded.
 */
package com.lanvorio.decocraft.client.pbr;

import org.lwjgl.opengl.GL30C;

/**
 * Client side mirror of GL state the PBR patches ask about: texture unit bindings,
 * the draw framebuffer and the blend state, so they need not query the driver.
 */
public final class DecoGlState {

    private DecoGlState() {}

    private static final int UNITS = 48;

    /**
     * One binding per unit, indexed from unit 0.
     */
    private static final int[] BINDING = new int[UNITS];
    private static int activeUnit;
    private static int drawFramebuffer;

    // Blend state, starting at GL's defaults.
    private static boolean blend;
    private static int blendSrcRgb = 1; // GL_ONE
    private static int blendDstRgb = 0; // GL_ZERO

    // Units outside the tracked range are ignored.
    public static void activeTexture(final int texture) {
        final int unit = texture - 0x84C0; // GL_TEXTURE0
        // A unit outside 0 to 47 leaves the previously active unit in place.
        if (unit >= 0 && unit < UNITS) activeUnit = unit;
    }

    public static void bindTexture(final int id) {
        BINDING[activeUnit] = id;
    }

    public static void bindFramebuffer(final int target, final int framebuffer) {
        // GL_FRAMEBUFFER binds both the read and the draw target.
        if (target == GL30C.GL_FRAMEBUFFER || target == GL30C.GL_DRAW_FRAMEBUFFER) {
            drawFramebuffer = framebuffer;
        }
    }

    public static int unit0Texture() {
        return BINDING[0];
    }

    public static int drawFramebuffer() {
        return drawFramebuffer;
    }

    public static void blend(final boolean enabled) {
        blend = enabled;
    }

    public static void blendFunc(final int srcRgb, final int dstRgb) {
        blendSrcRgb = srcRgb;
        blendDstRgb = dstRgb;
    }

    public static boolean blendEnabled() {
        return blend;
    }

    /** Plain alpha blending. */
    public static boolean blendIsAlpha() {
        return blendSrcRgb == 0x0302 && blendDstRgb == 0x0303; // SRC_ALPHA, ONE_MINUS_SRC_ALPHA
    }

    /** Additive blending, a destination factor of one. */
    public static boolean blendIsAdditive() {
        // Only the destination factor is checked, so any source factor paired with a destination
        // of one counts as additive.
        return blendDstRgb == 1; // GL_ONE
    }
}
