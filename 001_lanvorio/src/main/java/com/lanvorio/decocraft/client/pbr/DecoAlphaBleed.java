/*
 * Gives fully transparent texels of decocraft textures a colour taken from nearby visible texels,
 * while their alpha stays at zero. The NativeImage overload copies the texels into a packed int
 * array and runs the int[] overload. It then writes back only the texels that are still at alpha
 * zero. The int[] pass spreads colour outward one ring at a time, each ring averaging its already
 * coloured neighbours, and keeps every neighbour lookup inside the frame cell that holds the
 * texel. touchesKnown finds the first ring and average computes each new colour, and both use the
 * same frame bounds.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

/**
 * Fills in the RGB hidden behind fully transparent texels of a Decocraft texture.
 *
 * <p>Works on the {@link NativeImage} in place, writing back only texels that were
 * fully transparent, so their alpha stays zero and only their colour changes.
 *
 * <p>Frame aware, each frame is flooded from its own edges only, so colour never
 * bleeds across the seam between two frames of an animation strip.
 *
 * <p>Touches only fully transparent texels and only this mod's namespace, translucent
 * texels keep their authored colour.
 */
public final class DecoAlphaBleed {

    private DecoAlphaBleed() {}

    /**
     * Floods neighbouring colour into every fully transparent texel of a texture in the
     * decocraft namespace, frame by frame. Other namespaces are left untouched.
     */
    public static void fill(final Identifier name, final NativeImage image, final int frameW, final int frameH) {
        if (!"decocraft".equals(name.getNamespace())) return;

        final int w = image.getWidth();
        final int h = image.getHeight();
        // px holds the image row major at index x + y * w, so the int[] overload can work without
        // touching the NativeImage.
        final int[] px = new int[w * h];
        boolean clear = false;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int c = image.getPixel(x, y);
                px[x + y * w] = c;
                // Alpha is the top byte of the packed value. clear records whether any texel has
                // alpha zero, and with none there is nothing to fill.
                clear |= (c >>> 24) == 0;
            }
        }

        if (!clear || !fill(px, w, h, frameW, frameH)) return;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int c = px[x + y * w];
                // The int[] pass never changes alpha, so testing for alpha zero picks exactly the
                // texels that were transparent on entry, and translucent or opaque texels are
                // never rewritten.
                if ((c >>> 24) == 0) image.setPixel(x, y, c);
            }
        }
    }

    /**
     * Touched in place, alpha never changed. Each ring of transparent texels next to
     * known ones takes the average of its known neighbours, then becomes known itself.
     * A frame size of zero or less treats the whole image as one frame.
     * @return false when nothing was done and the pixels are as they came in.
     */
    public static boolean fill(final int[] px, final int w, final int h,
                               int frameW, int frameH) {
        if (frameW <= 0 || frameH <= 0) {
            frameW = w;
            frameH = h;
        }

        // known marks texels whose colour can feed a neighbour. It starts as every texel with
        // non-zero alpha, translucent ones included, and grows by one ring per loop.
        final boolean[] known = new boolean[px.length];
        int[] ring = new int[px.length];
        int ringSize = 0;
        boolean any = false;

        for (int i = 0; i < px.length; i++) {
            if ((px[i] >>> 24) != 0) {
                known[i] = true;
                any = true;
            }
        }
        if (!any) return false;

        for (int i = 0; i < px.length; i++) {
            if (!known[i] && touchesKnown(known, i, w, h, frameW, frameH)) {
                ring[ringSize++] = i;
            }
        }
        // The first ring is every transparent texel with a known texel among its eight neighbours
        // in the same frame. If there is none, every transparent region is cut off from colour
        // inside its frame.
        if (ringSize == 0) return false;

        final int[] colours = new int[px.length];
        int[] next = new int[px.length];
        final boolean[] queued = new boolean[px.length];

        while (ringSize > 0) {
            // All averages of a ring are taken before any ring texel is marked known, so texels of
            // the same ring never feed each other and the result does not depend on scan order.
            for (int r = 0; r < ringSize; r++) {
                colours[r] = average(px, known, ring[r], w, h, frameW, frameH);
            }
            for (int r = 0; r < ringSize; r++) {
                final int i = ring[r];
                // Masking off the alpha byte keeps the texel fully transparent while it takes the
                // averaged RGB.
                px[i] = colours[r] & 0x00FFFFFF;
                known[i] = true;
            }

            int nextSize = 0;
            for (int r = 0; r < ringSize; r++) {
                final int i = ring[r];
                final int x = i % w;
                final int y = i / w;
                // cx and cy are the top left of the frame holding the texel. With frameW 16 and x
                // 37, cx is 37 - 5 = 32, so neighbours are kept within x 32 to 47, or below w when
                // the image is narrower.
                final int cx = x - x % frameW;
                final int cy = y - y % frameH;

                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        final int nx = x + dx;
                        final int ny = y + dy;
                        if (nx < cx || ny < cy || nx >= Math.min(w, cx + frameW) || ny >= Math.min(h, cy + frameH)) continue;

                        final int n = nx + ny * w;
                        // queued stops a texel that is reached from two ring texels from entering
                        // next twice. It is never reset, and a queued texel becomes known on the
                        // following loop.
                        if (known[n] || queued[n]) continue;
                        queued[n] = true;
                        next[nextSize++] = n;
                    }
                }
            }

            // The swap lets ring and next reuse two arrays. The loop ends when a ring adds no new
            // texel, so transparent texels in a frame with no known texel keep their original RGB.
            final int[] swap = ring;
            ring = next;
            next = swap;
            ringSize = nextSize;
        }

        return true;
    }

    /** Whether any of the eight neighbours inside the same frame is already known. */
    private static boolean touchesKnown(final boolean[] known, final int i, final int w, final int h,
                                        final int frameW, final int frameH) {
        final int x = i % w;
        final int y = i / w;
        final int cx = x - x % frameW;
        final int cy = y - y % frameH;

        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                final int nx = x + dx;
                final int ny = y + dy;
                if (nx >= cx && ny >= cy && nx < Math.min(w, cx + frameW)
                    && ny < Math.min(h, cy + frameH) && known[nx + ny * w]) return true;
            }
        }
        return false;
    }

    /** Average RGB of the known neighbours inside the same frame, alpha left zero. */
    private static int average(final int[] px, final boolean[] known, final int i, final int w, final int h,
                               final int frameW, final int frameH) {
        final int x = i % w;
        final int y = i / w;
        final int cx = x - x % frameW;
        final int cy = y - y % frameH;
        int a = 0;
        int b = 0;
        int c = 0;
        int n = 0;

        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                final int nx = x + dx;
                final int ny = y + dy;
                if (nx < cx || ny < cy || nx >= Math.min(w, cx + frameW) || ny >= Math.min(h, cy + frameH)) continue;
                final int k = nx + ny * w;
                if (!known[k]) continue;
                final int p = px[k];
                a += (p >> 16) & 0xFF;
                b += (p >> 8) & 0xFF;
                c += p & 0xFF;
                n++;
            }
        }

        // Channels are averaged with integer division, so known neighbours with red 255 and 0 give
        // 127. Every ring texel was found next to a known texel in its frame, so n is at least one
        // for them.
        return n == 0 ? 0 : (a / n << 16) | (b / n << 8) | (c / n);
    }
}
