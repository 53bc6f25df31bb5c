/*
 * Keeps a floating-point emission mask the size of the main framebuffer, counts emitter draws into
 * it, and blurs it and blends it onto the main color image once per level and once per frame.
 * beginFrame must run first each frame: it resizes and clears the mask, starts reflections, picks
 * patchedBuffers, and only then marks the frame active. endLevel composites the mask and then
 * clears it in the middle of the frame. endFrame composites what was drawn after that, but blurs
 * only when the player holds a non-vanilla item, and close releases every texture and target.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.DecoColors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Emission mask for the bloom pass. The mask is sized to the main framebuffer and cleared each frame; compositing blurs it (a five-level down/up
 * pyramid or a pixel dilation) and blends the result over the main color target through {@code SWAP}.
 */
@Environment(EnvType.CLIENT)
public final class DecoBloom {

    private DecoBloom(
    ) {
    }

    /**
     * Usage flags passed to createTexture for the mask.
     */
    private static final int USAGE = 13;

    private static GpuTexture mask;
    private static GpuTextureView maskView;
    private static GpuTexture mainColor;
    /**
     * Set by beginFrame only once a mask exists; while false, emitterDraw counts nothing and
     * endLevel and endFrame do nothing.
     */
    private static boolean frameActive;
    /**
     * Reset by every composite call, so it counts draws since the last endLevel or endFrame rather
     * than over the whole frame.
     */
    private static int maskDrawsThisFrame;
    /**
     * Snapshot of the count taken at composite time; the blur is skipped when it is zero.
     */
    private static int lastMaskDraws;

    @Nullable
    public static GpuTextureView maskView() {
        return maskView;
    }

    private static final DecoPostPasses.Target SWAP = new DecoPostPasses.Target("bloom swap");
    // 5-level down/up blur pyramid at the fixed sizes in SIZES
    private static final DecoPostPasses.Target[] DOWN = {new DecoPostPasses.Target("bloom d1"), new DecoPostPasses.Target("bloom d2"), new DecoPostPasses.Target("bloom d3"), new DecoPostPasses.Target("bloom d4"), new DecoPostPasses.Target("bloom d5")};
    private static final DecoPostPasses.Target[] UP = {new DecoPostPasses.Target("bloom u1"), new DecoPostPasses.Target("bloom u2"), new DecoPostPasses.Target("bloom u3"), new DecoPostPasses.Target("bloom u4")};

    /**
     * Width and height of DOWN[i] and UP[i]. Each level is half the one above, with odd halves
     * rounded up: 135 / 2 gives 68, then 34.
     */
    private static final int[][] SIZES = {{960, 540}, {480, 270}, {240, 135}, {120, 68}, {60, 34}};

    // pixel-dilation path (style <= 0.5): ping-pong between two 960x540 targets
    private static final DecoPostPasses.Target PIXEL_A = new DecoPostPasses.Target("bloom pixel a");
    private static final DecoPostPasses.Target PIXEL_B = new DecoPostPasses.Target("bloom pixel b");

    public static boolean enabled() {
        // Reflections alone keep this true even when the bloom strength is zero; in that case
        // composite returns before any blur.
        return Config.pbrEnabled && (Config.pbrBloomStrength > 0 || DecoReflections.enabled());
    }

    /** Masked emitter draws counted so far this frame. */
    public static int maskDrawsThisFrame() {
        return maskDrawsThisFrame;
    }

    /** Counts one masked emitter draw while a frame is active. */
    public static void emitterDraw() {
        if (frameActive) {
            maskDrawsThisFrame++;
        }
    }

    // how many terrain buffers are patched: 5 with self-reflection, 4 with reflections, otherwise 2
    private static int patchedBuffers = 2;

    public static boolean suspended;

    public static void beginFrame() {
        DecoProfiler.frame();
        long t0 = System.nanoTime();
        // Model boxes and the profiler are updated before the enabled check, so they run every
        // frame even with bloom off.
        DecoModelBoxes.beginFrame(Minecraft.getInstance().gameRenderer.mainCamera().position());
        DecoProfiler.cpu(System.nanoTime() - t0);
        // Cleared first so that any early return leaves counting and compositing off for this
        // frame.
        frameActive = false;
        if (!enabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        // No mask is set up while the framebuffer is missing or has a zero size.
        if (main == null || main.width <= 0 || main.height <= 0) {
            return;
        }
        mainColor = main.getColorTexture();
        // the mask tracks the framebuffer size exactly
        if (mask == null || mask.getWidth(0) != main.width || mask.getHeight(0) != main.height) {
            // The view is closed before the texture it was made from.
            if (mask != null) {
                maskView.close();
                mask.close();
            }
            mask = RenderSystem.getDevice().createTexture("Decocraft bloom mask", USAGE, MASK_FORMAT, main.width, main.height, 1, 1);
            maskView = RenderSystem.getDevice().createTextureView(mask);
        }
        // Cleared every frame so emitters from the previous frame never carry over.
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(mask, DecoColors.argb(0));
        DecoReflections.beginFrame(main.width, main.height);
        // Active reflections with self-reflection give 5, active reflections without it give 4,
        // and inactive reflections give 2.
        patchedBuffers = DecoReflections.active() ? DecoReflections.selfReflection() ? 5 : 4 : 2;
        // active only once a mask exists
        frameActive = mask != null;
    }

    public static final GpuFormat MASK_FORMAT = GpuFormat.RGBA16_FLOAT;

    /** True once beginFrame has set up this frame's mask. */
    public static boolean frameActive() {
        return frameActive;
    }

    public static GpuTexture mainColor() {
        return mainColor;
    }

    public static int patchedBuffers() {
        return patchedBuffers;
    }

    /** Composites the level's bloom now and clears the mask for what is drawn afterwards. */
    public static void endLevel() {
        if (!frameActive) {
            return;
        }
        // Always blurs, whatever the player is holding.
        composite(true);
        if (mask != null) {
            // Cleared after compositing, so endFrame's composite sees only what is drawn after the
            // level.
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(mask, DecoColors.argb(0));
        }
    }

    public static void endFrame() {
        if (!frameActive) {
            return;
        }
        // Cleared before compositing so that emitterDraw stops counting.
        frameActive = false;
        // the blur only runs when a held item may glow
        composite(handMayGlow());
    }

    // a held non-vanilla item may glow, so the emission mask has to be built
    private static boolean handMayGlow() {
        Player player = Minecraft.getInstance().player;
        return player != null && (notVanilla(player.getMainHandItem()) || notVanilla(player.getOffhandItem()));
    }

    private static boolean notVanilla(ItemStack stack) {
        // An empty stack never counts, and neither does any item registered under the "minecraft"
        // namespace.
        return !stack.isEmpty() && !"minecraft".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
    }

    // blurs the emission mask and composites it over the main color target
    private static void composite(boolean blur) {
        lastMaskDraws = maskDrawsThisFrame;
        // The counter is reset even when the blur is skipped, so draws before an unblurred
        // composite are not carried into the next one.
        maskDrawsThisFrame = 0;
        if (!blur || Config.pbrBloomStrength <= 0.0f) {
            return;
        }
        // nothing drew into the mask, so there is nothing to composite
        if (lastMaskDraws == 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        if (main == null || main.getColorTextureView() == null || maskView == null) {
            return;
        }
        GpuTextureView blur0;
        // A style above 0.5 takes the smooth pyramid; 0.5 exactly, or any lower value, takes the
        // pixel path.
        if (Config.pbrBloomStyle > 0.5f) {
            // glow composite: 5-level down/up blur of the exact mask (no dilation)
            GpuTextureView in = maskView;
            GpuTextureView[] down = new GpuTextureView[5];
            for (int i = 0; i < 5; i++) {
                down[i] = DOWN[i].ensure(SIZES[i][0], SIZES[i][1]);
                // The first level reads the full-size mask with BLOOM_DOWN_FIRST, and each later
                // level reads the level above it.
                DecoPostPasses.run("bloom down " + (i + 1), i == 0 ? DecoPostPasses.BLOOM_DOWN_FIRST : DecoPostPasses.BLOOM_DOWN, down[i], new DecoPostPasses.Input("InSampler", in, true));
                in = down[i];
            }
            GpuTextureView low = down[4];
            // Upsampling starts at d5 (60x34) merged with d4 into u4 (120x68), and each result
            // becomes the next low input up to u1 at 960x540.
            for (int i = 3; i >= 0; i--) {
                GpuTextureView up = UP[i].ensure(SIZES[i][0], SIZES[i][1]);
                DecoPostPasses.run("bloom up " + (i + 1), DecoPostPasses.BLOOM_UP, up, new DecoPostPasses.Input("LowSampler", low, true), new DecoPostPasses.Input("HighSampler", down[i], true));
                low = up;
            }
            blur0 = low;
        } else {
            // pixel-art path: downsample the mask to 960x540, then 8 ping-pong dilations
            GpuTextureView a = PIXEL_A.ensure(960, 540);
            GpuTextureView b = PIXEL_B.ensure(960, 540);
            DecoPostPasses.run("bloom pixel down", DecoPostPasses.BLOOM_PIXEL_DOWN, a, new DecoPostPasses.Input("InSampler", maskView, false));
            // Each pass writes b from a, then the two swap, so after the 8th swap a holds the last
            // dilation.
            for (int i = 0; i < 8; i++) {
                DecoPostPasses.run("bloom dilate " + (i + 1), DecoPostPasses.BLOOM_PIXEL_DILATE, b, new DecoPostPasses.Input("InSampler", a, false));
                GpuTextureView t = a;
                a = b;
                b = t;
            }
            blur0 = a;
        }
        // composite scene + bloom into SWAP, then copy SWAP back into the main color target
        GpuTextureView swap = SWAP.ensure(main.width, main.height);
        DecoPostPasses.run("bloom composite", DecoPostPasses.BLOOM_COMPOSITE, swap, new DecoPostPasses.Input("MainSampler", main.getColorTextureView(), false), new DecoPostPasses.Input("BloomSampler", blur0, true), new DecoPostPasses.Input("MaskSampler", maskView, false));
        DecoPostPasses.copy("bloom copy", swap, main.getColorTextureView());
    }

    public static void close() {
        frameActive = false;
        DecoReflections.close();
        SWAP.close();
        for (DecoPostPasses.Target t : DOWN) {
            t.close();
        }
        for (DecoPostPasses.Target t : UP) {
            t.close();
        }
        PIXEL_A.close();
        PIXEL_B.close();
        DecoPostPasses.close();
        if (mask != null) {
            maskView.close();
            mask.close();
            // Nulled so that the next beginFrame creates a fresh mask.
            mask = null;
            maskView = null;
        }
        mainColor = null;
    }
}
