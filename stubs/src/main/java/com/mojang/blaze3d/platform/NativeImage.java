// Stand-in of the host (Minecraft): an image in memory, pixels kept as ARGB ints; PNG reading through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this(Format.RGBA, width, height, clear);
    }

    public NativeImage(Format format, int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        // The clear flag is ignored: a Java array always starts zeroed, where the real image
        // leaves uncleared memory uninitialised. Every format also stores one int per pixel here,
        // not its number of components in bytes.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Could not load image: not a readable PNG");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        // There is no format check here; the real getPixel and setPixel throw
        // IllegalArgumentException on an image that is not RGBA.
        checkAllocated();
        checkBounds(x, y);
        return pixels[x + y * width];
    }

    /** Sets the pixel from ARGB. */
    public void setPixel(int x, int y, int argb) {
        checkAllocated();
        checkBounds(x, y);
        pixels[x + y * width] = argb;
    }

    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int yy = y; yy < y + h; yy++) {
            for (int xx = x; xx < x + w; xx++) {
                setPixel(xx, yy, argb);
            }
        }
    }

    /** Copies a rectangle of this image into another one. */
    public void copyRect(NativeImage target, int srcX, int srcY, int dstX, int dstY, int w, int h, boolean flipX, boolean flipY) {
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                int sx = flipX ? w - 1 - xx : xx;
                int sy = flipY ? h - 1 - yy : yy;
                target.setPixel(dstX + xx, dstY + yy, getPixel(srcX + sx, srcY + sy));
            }
        }
    }

    private void checkBounds(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    private void checkAllocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA(4),
        RGB(3),
        LUMINANCE_ALPHA(2),
        LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int components() {
            return components;
        }
    }
}
