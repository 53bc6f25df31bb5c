// Stand-in of the host (Minecraft): the game window's size and GUI scale (no real window is opened).
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private int guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        setSize(width, height);
    }

    /** Resizes the window; the GUI scale is the largest that keeps at least 320x240 scaled pixels. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(calculateScale(0));
    }

    public int calculateScale(int maxScale) {
        int scale = 1;
        while (scale != maxScale && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void setGuiScale(int guiScale) {
        this.guiScale = guiScale;
        this.guiScaledWidth = (int) Math.ceil((double) width / guiScale);
        this.guiScaledHeight = (int) Math.ceil((double) height / guiScale);
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
