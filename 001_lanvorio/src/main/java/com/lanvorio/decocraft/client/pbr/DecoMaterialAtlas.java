/*
 * Builds and maintains two GPU textures shaped like the block atlas, one for material and one for
 * normals, plus an optional GL texture array of 2048-texel pages for sprites that live outside
 * that atlas. It also answers emission queries by UV against the generated per-sprite maps.
 * rebuild clears every texture to pass-through values, snapshots the sprite regions and starts a
 * background generation. tick, on the render thread, first installs a finished result whose
 * generation still matches, then re-uploads the material frame of each animated sprite whose frame
 * changed. All static state is shared between these steps, and the maps and texture ids are
 * replaced on every rebuild.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;
import com.lanvorio.decocraft.mixin.client.TextureAtlasSpriteAccessor;
import com.lanvorio.decocraft.models.bbmodel.DecoTranslucency;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

/**
 * Owns the companion <b>material</b> and <b>normal</b> GPU atlases for the block-atlas sprites, laid out
 * like the block atlas itself, plus a texture array of pages holding the maps of the map sprites.
 *
 * <p>The maps are generated in a background future; a ready result and the frames of animated sprites
 * are written on the render thread in {@link #tick()}. The companion textures are cleared to
 * pass-through values first, so any region not (yet) written by a sprite reads as "material-less".
 */
public final class DecoMaterialAtlas {

    /**
     * Static-only holder; never instantiated.
     */
    private DecoMaterialAtlas() {}

    // Pass-through clear values for the material and normal textures.
    private static final int DEFAULT_MATERIAL_ARGB = (Math.round(1.0f * 255f) << 16);
    /**
     * Read as ARGB, red and green hold 0x80 and blue and alpha are zero; createMapPages rotates
     * both constants to RGBA before its raw GL upload.
     */
    private static final int FLAT_NORMAL_ARGB = 0x00808000;
    /**
     * One usage value shared by every createTexture call here, for the fallbacks and the atlases
     * alike.
     */
    private static final int USAGE = 13;

    @Nullable private static GpuTexture material;
    @Nullable private static GpuTexture normal;
    @Nullable private static GpuTexture fallbackMaterial; // 1x1 pass-through material
    @Nullable private static GpuTexture fallbackNormal;
    /**
     * Set by rebuild and reset to -1 by close.
     */
    private static int blockAtlasGlId = -1;
    /**
     * Kept at least 1, so uvOf never divides by zero and texel stays finite even before the first
     * rebuild or on an empty atlas.
     */
    private static int atlasWidth = 1;
    private static int atlasHeight = 1;

    // Bumped on every rebuild, so a background generation finishing after a newer rebuild is
    // discarded instead of clobbering the fresh atlas. materialsVersion bumps when generated maps go in.
    private static int generation = 0;
    private static int materialsVersion = 0;

    // In-flight background material generation.
    private static volatile CompletableFuture<DecoMaterialGenerator.Result> pending;
    /**
     * The generation the in-flight future was started under; applyPending compares it with
     * generation to reject stale results.
     */
    private static volatile int pendingGeneration = -1;

    /** Rects of the animated block-atlas sprites, by sprite id. */
    private static final Map<Identifier, DecoMaterialGenerator.Rect> ANIMATED = new HashMap<>();
    /** Per emissive sprite: its emissive color. */
    private static final Map<Identifier, Integer> EMISSIVE_COLORS = new ConcurrentHashMap<>();
    /** For every emissive sprite: its rect (x/y/w/h plus its per-frame material maps). */
    private static final Map<Identifier, DecoMaterialGenerator.Rect> EMISSIVE_RECTS = new ConcurrentHashMap<>();

    // Material and normal maps of the map sprites live in a texture array of pages bound to PAGES_UNIT:
    // mapPages material layers followed by as many normal layers.
    public static final int PAGES_UNIT = 21;
    /**
     * -1 means no page array exists; bindMapPages, mapPages() and applyPending all test this
     * before touching the pages.
     */
    private static int mapPagesGlId = -1;
    /**
     * Page offset taken from DecoPages: a UV whose integer part is mapFirst + 1 + k addresses slot
     * k of the array.
     */
    private static int mapFirst;
    /**
     * Reset to 0 when the array is not created, which makes texel reject every UV at or above 1.
     */
    private static int mapPages;
    private static final Set<Identifier> PAGED =
            ConcurrentHashMap.newKeySet(); // ids whose material is on a page

    /**
     * Page offset used by callers to map their page UVs, valid after the last rebuild.
     */
    public static int mapFirst() { return mapFirst; }
    /** Page count to bind for shading (0 when the array is absent). */
    public static int mapPages() { return mapPagesGlId >= 0 ? mapPages : 0; }

    /** Bind the material-map page array to unit 21 for the PBR pass. */
    public static void bindMapPages() {
        // Without an array there is nothing to bind, and the unit keeps whatever it held.
        if (mapPagesGlId < 0) return;
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + PAGES_UNIT);
        GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, mapPagesGlId);
        // Binding sampler 0 removes any sampler object on that unit, so the array's own nearest
        // and clamp parameters take effect.
        GL33C.glBindSampler(PAGES_UNIT, 0);
        // Restores unit 0 as active so later binds by other code land where they expect.
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
    }

    /**
     * Resolves a UV to {@code {kind, x, y}}: kind 0 is a texel of the block atlas, kind 1 a texel on the
     * map pages (a UV ≥ 1 picks the page, and page rows are stacked in y). null for a UV past the pages.
     */
    private static int[] texel(float u, float v, float jitter) {
        // Block-atlas UVs scale by the atlas size; for example u=0.5 on a 1024-wide atlas gives
        // x=512.
        if (u < 1f) {
            return new int[]{0, (int) Math.floor(u * atlasWidth + jitter), (int) Math.floor(v * atlasHeight + jitter)};
        }
        // Example: with mapFirst=3, u=4.25 gives slot 0 and x=floor(0.25*2048)=512; v then picks a
        // row inside that slot's 2048-row band.
        int slot = (int) Math.floor(u) - 1 - mapFirst;
        if (slot < 0 || slot >= mapPages) {
            return null;
        }
        // Page side length; it must match the 2048 used in uvOf, rebuild, createMapPages and
        // writeMapPage.
        int s = 2048;
        return new int[]{1,
                (int) Math.floor((u - Math.floor(u)) * s + jitter),
                slot * s + (int) Math.floor(v * s + jitter)};
    }

    /** The (u, v) of a texel's center: in the block atlas, or on its page. */
    private static float[] uvOf(boolean paged, int px, int py) {
        if (!paged) {
            return new float[]{(px + 0.5f) / atlasWidth, (py + 0.5f) / atlasHeight};
        }
        int s = 2048;
        // Inverse of texel: py/s is integer division and picks the page. Example: px=512, py=2148
        // with mapFirst=3 gives u=5+512.5/2048 and v=100.5/2048.
        return new float[]{mapFirst + py / s + 1 + (px + 0.5f) / s, (py % s + 0.5f) / s};
    }

    public static DecoMaterialGenerator.Rect emissiveRect(Identifier spriteId) {
        return EMISSIVE_RECTS.get(spriteId);
    }

    /** One emissive sprite's per-frame emission and albedo at a texel. */
    @Nullable
    public record EmissionFrames(Identifier sprite, int[] emissive, int[] albedo) {}

    /**
     * Per-frame emission (0-255) and albedo of the emissive sprite texel under a UV, or null when no
     * emissive sprite covers it.
     */
    @Nullable
    public static EmissionFrames emissionFrames(float u, float v) {
        // No jitter here: a single point is looked up as is, and texel returns null for a page
        // slot that does not exist.
        int[] t = texel(u, v, 0f);
        if (t == null) {
            return null;
        }
        boolean paged = t[0] == 1;
        int px = t[1];
        int py = t[2];

        // Linear scan over every emissive rect. A rect only matches when it lives in the same
        // space, paged or block atlas, as the texel.
        for (DecoMaterialGenerator.Rect r : EMISSIVE_RECTS.values()) {
            if (PAGED.contains(r.spriteId()) == paged
                    && px >= r.x() && py >= r.y() && px < r.x() + r.w() && py < r.y() + r.h()) {
                // Row-major index inside the rect, the same layout the generator's per-frame
                // arrays use.
                int idx = (py - r.y()) * r.w() + (px - r.x());
                int[][] frames = r.albedo();
                // The result length is the larger of the material-frame count and the albedo-frame
                // count; each array is read modulo its own length, or through r.frame(i) for
                // material.
                int count = Math.max(r.frames() != null ? r.frames().length : 1,
                        frames != null ? frames.length : 1);
                int[] em = new int[count];
                int[] al = new int[count];
                for (int i = 0; i < count; i++) {
                    // Emission is bits 8–15 of the material texel for that frame.
                    em[i] = (r.frame(i)[idx] >> 8) & 0xFF;
                    // With no albedo frames every entry is opaque white (all bits set).
                    al[i] = frames != null ? frames[i % frames.length][idx] : 0xFFFFFFFF;
                }
                return new EmissionFrames(r.spriteId(), em, al);
            }
        }
        return null;
    }

    /**
     * The mean emission (0-1) across a quad's UV footprint inside the emissive sprite owning its center,
     * plus the UV of its steadiest bright texel. null when the footprint is dark or not on an emissive
     * sprite.
     */
    public static float @Nullable [] emission(float u0, float v0, float u1, float v1) {
        // The ±0.001 jitter pulls both corners inward, so a quad edge lying exactly on a texel
        // boundary does not take in the neighbouring texel.
        int[] lo = texel(Math.min(u0, u1), Math.min(v0, v1), 0.001f);
        int[] hi = texel(Math.max(u0, u1), Math.max(v0, v1), -0.001f);
        // Both corners must resolve, and to the same space; a quad straddling the block atlas and
        // a page yields null.
        if (lo == null || hi == null || lo[0] != hi[0]) {
            return null;
        }
        boolean paged = lo[0] == 1;
        int px0 = lo[1];
        // Upper bounds become exclusive. Below, max(px0 + 1, …) keeps a zero-width footprint at
        // one texel.
        int px1 = hi[1] + 1;
        int py0 = lo[2];
        int py1 = hi[2] + 1;
        // The rect that OWNS the quad center, so a wide quad spanning neighbours cannot inherit their light.
        int cx = (px0 + Math.max(px0 + 1, px1)) / 2;
        int cy = (py0 + Math.max(py0 + 1, py1)) / 2;
        for (DecoMaterialGenerator.Rect r : EMISSIVE_RECTS.values()) {
            if (PAGED.contains(r.spriteId()) != paged
                    || cx < r.x() || cy < r.y() || cx >= r.x() + r.w() || cy >= r.y() + r.h()) {
                continue;
            }
            // A static sprite is treated as one frame holding its material map.
            int[][] lit = r.frames() != null ? r.frames() : new int[][]{r.material()};
            double sum = 0;
            int texels = 0;
            int peak = -1;
            long bestLit = -1; // highest dimmest-frame emission, ties broken by the frame total
            int bx = 0;
            int by = 0;
            // The footprint is clipped to the owning rect, so texels outside it contribute neither
            // to the mean nor to the best pick.
            for (int y = Math.max(py0, r.y()); y < Math.min(Math.max(py1, py0 + 1), r.y() + r.h()); y++) {
                for (int x = Math.max(px0, r.x()); x < Math.min(Math.max(px1, px0 + 1), r.x() + r.w()); x++) {
                    int i = (y - r.y()) * r.w() + (x - r.x());
                    int m = 0;
                    int min = 255;
                    int sumFrame = 0;
                    for (int[] frame : lit) {
                        // Per texel this finds the brightest, dimmest and summed emission over all
                        // frames; the brightest feeds the mean.
                        int e = (frame[i] >> 8) & 0xFF;
                        m = Math.max(m, e);
                        min = Math.min(min, e);
                        sumFrame += e;
                    }
                    sum += m;
                    texels++;
                    peak = Math.max(peak, m);
                    // Packing the dimmest frame into the high 32 bits makes one long comparison
                    // rank by steadiness first and by total second. Example: min 200 beats min 150
                    // whatever the totals.
                    long w = ((long) min << 32) | sumFrame;
                    if (w > bestLit) {
                        bestLit = w;
                        bx = x;
                        by = y;
                    }
                }
            }
            // Only the rect owning the centre is considered, so a dark owner returns null rather
            // than moving on to a neighbour.
            if (texels == 0 || peak <= 0) {
                return null;
            }
            float[] uv = uvOf(paged, bx, by);
            // The mean is of each texel's brightest frame, scaled to 0–1, followed by the UV
            // centre of the chosen texel.
            return new float[]{(float) (sum / texels / 255.0), uv[0], uv[1]};
        }
        return null;
    }

    /** Bumps on every atlas rebuild. */
    public static int generation() { return generation; }

    /** Bumps when generated material maps land in the companion textures. */
    public static int materialsVersion() { return materialsVersion; }

    /** A sprite's emissive color, or null when it isn't an emissive sprite. */
    public static @Nullable Integer emissiveColor(Identifier spriteId) {
        return EMISSIVE_COLORS.get(spriteId);
    }

    public static @Nullable GpuTexture material() { return material; }
    public static @Nullable GpuTexture normal() { return normal; }
    public static @Nullable GpuTexture fallbackMaterial() { return fallbackMaterial; }
    public static @Nullable GpuTexture fallbackNormal() { return fallbackNormal; }

    /** The block-atlas GL texture id ({@code -1} if unknown). */
    public static int blockAtlasGlId() { return blockAtlasGlId; }

    /**
     * Recreates the companion textures for a freshly stitched block atlas and starts generating the
     * sprites' material and normal maps in the background.
     */
    public static void rebuild(SpriteLoader.Preparations preparations, int colorAtlasGlId) {
        // Recorded first, so blockAtlasGlId() reflects the new atlas even while maps are still
        // generating.
        blockAtlasGlId = colorAtlasGlId;

        // Must be bumped before the new future is started, so an older future finishing later
        // fails the check in applyPending.
        generation++;
        DecoModelBoxes.clearCache();
        DecoTranslucency.clear();
        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder enc = device.createCommandEncoder();

        // One-time 1x1 pass-through fallbacks.
        if (fallbackMaterial == null) {
            // Fallbacks survive rebuilds and are created only while fallbackMaterial is null,
            // which is again the case after close.
            fallbackMaterial = device.createTexture("Decocraft PBR material fallback", USAGE,
                    TextureFormat.RGBA8, 1, 1, 1, 1);
            fallbackNormal = device.createTexture("Decocraft PBR normal fallback", USAGE,
                    TextureFormat.RGBA8, 1, 1, 1, 1);
            enc.clearColorTexture(fallbackMaterial, DEFAULT_MATERIAL_ARGB);
            enc.clearColorTexture(fallbackNormal, FLAT_NORMAL_ARGB);
        }

        // material and normal are created and closed together, so testing one covers both.
        if (material != null) { material.close(); normal.close(); }
        ANIMATED.clear();
        // SHOWN and FRAME_CLASS hold arrays and frame indices of the previous generation; keeping
        // them would let animate skip or misclassify frames of the new one.
        SHOWN.clear();
        FRAME_CLASS.clear();
        EMISSIVE_COLORS.clear();
        EMISSIVE_RECTS.clear();

        int w = preparations.width();
        int h = preparations.height();
        // The textures use the raw size, while the clamped copies are only used for UV math.
        atlasWidth = Math.max(1, w);
        atlasHeight = Math.max(1, h);
        material = device.createTexture("Decocraft PBR material atlas", USAGE, TextureFormat.RGBA8, w, h, 1, 1);
        normal = device.createTexture("Decocraft PBR normal atlas", USAGE, TextureFormat.RGBA8, w, h, 1, 1);
        // Pass-through floor everywhere before the background fills in per-sprite maps.
        enc.clearColorTexture(material, DEFAULT_MATERIAL_ARGB);
        enc.clearColorTexture(normal, FLAT_NORMAL_ARGB);

        // Snapshot the regions on the render thread, then generate the maps in the background.
        List<DecoMaterialGenerator.Region> regions = new ArrayList<>();
        for (var entry : preparations.regions().entrySet()) {
            TextureAtlasSprite s = entry.getValue();
            // Sprites on the map pages are added separately below.
            if (DecoPages.covers(entry.getKey())) continue;

            // The region starts inside the sprite's padding.
            int padding = ((TextureAtlasSpriteAccessor) (Object) s).decocraft$padding();
            // The region starts past the padding, and the padding is passed along so the generator
            // and applyPending know how much border exists around it.
            regions.add(new DecoMaterialGenerator.Region(entry.getKey(),
                    s.getX() + padding, s.getY() + padding,
                    s.contents().width(), s.contents().height(), padding));
        }

        PAGED.clear();
        createMapPages();
        // Map sprites get a y that stacks pages vertically (page*2048 + y). This is the same
        // coordinate that texel produces and writeMapPage splits back into layer and row.
        int PAGE = 2048;
        if (mapPagesGlId >= 0) {
            for (DecoPages.MapSprite ms : DecoPages.mapSprites()) {
                // Map-sprite regions are only generated when the page array exists; otherwise they
                // stay out of both the regions and PAGED.
                regions.add(new DecoMaterialGenerator.Region(
                        ms.id(), ms.x(), ms.page() * PAGE + ms.y(), ms.width(), ms.height(), 0));
                PAGED.add(ms.id());
            }
        }

        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        // Read the config on the render thread; the generator runs off it.
        boolean derivedEmissive = Config.pbrDerivedEmissive > 0.5f;
        // Recorded in pendingGeneration; applyPending compares the field with the live
        // generation.
        pendingGeneration = generation;
        // supplyAsync runs on the common pool. regions and rm are captured, while all GL work
        // waits for applyPending on the render thread.
        pending = CompletableFuture.supplyAsync(
                () -> DecoMaterialGenerator.generate(regions, rm, derivedEmissive));
        Decocraft.LOGGER.info("Decocraft PBR: material atlas {}x{} and {} map pages, generating materials for {} sprites in the background", w, h, mapPages(), regions.size());
    }

    // Creates the page array (material layers, then normal layers) when there are map pages and pages
    // are enabled; otherwise no pages are used.
    private static void createMapPages() {
        // Any previous array is deleted first, so each rebuild owns exactly one array or none.
        deleteMapPages();
        mapFirst = DecoPages.mapFirst();
        mapPages = DecoPages.mapCount();
        // Pages exist only when DecoPages reports some and the PAGES flag is on; otherwise
        // mapPages is forced to 0 in the else branch.
        if (mapPages > 0 && DecocraftClientMixinPlugin.PAGES) {
            int PAGE = 2048;
            mapPagesGlId = GL11C.glGenTextures();
            GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, mapPagesGlId);
            // Allocates mapPages material layers followed by mapPages normal layers, with no data
            // yet.
            GL12C.glTexImage3D(GL30C.GL_TEXTURE_2D_ARRAY, 0, GL11C.GL_RGBA8, PAGE, PAGE, mapPages * 2,
                    0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
            GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
            // Fill every layer with the pass-through values.
            GlStateManager._pixelStore(GL11C.GL_UNPACK_ROW_LENGTH, 0);
            // Pixel-store state is reset so leftover unpack settings from other uploads cannot
            // shift or skew the fill.
            GlStateManager._pixelStore(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL11C.GL_UNPACK_SKIP_ROWS, 0);
            GlStateManager._pixelStore(GL11C.GL_UNPACK_ALIGNMENT, 4);
            // Each fill value is rotated to RGBA; putInt on a fresh buffer writes big-endian, so
            // bytes go out as R, G, B, A.
            int[] fill = {argbToRgba(DEFAULT_MATERIAL_ARGB), argbToRgba(FLAT_NORMAL_ARGB)};
            // One full page (2048*2048*4 bytes) is reused for every layer of a set; it is native
            // memory and is freed in the finally block.
            ByteBuffer buf = MemoryUtil.memAlloc(PAGE * PAGE * 4).order(ByteOrder.BIG_ENDIAN);
            try {
                for (int set = 0; set < 2; set++) {
                    buf.clear();
                    while (buf.hasRemaining()) {
                        buf.putInt(fill[set]);
                    }
                    buf.flip();
                    for (int p = 0; p < mapPages; p++) {
                        // Set 0 fills layers 0..mapPages-1 and set 1 fills the normal layers that
                        // follow.
                        GL12C.glTexSubImage3D(GL30C.GL_TEXTURE_2D_ARRAY, 0, 0, 0, set * mapPages + p,
                                PAGE, PAGE, 1, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
                    }
                }
            } finally {
                MemoryUtil.memFree(buf);
            }
            GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, 0);
        } else {
            // A zero count makes texel return null for page UVs and keeps applyPending away from
            // page writes.
            mapPages = 0;
        }
    }

    // Rotates 0xAARRGGBB to 0xRRGGBBAA.
    private static int argbToRgba(int v) {
        // Example: 0x00808000 becomes 0x80800000, since the alpha byte moves to the bottom.
        return (v << 8) | (v >>> 24);
    }

    private static void deleteMapPages() {
        if (mapPagesGlId >= 0) {
            GL11C.glDeleteTextures(mapPagesGlId);
            mapPagesGlId = -1;
        }
    }

    /**
     * Uploads one rect to the page array. The rect must lie within a single page, because only one
     * layer is written.
     */
    private static void writeMapPage(int[] rgba, int x, int y, int w, int h, boolean normalSet) {
        int PAGE = 2048;
        int bytes = w * h * 4;
        // Shares the staging buffer with write and only grows it, so a large sprite leaves a large
        // buffer behind.
        if (staging.capacity() < bytes) {
            staging = ByteBuffer.allocateDirect(bytes);
        }
        ByteBuffer buf = staging;
        buf.clear();
        buf.asIntBuffer().put(rgba, 0, w * h);
        buf.limit(bytes);
        GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, mapPagesGlId);
        GlStateManager._pixelStore(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11C.GL_UNPACK_ALIGNMENT, 4);
        // Splits the stacked y back apart. Example: y=2148 gives row 100 of page 1, or of layer
        // mapPages + 1 for normals.
        GL12C.glTexSubImage3D(GL30C.GL_TEXTURE_2D_ARRAY, 0, x, y % PAGE, (normalSet ? mapPages : 0) + y / PAGE,
                w, h, 1, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
        GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, 0);
    }

    /** Swaps in a completed generation and advances the animated materials. */
    public static void tick() {
        // Installing a result first lets its animated rects take part in this same tick's animate.
        applyPending();
        animate();
    }

    /** Copies the current material frame of any animated sprite whose frame advanced. */
    private static void animate() {
        // The dirty list is still drained, so frame changes seen before materials exist are
        // dropped instead of replayed later.
        if (material == null || ANIMATED.isEmpty()) {
            DecoSpriteFrames.drainDirty();
            return;
        }
        // Only sprites the frame tracker marked as advanced are considered.
        List<Identifier> dirty = DecoSpriteFrames.drainDirty();
        if (dirty.isEmpty()) {
            return;
        }
        CommandEncoder enc = null;
        for (int n = 0; n < dirty.size(); n++) {
            Identifier id = dirty.get(n);
            DecoMaterialGenerator.Rect r = ANIMATED.get(id);
            if (r == null) {
                continue;
            }
            int[] frame = r.frame(DecoSpriteFrames.frame(id));
            int[] cur = SHOWN.get(id);
            // Identity compares the array shown last; sameFrame then skips frames whose contents
            // are equal even when they are different arrays.
            if (cur == frame || (cur != null && sameFrame(r, cur, frame))) {
                continue; // already shown, or an identical frame under another index
            }
            SHOWN.put(id, frame);
            // The encoder is created lazily, so a tick where every sprite is skipped creates none.
            if (enc == null) {
                enc = RenderSystem.getDevice().createCommandEncoder();
            }
            write(enc, material, frame, r.x(), r.y(), r.w(), r.h());
        }
    }

    /**
     * Per animated sprite, the exact frame array last uploaded to the material atlas.
     */
    private static final Map<Identifier, int[]> SHOWN = new HashMap<>();
    /**
     * Per sprite, the cached result of frameClasses, built on first need and cleared on rebuild.
     */
    private static final Map<Identifier, int[]> FRAME_CLASS = new HashMap<>();

    /** True when both are frames of the sprite with identical contents. */
    private static boolean sameFrame(DecoMaterialGenerator.Rect r, int[] a, int[] b) {
        int[][] frames = r.frames();
        if (frames == null) {
            return false;
        }
        // Frames are identified by array identity through indexOf, and compared by content only
        // once, when the cache entry is built.
        int[] cls = FRAME_CLASS.computeIfAbsent(r.spriteId(), id -> frameClasses(frames));
        int i = indexOf(frames, a);
        int j = indexOf(frames, b);
        // An array not found among the sprite's frames counts as different.
        return i >= 0 && j >= 0 && cls[i] == cls[j];
    }

    /**
     * Reference search, not content search: the arrays come from the same Rect, so identity is
     * enough.
     */
    private static int indexOf(int[][] frames, int[] frame) {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] == frame) {
                return i;
            }
        }
        return -1;
    }

    /** Exact-frame equality classes: class[i] is the lowest index of a frame equal to frame i. */
    private static int[] frameClasses(int[][] frames) {
        // Example: frames A, B and A' with A' equal to A give classes [0, 1, 0]. Only class
        // representatives (cls[j]==j) are compared against.
        int[] cls = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            cls[i] = i;
            for (int j = 0; j < i; j++) {
                if (cls[j] == j && Arrays.equals(frames[i], frames[j])) {
                    cls[i] = j;
                    break;
                }
            }
        }
        return cls;
    }

    private static void applyPending() {
        // The volatile field is read once into a local, so the checks and the join all see the
        // same future.
        CompletableFuture<DecoMaterialGenerator.Result> p = pending;
        if (p == null || !p.isDone()) {
            return;
        }
        // Cleared before the staleness check, so a stale or failed result is looked at only once.
        pending = null;
        // A rebuild since this was started made the result stale; drop it (that rebuild started a
        // fresh one).
        if (pendingGeneration != generation || material == null) {
            return;
        }

        DecoMaterialGenerator.Result result;
        try {
            // The future is already done here, so join does not block; a failed generation
            // surfaces as an exception and is logged.
            result = p.join();
        } catch (Exception e) {
            Decocraft.LOGGER.warn("Decocraft PBR: material generation failed", e);
            return;
        }

        var enc = RenderSystem.getDevice().createCommandEncoder();
        int done = 0;
        int withNormals = 0;
        for (DecoMaterialGenerator.Rect r : result.rects()) {
            // Paged sprites never enter ANIMATED, so animate never writes their frames into the
            // block atlas.
            if (r.frames() != null && !PAGED.contains(r.spriteId())) {
                ANIMATED.put(r.spriteId(), r);
            }
            if (r.emissiveColor() != 0) {
                EMISSIVE_COLORS.put(r.spriteId(), r.emissiveColor());
                EMISSIVE_RECTS.put(r.spriteId(), r);
            }
            // The upload starts with whatever frame the sprite is on right now, not frame 0.
            int[] frame = r.frame(DecoSpriteFrames.frame(r.spriteId()));
            // Map sprites go to the page array, not the block atlas.
            if (PAGED.contains(r.spriteId())) {
                if (mapPagesGlId >= 0) {
                    writeMapPage(frame, r.x(), r.y(), r.w(), r.h(), false);
                    if (r.normal() != null) {
                        writeMapPage(r.normal(), r.x(), r.y(), r.w(), r.h(), true);
                        withNormals++;
                    }
                }
                done++;
                continue;
            }
            // Block-atlas rects are written at the generator's x/y, which rebuild set past the
            // padding.
            write(enc, material, frame, r.x(), r.y(), r.w(), r.h());
            // For animated sprites this records the uploaded frame, so animate skips it until the
            // frame changes.
            if (r.frames() != null) {
                SHOWN.put(r.spriteId(), frame);
            }
            if (r.normal() != null) {
                // Height-map normals also fill a one-texel clamped border in the padding.
                if (r.heightMap() && r.padding() >= 1) {
                    // The ring is two texels wider and taller and starts one texel up and left,
                    // inside the padding that the padding check guarantees.
                    write(enc, normal, ring(r.normal(), r.w(), r.h()),
                            r.x() - 1, r.y() - 1, r.w() + 2, r.h() + 2);
                } else {
                    write(enc, normal, r.normal(), r.x(), r.y(), r.w(), r.h());
                }
                withNormals++;
            }
            done++;
        }
        Decocraft.LOGGER.info("Decocraft PBR: materials ready, {} sprites ({} authored maps, {} normal maps)",
                done, result.authored(), withNormals);
        // Boxes are refreshed before the version bump, so consumers keyed on materialsVersion see
        // the refreshed state.
        DecoModelBoxes.refreshForMaterials();
        materialsVersion++;
        // Emissive sprites are known now: rescan the PBR lights.
        DecoPbrLights.rescanSoon();
    }

    /** Clamp-to-edge one-texel border around a w×h texel array → (w+2)×(h+2). */
    private static int[] ring(int[] src, int w, int h) {
        // Example: w=h=2 gives a 4×4 grid whose corners copy src[0], src[1], src[2] and src[3].
        int[] out = new int[(w + 2) * (h + 2)];
        for (int y = 0; y < h + 2; y++) {
            // Border rows clamp to the first or last source row; the columns clamp the same way
            // below.
            int sy = Math.max(0, Math.min(h - 1, y - 1));
            for (int x = 0; x < w + 2; x++) {
                int sx = Math.max(0, Math.min(w - 1, x - 1));
                out[y * (w + 2) + x] = src[sy * w + sx];
            }
        }
        return out;
    }

    /**
     * Direct buffer reused by write and writeMapPage to avoid allocating per upload; it starts
     * empty and grows on demand.
     */
    private static ByteBuffer staging = ByteBuffer.allocateDirect(0);

    private static void write(CommandEncoder enc, GpuTexture target, int[] rgba,
                              int x, int y, int w, int h) {
        // Four bytes per texel, since each int holds one RGBA texel.
        int bytes = w * h * 4;
        if (staging.capacity() < bytes) {
            staging = ByteBuffer.allocateDirect(bytes);
        }
        ByteBuffer buf = staging;
        buf.clear();
        // The int view inherits big-endian order, so each 0xRRGGBBAA int lands as R, G, B, A bytes
        // to match Format.RGBA.
        buf.asIntBuffer().put(rgba, 0, w * h);
        buf.limit(bytes);
        // Writes mip 0 at (x, y) with size w×h; the limit set above bounds the bytes read.
        enc.writeToTexture(target, buf, NativeImage.Format.RGBA, 0, 0, x, y, w, h);
    }

    public static void close() {
        // Dropping the future means a late result is never installed; applyPending also rejects
        // results while material is null.
        pending = null;
        deleteMapPages();

        if (material != null) {
            material.close();
            material = null;
        }
        if (normal != null) {
            normal.close();
            normal = null;
        }
        if (fallbackMaterial != null) {
            fallbackMaterial.close();
            fallbackMaterial = null;
        }
        if (fallbackNormal != null) {
            fallbackNormal.close();
            fallbackNormal = null;
        }
        // After close, rebuild must be called again before any texture getter returns a texture.
        blockAtlasGlId = -1;
    }
}
