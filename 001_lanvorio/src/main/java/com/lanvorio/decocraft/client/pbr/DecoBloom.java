/*
 * Routes draws that write the mask into an extra colour attachment on framebuffers that render
 * into the main colour texture, then blurs that mask and adds it over the main image. Calls must
 * come in order each frame. beginFrame prepares the mask and cached state, onDraw runs before each
 * draw to pick draw buffers and blending, endLevel composites the world and clears the mask, and
 * endFrame composites again for the hand. Static state shared across these calls tracks the mask,
 * the last patched framebuffer, the draw buffer count per framebuffer and the framebuffers found
 * not to target the main colour. The blur runs as DecoPostPasses passes, either a downsample and
 * upsample chain or a pixel dilate, and the result is copied into the main target.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Bloom for the Decocraft PBR path.
 *
 * <p>Draws that write the mask are routed into an extra colour attachment on the main
 * target's framebuffer. After the level, and after the hand when a held item may glow,
 * the mask is blurred and composited over the main colour. The same patched
 * framebuffers also carry the reflection buffers while reflections are active.
 */
public final class DecoBloom {

    private DecoBloom() {}

    private static final int USAGE = 13;

    /** The bloom mask, one MRT colour attachment and the bloom shader's source. */
    private static GpuTexture mask;

    /** The mask as a sampleable view. */
    public static @Nullable GpuTextureView maskView() {
        return maskView;
    }

    private static GpuTextureView maskView;
    /**
     * maskGlId stays -1 when the mask is not a GL texture, which keeps frameActive false.
     */
    private static int maskGlId = -1;
    private static int mainColorGlId = -1;
    /**
     * beginFrame sets frameActive, and endFrame and close clear it. onDraw, emitterDraw, endLevel
     * and endFrame do nothing while it is false.
     */
    private static boolean frameActive;
    /**
     * attachedFbo is the single framebuffer whose extra attachments were set last. A value of -1
     * makes the next mask writing draw query and attach again, and alternating between two
     * framebuffers re-attaches on every switch.
     */
    private static int attachedFbo = -1;

    /** The draw buffer count last set on each framebuffer, saving redundant calls. */
    private static final Int2IntOpenHashMap DRAW_BUFFERS = new Int2IntOpenHashMap();

    /** Framebuffers whose first colour attachment is not the main colour texture. */
    private static final IntOpenHashSet FOREIGN_FBOS = new IntOpenHashSet();

    /** Emitter draws counted this frame, zero skips the blur. */
    private static int maskDrawsThisFrame;
    private static int lastMaskDraws;

    /**
     * The composite samples the main colour, so it renders into this full size target and the
     * result is copied back afterwards.
     */
    private static final DecoPostPasses.Target SWAP = new DecoPostPasses.Target("bloom swap");
    private static final DecoPostPasses.Target[] DOWN = {new DecoPostPasses.Target("bloom d1"),
            new DecoPostPasses.Target("bloom d2"), new DecoPostPasses.Target("bloom d3"),
            new DecoPostPasses.Target("bloom d4"), new DecoPostPasses.Target("bloom d5")};
    private static final DecoPostPasses.Target[] UP = {new DecoPostPasses.Target("bloom u1"),
            new DecoPostPasses.Target("bloom u2"), new DecoPostPasses.Target("bloom u3"),
            new DecoPostPasses.Target("bloom u4")};
    /**
     * These sizes are fixed whatever the screen size, each level roughly half the previous one.
     * DOWN[i] and UP[i] share SIZES[i], so UP has no 60 by 34 level.
     */
    private static final int[][] SIZES = {{960, 540}, {480, 270}, {240, 135}, {120, 68}, {60, 34}};
    private static final DecoPostPasses.Target PIXEL_A = new DecoPostPasses.Target("bloom pixel a");
    private static final DecoPostPasses.Target PIXEL_B = new DecoPostPasses.Target("bloom pixel b");

    public static boolean enabled() {
        // Reflections use the same patched framebuffers, so the path stays enabled at bloom
        // strength zero as long as reflections are on.
        return Config.pbrEnabled
            && (Config.pbrBloomStrength > 0.0F || DecoReflections.enabled());
    }

    /** Emitter draws counted so far this frame. */
    public static int maskDrawsThisFrame() {
        return maskDrawsThisFrame;
    }

    /** Counts an emitter draw while a frame is active. */
    public static void emitterDraw() {
        if (frameActive) maskDrawsThisFrame++;
    }

    /** Draw buffers used on patched framebuffers, 2 for bloom, 4 or 5 with reflections. */
    private static int patchedBuffers = 2;

    /** While set, draws write the main colour only and the mask is left alone. */
    public static boolean suspended;

    /** Bloom through translucent faces, 0 untested, 1 off, 2 OpenGL 4.0, 3 ARB. */
    private static int maskBlendMode;

    public static void beginFrame() {
        DecoProfiler.frame();
        // The model box timing runs before the enabled check, so it is recorded even when bloom
        // and reflections are off.
        final long recordsStart = System.nanoTime();

        DecoModelBoxes.beginFrame(Minecraft.getInstance().gameRenderer.getMainCamera().position());

        DecoProfiler.cpu(System.nanoTime() - recordsStart);

        // frameActive is cleared first, so every early return below leaves this frame's draws
        // unpatched.
        frameActive = false;
        if (!enabled()) return;

        final Minecraft mc = Minecraft.getInstance();
        final RenderTarget main = mc.getMainRenderTarget();
        if (main == null || main.width <= 0 || main.height <= 0) return;

        // A new main colour texture invalidates which framebuffers were found foreign.
        final GpuTexture color = main.getColorTexture();
        final int mainColorBefore = mainColorGlId;
        mainColorGlId = color instanceof GlTexture colorTex ? colorTex.glId() : -1;
        if (mainColorGlId != mainColorBefore) FOREIGN_FBOS.clear();
        if (mainColorGlId < 0) return;

        // A size change recreates the mask, closing the view before its texture. The cached
        // attachment and draw buffer counts are dropped because framebuffers still point at the
        // old mask.
        if (mask == null
            || mask.getWidth(0) != main.width || mask.getHeight(0) != main.height) {
            if (mask != null) {
                maskView.close();
                mask.close();
            }
            mask = RenderSystem.getDevice().createTexture(
                "Decocraft bloom mask", USAGE, TextureFormat.RGBA8, main.width, main.height, 1, 1);
            maskView = RenderSystem.getDevice().createTextureView(mask);
            maskGlId = mask instanceof GlTexture maskTex ? maskTex.glId() : -1;
            attachedFbo = -1;
            DRAW_BUFFERS.clear();
        }

        // The mask is cleared to zero every frame, so only this frame's emitter draws appear in
        // it.
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(mask, 0);

        // A true result resets the same caches, so every framebuffer gets its attachments set
        // again on the next mask writing draw.
        if (DecoReflections.beginFrame(main.width, main.height)) {
            attachedFbo = -1;
            DRAW_BUFFERS.clear();
        }

        // Re derived each frame, a changed buffer count forces the attachments again.
        final int buffers = DecoReflections.active()
            ? (DecoReflections.selfReflection() ? 5 : 4) : 2;
        if (buffers != patchedBuffers) {
            patchedBuffers = buffers;
            attachedFbo = -1;
            DRAW_BUFFERS.clear();
        }

        frameActive = maskGlId >= 0;
    }

    private static final int[] FIVE_BUFFERS = {
        GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_COLOR_ATTACHMENT1, GL30C.GL_COLOR_ATTACHMENT2,
        GL30C.GL_COLOR_ATTACHMENT3, GL30C.GL_COLOR_ATTACHMENT4
    };
    private static final int[] FOUR_BUFFERS = {
        GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_COLOR_ATTACHMENT1, GL30C.GL_COLOR_ATTACHMENT2,
        GL30C.GL_COLOR_ATTACHMENT3
    };
    private static final int[] TWO_BUFFERS = {
        GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_COLOR_ATTACHMENT1
    };

    /**
     * Called before a draw. Selects the draw buffers on the bound framebuffer, the mask
     * and reflection attachments for draws that write the mask, the main colour only
     * otherwise. Fixed array overloads, no input array to allocate.
     */
    public static void onDraw(final boolean writesMask) {
        if (!frameActive) return;
        if (suspended) {
            final int bound = DecoGlState.drawFramebuffer();
            if (bound != 0) setDrawBuffers(bound, 1);
            return;
        }

        final int fbo = DecoGlState.drawFramebuffer();
        // Framebuffer 0 is the default framebuffer and is never given extra attachments.
        if (fbo == 0) return;

        if (writesMask) {
            // Framebuffers not drawing into the main colour texture only get the main buffer.
            if (FOREIGN_FBOS.contains(fbo)) {
                setDrawBuffers(fbo, 1);
                return;
            }

            // The attachment query reads GL_DRAW_FRAMEBUFFER, so it relies on the binding mirrored
            // in DecoGlState matching the framebuffer that is actually bound.
            if (fbo != attachedFbo) {
                // Only patch a framebuffer whose first attachment is the main colour texture.
                final int attachment0 = GL30C.glGetFramebufferAttachmentParameteri(
                    GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
                    GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                if (attachment0 != mainColorGlId) {
                    FOREIGN_FBOS.add(fbo);
                    setDrawBuffers(fbo, 1);
                    return;
                }
                // Attachment 1 is the mask, which matches the second entry of every draw buffer
                // list.
                GL30C.glFramebufferTexture2D(
                    GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0 + 1,
                    GL11C.GL_TEXTURE_2D, maskGlId, 0);
                if (patchedBuffers >= 4) {
                    // The reflection g buffers go on the next three attachments.
                    GL30C.glFramebufferTexture2D(
                        GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0 + 2,
                        GL11C.GL_TEXTURE_2D, DecoReflections.normalGlId(), 0);
                    GL30C.glFramebufferTexture2D(
                        GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0 + 3,
                        GL11C.GL_TEXTURE_2D, DecoReflections.specGlId(), 0);
                    GL30C.glFramebufferTexture2D(
                        GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0 + 4,
                        GL11C.GL_TEXTURE_2D, DecoReflections.reflGlId(), 0);
                }
                attachedFbo = fbo;
            }
            // With 2 buffers a draw writes attachments 0 and 1. With 4 or 5 it also writes the
            // reflection attachments 2 and 3, or 2 to 4.
            setDrawBuffers(fbo, patchedBuffers);
            // The mask is blended only when a per buffer blend function exists and the main
            // blending is plain alpha or additive. Source RGB is always one, and destination RGB
            // is one for additive and one minus source alpha otherwise. Alpha always uses one and
            // one minus source alpha.
            if (maskBlend()
                && DecoGlState.blendEnabled()
                && (DecoGlState.blendIsAlpha() || DecoGlState.blendIsAdditive())) {
                // Blend the mask like the main target, additive glow stays additive.
                // The reflection channels stay unblended.
                GL30C.glEnablei(GL11C.GL_BLEND, 1);
                maskBlendFunc(1, DecoGlState.blendIsAdditive() ? GL11C.GL_ONE : GL11C.GL_ONE_MINUS_SRC_ALPHA,
                    GL11C.GL_ONE, GL11C.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                // Otherwise each draw overwrites the mask texel outright.
                GL30C.glDisablei(GL11C.GL_BLEND, 1);
            }
            if (patchedBuffers >= 4) {
                GL30C.glDisablei(GL11C.GL_BLEND, 2);
                GL30C.glDisablei(GL11C.GL_BLEND, 3);
                GL30C.glDisablei(GL11C.GL_BLEND, 4);
            }
        } else {
            // Does not write the mask, main colour only.
            setDrawBuffers(fbo, 1);
        }
    }

    /** Bloom through translucent faces needs a per buffer blend function. */
    private static boolean maskBlend() {
        // The capability probe and its log line run once, on the first mask writing draw, and the
        // result is kept from then on.
        if (maskBlendMode == 0) {
            final GLCapabilities caps = GL.getCapabilities();
            // OpenGL 4.0 is preferred over the ARB extension, and with neither, mode 1 turns mask
            // blending off.
            maskBlendMode = caps.OpenGL40 ? 2 : caps.GL_ARB_draw_buffers_blend ? 3 : 1;
            Decocraft.LOGGER.info("Decocraft PBR: bloom through translucent faces {}",
                maskBlendMode == 2 ? "on (OpenGL 4.0)"
                    : maskBlendMode == 3 ? "on (ARB_draw_buffers_blend)" : "off (no per buffer blend function)");
        }
        return maskBlendMode > 1;
    }

    private static void maskBlendFunc(final int srcRgb, final int dstRgb,
                                      final int srcAlpha, final int dstAlpha) {
        // This is only reached after maskBlend returned true, so any mode other than 2 is the ARB
        // mode 3. Both calls set the function for draw buffer 1 only.
        if (maskBlendMode == 2) {
            GL40C.glBlendFuncSeparatei(1, srcRgb, dstRgb, srcAlpha, dstAlpha);
        } else {
            ARBDrawBuffersBlend.glBlendFuncSeparateiARB(1, srcRgb, dstRgb, srcAlpha, dstAlpha);
        }
    }

    private static void setDrawBuffers(final int fbo, final int count) {
        // An untracked framebuffer counts as 1, so asking a never patched framebuffer for the main
        // buffer alone makes no GL call. glDrawBuffers acts on the bound draw framebuffer, so fbo
        // must be the one bound.
        if (DRAW_BUFFERS.getOrDefault(fbo, 1) == count) return;
        if (count == 5) {
            GL20C.glDrawBuffers(FIVE_BUFFERS);
        } else if (count == 4) {
            GL20C.glDrawBuffers(FOUR_BUFFERS);
        } else if (count == 2) {
            GL20C.glDrawBuffers(TWO_BUFFERS);
        } else {
            // Any count other than 2, 4 or 5 selects attachment 0 alone.
            GL20C.glDrawBuffers(GL30C.GL_COLOR_ATTACHMENT0);
        }
        DRAW_BUFFERS.put(fbo, count);
    }

    /**
     * End of the level, blur and composite over the world, then clear the mask so
     * only the hand can write it until the end of the frame.
     */
    public static void endLevel() {
        if (!frameActive) return;
        composite(true);
        if (mask != null) RenderSystem.getDevice().createCommandEncoder().clearColorTexture(mask, 0);
    }

    /** End of the frame, blurs again only when a held item may glow. */
    public static void endFrame() {
        if (!frameActive) return;
        // frameActive is cleared before compositing, so draws from here until the next beginFrame
        // leave framebuffers alone.
        frameActive = false;
        // The draw buffer reset in composite always runs. Only the blur depends on whether a held
        // item may glow.
        composite(handMayGlow());
    }

    /** Whether a held item comes from outside vanilla and so may write the mask. */
    private static boolean handMayGlow() {
        final Player player = Minecraft.getInstance().player;
        if (player == null) return false;
        return notVanilla(player.getMainHandItem()) || notVanilla(player.getOffhandItem());
    }

    private static boolean notVanilla(final ItemStack stack) {
        // An empty stack never glows. Otherwise the item's registry namespace decides, and
        // anything not under minecraft counts.
        return !stack.isEmpty()
            && !"minecraft".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
    }

    private static void composite(final boolean blur) {
            // The count is taken and reset at each composite, so the end of frame pass only sees
            // draws made after endLevel.
            lastMaskDraws = maskDrawsThisFrame;
            maskDrawsThisFrame = 0;

            // Restore every patched framebuffer to the main colour buffer only.
            final int bound = DecoGlState.drawFramebuffer();
            // Entries at 1 already draw to attachment 0 alone. Each other framebuffer is bound and
            // reset. Clearing the cache makes the next mask writing draw choose its buffers again,
            // while the attachments stay in place because attachedFbo is kept.
            for (final Int2IntMap.Entry entry : DRAW_BUFFERS.int2IntEntrySet()) {
                if (entry.getIntValue() == 1) continue;
                GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, entry.getIntKey());
                GL20C.glDrawBuffers(GL30C.GL_COLOR_ATTACHMENT0);
            }
            DRAW_BUFFERS.clear();
            // The draw framebuffer bound on entry is bound again after the loop changed it.
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, bound);

            // Strength zero occurs when only reflections enable this path. The framebuffers are
            // still reset, but nothing is blurred.
            if (!blur || Config.pbrBloomStrength <= 0.0F) return;

            // Nothing was drawn into the mask, nothing to add.
            if (lastMaskDraws == 0) return;

            final Minecraft mc = Minecraft.getInstance();
            final RenderTarget main = mc.getMainRenderTarget();
            if (main == null || main.getColorTextureView() == null || maskView == null) return;

            final GpuTextureView blurred;
            // Styles above 0.5 take the soft chain, and anything else takes the pixel style.
            if (Config.pbrBloomStyle > 0.5F) {
                // Soft style, five level downsample chain.
                GpuTextureView in = maskView;
                final GpuTextureView[] down = new GpuTextureView[5];
                for (int i = 0; i < 5; i++) {
                    down[i] = DOWN[i].ensure(SIZES[i][0], SIZES[i][1]);
                    // The first pass uses its own program reading the full size mask. Each later
                    // pass reads the level before it, going from 960x540 down to 60x34.
                    DecoPostPasses.run("bloom down " + (i + 1),
                        i == 0 ? DecoPostPasses.BLOOM_DOWN_FIRST : DecoPostPasses.BLOOM_DOWN, down[i],
                        new DecoPostPasses.Input("InSampler", in, true));
                    in = down[i];
                }

                // Upsample back, folding each coarser level into the next finer one.
                GpuTextureView low = down[4];
                // i runs from 3 to 0. u4 at 120x68 combines d5 with d4, then u3 at 240x135
                // combines u4 with d3, and so on up to u1 at 960x540, which becomes the blurred
                // result.
                for (int i = 3; i >= 0; i--) {
                    final GpuTextureView up = UP[i].ensure(SIZES[i][0], SIZES[i][1]);
                    DecoPostPasses.run("bloom up " + (i + 1), DecoPostPasses.BLOOM_UP, up,
                        new DecoPostPasses.Input("LowSampler", low, true),
                        new DecoPostPasses.Input("HighSampler", down[i], true));
                    low = up;
                }
                blurred = low;
            } else {
                // Pixel style, one unfiltered downsample then eight dilate passes.
                GpuTextureView a = PIXEL_A.ensure(960, 540);
                GpuTextureView b = PIXEL_B.ensure(960, 540);
                DecoPostPasses.run("bloom pixel down", DecoPostPasses.BLOOM_PIXEL_DOWN, a,
                    new DecoPostPasses.Input("InSampler", maskView, false));
                // Each dilate writes b from a and then swaps them, so a always holds the newest
                // pass and is the result after eight passes.
                for (int i = 0; i < 8; i++) {
                    DecoPostPasses.run("bloom dilate " + (i + 1), DecoPostPasses.BLOOM_PIXEL_DILATE, b,
                        new DecoPostPasses.Input("InSampler", a, false));
                    final GpuTextureView t = a;
                    a = b;
                    b = t;
                }
                blurred = a;
            }

            final GpuTextureView swap = SWAP.ensure(main.width, main.height);
            // The composite reads the unblurred mask as well as the blurred result and the main
            // colour.
            DecoPostPasses.run("bloom composite", DecoPostPasses.BLOOM_COMPOSITE, swap,
                new DecoPostPasses.Input("MainSampler", main.getColorTextureView(), false),
                new DecoPostPasses.Input("BloomSampler", blurred, true),
                new DecoPostPasses.Input("MaskSampler", maskView, false));

            DecoPostPasses.copy("bloom copy", swap, main.getColorTextureView());
    }

    public static void close() {
        frameActive = false;
        DecoReflections.close();
        SWAP.close();
        for (final DecoPostPasses.Target t : DOWN) t.close();
        for (final DecoPostPasses.Target t : UP) t.close();
        PIXEL_A.close();
        PIXEL_B.close();
        DecoPostPasses.close();
        // The view is closed before its texture, and the fields are reset so the next beginFrame
        // creates a new mask.
        if (mask != null) {
            maskView.close();
            mask.close();
            mask = null;
            maskView = null;
            maskGlId = -1;
        }
        DRAW_BUFFERS.clear();
        FOREIGN_FBOS.clear();
        attachedFbo = -1;
    }
}
