// Stand-in of the host (Minecraft): the window's framebuffer, colour and depth at the window's size.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super("Main", true);
        createBuffers(width, height);
    }
}
