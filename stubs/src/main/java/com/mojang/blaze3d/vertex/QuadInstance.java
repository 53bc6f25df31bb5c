// Stand-in of the host (Minecraft): what one drawing of a baked quad adds: a colour and light per vertex, and an overlay.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

public class QuadInstance {
    private final int[] colors = new int[4];
    private final int[] lightCoords = new int[4];
    private int overlayCoords;

    public QuadInstance() {
        Arrays.fill(colors, -1);
    }

    public void setColor(int argb) {
        Arrays.fill(colors, argb);
    }

    public void setColor(int vertex, int argb) {
        colors[vertex] = argb;
    }

    public void setLightCoords(int packedLight) {
        Arrays.fill(lightCoords, packedLight);
    }

    public void setLightCoords(int vertex, int packedLight) {
        lightCoords[vertex] = packedLight;
    }

    public void setOverlayCoords(int packedOverlay) {
        this.overlayCoords = packedOverlay;
    }

    public int getColor(int vertex) {
        return colors[vertex];
    }

    public int getLightCoords(int vertex) {
        return lightCoords[vertex];
    }

    public int overlayCoords() {
        return overlayCoords;
    }

    /** Channel by channel product of two ARGB colours. */
    static int multiply(int a, int b) {
        if (a == -1) {
            return b;
        }
        if (b == -1) {
            return a;
        }
        int alpha = (a >>> 24) * (b >>> 24) / 255;
        int red = (a >> 16 & 0xFF) * (b >> 16 & 0xFF) / 255;
        int green = (a >> 8 & 0xFF) * (b >> 8 & 0xFF) / 255;
        int blue = (a & 0xFF) * (b & 0xFF) / 255;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
