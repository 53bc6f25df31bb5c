/*
 * Owns the screen-space reflection buffers and runs their passes. beginFrame() sizes and clears
 * the normal, weight and traced-reflection textures and marks the frame live, exposing their GL
 * ids for the level drawing to write into. endLevel() then runs the trace, the temporal blend
 * against a history and the mix, and copies the result back over the main target. The two history
 * Targets alternate roles through historyFlip, and the post Targets are released with the buffers
 * whenever the viewport size changes. endLevel only does work after a beginFrame in the same frame
 * has set frameActive.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.lanvorio.decocraft.Config;

import net.minecraft.client.Minecraft;

/**
 * Screen-space reflections.
 *
 * <p>Per-pixel normals and reflection weights are written into buffers during the frame;
 * at the end of the level a trace through the depth buffer finds what each surface
 * reflects, a temporal pass blends it with the history, and the result is mixed over
 * the main image.
 */
public final class DecoReflections {
    private DecoReflections() {}

    /** Texture usage flags for the reflection buffers. */
    private static final int USAGE = 13;

    /** Per-pixel normals and reflection weights for the trace. */
    private static GpuTexture gNormal;

    private static GpuTextureView gNormalView;
    private static GpuTexture gSpec;
    private static GpuTextureView gSpecView;
    /**
     * -1 while no texture exists or when the texture is not a GlTexture.
     */
    private static int normalGlId = -1, specGlId = -1;

    /** The traced reflection buffer. */
    private static GpuTexture refl;

    private static GpuTextureView reflView;
    private static int reflGlId = -1;

    /** Scratch for the resolve's result, and the two the temporal pass flips between. */
    private static final DecoPostPasses.Target SWAP = new DecoPostPasses.Target("reflection swap");

    private static final DecoPostPasses.Target HISTORY_A = new DecoPostPasses.Target("reflection history a");
    private static final DecoPostPasses.Target HISTORY_B = new DecoPostPasses.Target("reflection history b");

    /** The two histories swap roles each frame; this says which one holds last frame. */
    private static boolean historyFlip;

    /** Where this frame's trace lands, before the temporal pass reads it. */
    private static final DecoPostPasses.Target CURRENT = new DecoPostPasses.Target("reflection current");

    /** True for the frame these are live. */
    private static boolean frameActive;

    /**
     * Needs the system on, shading and reflection strength above zero, and the screen-reflection
     * setting above 0.5, which it treats as an on/off switch.
     */
    public static boolean enabled() {
        return Config.pbrEnabled
                && Config.pbrStrength > 0f
                && Config.pbrReflections > 0f
                && Config.pbrScreenReflections > 0.5f;
    }

    public static boolean selfReflection() {
        return Config.pbrSelfReflection > 0f;
    }

    public static boolean active() {
        return frameActive;
    }

    public static int normalGlId() {
        return normalGlId;
    }

    public static int specGlId() {
        return specGlId;
    }

    public static int reflGlId() {
        return reflGlId;
    }

    /** Allocate for this viewport and go live. Returns true if the textures were recreated. */
    public static boolean beginFrame(int width, int height) {
        // Cleared first, so every early return leaves the frame inactive and endLevel does
        // nothing.
        frameActive = false;
        if (!enabled() || width <= 0 || height <= 0) {
            return false;
        }
        boolean recreated = false;
        // Only gNormal's size is checked; all three buffers are made together, so it stands for
        // the others.
        if (gNormal == null || gNormal.getWidth(0) != width || gNormal.getHeight(0) != height) {
            // Also releases the swap, history and current Targets, so a resize drops the old
            // history; endLevel reallocates them at the new size, and ensureCleared zeroes the new
            // histories.
            closeTextures();
            GpuDevice device = RenderSystem.getDevice();
            gNormal = device.createTexture(
                    "Decocraft reflection normals", USAGE, TextureFormat.RGBA8, width, height, 1, 1);
            gNormalView = device.createTextureView(gNormal);
            gSpec = device.createTexture(
                    "Decocraft reflection weights", USAGE, TextureFormat.RGBA8, width, height, 1, 1);
            gSpecView = device.createTextureView(gSpec);
            normalGlId = gNormal instanceof GlTexture t ? t.glId() : -1;
            specGlId = gSpec instanceof GlTexture t ? t.glId() : -1;
            refl = device.createTexture(
                    "Decocraft traced reflection", USAGE, TextureFormat.RGBA8, width, height, 1, 1);
            reflView = device.createTextureView(refl);
            reflGlId = refl instanceof GlTexture t ? t.glId() : -1;
            recreated = true;
        }
        // Start every frame from cleared buffers.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.clearColorTexture(gNormal, 0);
        encoder.clearColorTexture(gSpec, 0);
        // The traced buffer is cleared only when self reflection is on.
        if (selfReflection()) {
            encoder.clearColorTexture(refl, 0);
        }
        // Live only when all three are GlTextures, since other code works with their GL ids.
        frameActive = normalGlId >= 0 && specGlId >= 0 && reflGlId >= 0;
        return recreated;
    }

    /** Trace, filter and mix the reflections over the main target at the end of the level. */
    public static void endLevel() {
        if (!frameActive) {
            return;
        }
        // Cleared before any pass, so a second call in the same frame returns at once.
        frameActive = false;
        // Nothing drew into the light mask this frame: skip the passes.
        if (DecoBloom.maskDrawsThisFrame() == 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        if (main == null || main.getColorTextureView() == null || DecoBloom.maskView() == null) {
            return;
        }
        GpuTextureView swap = SWAP.ensure(main.width, main.height);
        // Each frame reads the last and writes the other. A newly allocated history is
        // cleared first.
        DecoPostPasses.Target write = historyFlip ? HISTORY_A : HISTORY_B;
        DecoPostPasses.Target read = historyFlip ? HISTORY_B : HISTORY_A;
        // Flipped here, so the history written now is the one read next frame.
        historyFlip = !historyFlip;
        GpuTextureView current = ensureCleared(write, main.width, main.height);
        GpuTextureView previous = ensureCleared(read, main.width, main.height);
        GpuTextureView thisFrame = CURRENT.ensure(main.width, main.height);
        // Writes this frame's reflections into CURRENT from the main colour and depth, the normal
        // and weight buffers, the light mask and the traced buffer.
        DecoPostPasses.run(
                "reflections trace",
                DecoPostPasses.REFLECTIONS_TRACE,
                thisFrame,
                new DecoPostPasses.Input("MainSampler", main.getColorTextureView(), false),
                new DecoPostPasses.Input("MainDepthSampler", main.getDepthTextureView(), false),
                new DecoPostPasses.Input("GNormalSampler", gNormalView, false),
                new DecoPostPasses.Input("GSpecSampler", gSpecView, false),
                new DecoPostPasses.Input("MaskSampler", DecoBloom.maskView(), false),
                new DecoPostPasses.Input("ReflSampler", reflView, false));
        // Blends this frame with the previous history into the write history, which becomes next
        // frame's read history.
        DecoPostPasses.run(
                "reflections temporal",
                DecoPostPasses.REFLECTIONS_TEMPORAL,
                current,
                new DecoPostPasses.Input("MainSampler", main.getColorTextureView(), false),
                new DecoPostPasses.Input("MainDepthSampler", main.getDepthTextureView(), false),
                new DecoPostPasses.Input("CurrentSampler", thisFrame, false),
                new DecoPostPasses.Input("HistorySampler", previous, false));
        // The mix reads the main colour, so it renders into swap and is copied back rather than
        // drawing into main directly.
        DecoPostPasses.run(
                "reflections",
                DecoPostPasses.REFLECTIONS,
                swap,
                new DecoPostPasses.Input("MainSampler", main.getColorTextureView(), false),
                new DecoPostPasses.Input("AccumSampler", current, false));
        DecoPostPasses.copy("reflections copy", swap, main.getColorTextureView());
    }

    /**
     * Spots a reallocation by the texture reference changing and clears only then, so a new
     * history starts at zero while a kept one still holds last frame's result.
     */
    private static GpuTextureView ensureCleared(DecoPostPasses.Target target, int w, int h) {
        GpuTexture before = target.texture();
        GpuTextureView view = target.ensure(w, h);
        if (target.texture() != before) {
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(target.texture(), 0);
        }
        return view;
    }

    private static void closeTextures() {
        if (refl != null) {
            reflView.close();
            refl.close();
            refl = null;
            reflView = null;
            reflGlId = -1;
        }
        SWAP.close();
        HISTORY_A.close();
        CURRENT.close();
        HISTORY_B.close();
        if (gNormal != null) {
            gNormalView.close();
            gNormal.close();
            gNormal = null;
            gNormalView = null;
        }
        if (gSpec != null) {
            gSpecView.close();
            gSpec.close();
            gSpec = null;
            gSpecView = null;
        }
        normalGlId = -1;
        specGlId = -1;
    }

    /**
     * Leaves the frame inactive, so endLevel does nothing until a later beginFrame allocates
     * again.
     */
    public static void close() {
        frameActive = false;
        closeTextures();
    }
}
