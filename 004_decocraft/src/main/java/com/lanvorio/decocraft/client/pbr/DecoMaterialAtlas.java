/*
 * Keeps a material texture and a normal texture sized like the block atlas, plus map-page sheets
 * for paged sprites, and fills them from a background generator job. rebuild recreates and clears
 * the textures, collects the sprite regions and submits the job; tick then applies the finished
 * result once, if its generation still matches, and re-uploads animated sprite frames whose
 * content changed. The generator's rects are kept in static maps that also answer emission queries
 * by UV: texel maps a UV to a block-atlas or stacked-page texel, and uvOf maps it back. close
 * releases every texture and drops any pending job.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pages.DecoPageSheets;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.render.DecoColors;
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * The PBR twin atlases: a material atlas and a normal atlas laid out pixel-for-pixel like the block
 * atlas, so a sprite's normalized UV reads the same texel in all three. Two 1x1 fallbacks hold the
 * default material and the flat normal.
 *
 * <p>Paged sprites ({@link DecoPages}) are not on the block atlas; their maps go to shared page
 * sheets, addressed by {@code u >= 1}. The maps themselves are generated in the background by
 * {@link DecoMaterialGenerator} and uploaded on tick.
 */
@Environment(EnvType.CLIENT)
public final class DecoMaterialAtlas {
    private DecoMaterialAtlas() {}


    /** The default material texel: the red channel full, everything else zero. */
    private static final int DEFAULT_MATERIAL_ARGB = 0 | (Math.round(1.0f * 255f) << 16);

    /** Flat tangent-space normal, packed — the value the normal atlas clears to. */
    private static final int FLAT_NORMAL_ARGB = 0x00808000;

    /** Usage flags of the twin textures. */
    private static final int USAGE = 13;

    /**
     * Created by rebuild and released by close; material and normal are always created and closed
     * together.
     */
    private static GpuTexture material;
    private static GpuTexture normal;
    private static GpuTexture fallbackMaterial;
    private static GpuTexture fallbackNormal;
    /** The block atlas the twins were built for. */
    private static @Nullable GpuTexture blockAtlas;

    /**
     * Clamped to at least 1 in rebuild, so the divisions in uvOf never divide by zero, even for an
     * empty atlas.
     */
    private static int atlasWidth = 1;
    private static int atlasHeight = 1;

    /** Bumped per rebuild; stale background completions are dropped by comparing it. */
    private static int generation = 0;
    /** Bumped each time a generated batch is applied. */
    private static int materialsVersion = 0;

    /**
     * Written by rebuild on the calling thread and read and cleared by applyPending on tick; a
     * completed job is taken at most once.
     */
    private static volatile CompletableFuture<DecoMaterialGenerator.Result> pending;
    /** The generation a submitted job was built for, so a job that survived a rebuild is dropped. */
    private static volatile int pendingGeneration = -1;

    // ---- runtime lighting sources ---------------------------------------------------------------

    /** Animated sprites on the block atlas, re-uploaded to the material atlas when their frame changes. */
    private static final Map<Identifier, DecoMaterialGenerator.Rect> ANIMATED = new HashMap<>();

    /** Per-sprite emissive colour reported by the generator. */
    private static final Map<Identifier, Integer> EMISSIVE_COLORS = new ConcurrentHashMap<>();

    /** The rects of sprites with emission, by sprite. */
    private static final Map<Identifier, DecoMaterialGenerator.Rect> EMISSIVE_RECTS = new ConcurrentHashMap<>();

    /** The shared map-page sheets holding the paged sprites' material and normal maps. */
    public static final DecoPageSheets MAP_SHEETS = new DecoPageSheets("Decocraft map pages",
            "DecoMaterialPages", 2048, 0, false);

    /** This build's first map page. */
    private static int mapFirst;
    /** This build's page count; zero when the page pool is unsupported or empty. */
    private static int mapPages;

    /** Sprites living at page sheets, kept out of the block-atlas upload and animation paths. */
    private static final Set<Identifier> PAGED = ConcurrentHashMap.newKeySet();

    /** The first map page of this build. */
    public static int mapFirst() {
        return mapFirst;
    }

    /** How many pages belong to this build; zero when no sheets are allocated. */
    public static int mapPages() {
        // Reports zero whenever the sheets hold no layers, even if the page set counted pages, so
        // callers never address unallocated sheets.
        return MAP_SHEETS.layers() > 0 ? mapPages : 0;
    }

    /** Resolves a u/v to {@code {kind, x, y}}: kind 0 is a block-atlas texel, kind 1 a page texel
     *  (page {@code floor(u) - 1 - mapFirst}, pages stacked vertically). {@code sub} is the
     *  caller's edge nudge. Null for a page outside this build. */
    private static int[] texel(float u, float v, float sub) {
        if (u < 1f) {
            // Example: u = 0.25 on a 1024-wide atlas gives x = 256. sub shifts the position before
            // flooring, so a coordinate on a texel boundary lands on the chosen side.
            int x = (int) Math.floor(u * atlasWidth + sub);
            int y = (int) Math.floor(v * atlasHeight + sub);
            return new int[]{0, x, y};
        }
        // Example: with mapFirst = 3, u = 4.5 gives slot 0 and x = 1024, and y falls in rows 0 to
        // 2047; slot 1 would start at row 2048.
        int slot = (int) Math.floor(u) - 1 - mapFirst;
        if (slot < 0 || slot >= mapPages) return null;
        // Page size, matching the 2048 given to MAP_SHEETS and the stacking used in rebuild and
        // writeMapPage.
        int s = 2048;
        int x = (int) Math.floor((u - Math.floor(u)) * s + sub);
        int y = slot * s + (int) Math.floor(v * s + sub);
        return new int[]{1, x, y};
    }

    /** Texel coordinates → the UV of that texel's centre; the inverse of {@link #texel}. */
    private static float[] uvOf(boolean paged, int x, int y) {
        if (!paged) return new float[]{(x + 0.5f) / atlasWidth, (y + 0.5f) / atlasHeight};
        int s = 2048;
        // y / s is integer division and recovers the slot. Example: mapFirst = 3, x = 1024, y =
        // 2058 gives u = 5 + 1024.5/2048 and v = 10.5/2048.
        return new float[]{mapFirst + y / s + 1 + (x + 0.5f) / s, (y % s + 0.5f) / s};
    }

    /** The emissive rect of a sprite, or null when it has no emission. */
    public static DecoMaterialGenerator.Rect emissiveRect(Identifier spriteId) {
        return EMISSIVE_RECTS.get(spriteId);
    }

    /**
     * One texel of an emissive sprite across its frames: the emission byte of each material frame
     * and the matching albedo ({@code -1} where the rect has no albedo).
     */
    public record EmissionFrames(Identifier sprite, int[] emissive, int[] albedo) {}

    /** The emission frames of the texel under {@code (u, v)}, or null when it is not emissive. */
    public static EmissionFrames emissionFrames(float u, float v) {
        int[] at = texel(u, v, 0f);
        if (at == null) return null;
        boolean paged = at[0] == 1;
        int px = at[1];
        int py = at[2];
        // Linear scan over every emissive rect; the first one containing the texel wins.
        for (DecoMaterialGenerator.Rect rect : EMISSIVE_RECTS.values()) {
            // Block-atlas and stacked-page coordinates overlap numerically, so a rect only matches
            // when its paged membership equals the texel's kind.
            if (PAGED.contains(rect.spriteId()) != paged || px < rect.x() || py < rect.y()
                    || px >= rect.x() + rect.w() || py >= rect.y() + rect.h()) {
                continue;
            }
            // Row-major index into the rect's per-texel arrays.
            int i = (py - rect.y()) * rect.w() + (px - rect.x());
            int[][] colours = rect.albedo();
            // Covers the longer of the frame list and the albedo list; the albedo index below
            // wraps with modulo, so a shorter albedo list repeats.
            int count = Math.max(rect.frames() != null ? rect.frames().length : 1,
                    colours != null ? colours.length : 1);
            int[] emissive = new int[count];
            int[] albedo = new int[count];
            for (int f = 0; f < count; f++) {
                // The emission value is bits 8 to 15 of the material texel.
                emissive[f] = (rect.frame(f)[i] >> 8) & 0xFF;
                albedo[f] = colours != null ? colours[f % colours.length][i] : -1;
            }
            return new EmissionFrames(rect.spriteId(), emissive, albedo);
        }
        return null;
    }

    /**
     * The emission of a UV span: {@code {mean intensity, u, v}} over the texels the span covers in
     * the emissive rect under its centre, where {@code (u, v)} addresses the chosen brightest texel.
     * Null where nothing lit is covered.
     */
    public static float[] emission(float u0, float v0, float u1, float v1) {
        // The low corner is nudged in and the high corner nudged back by 0.001 texel, so a span
        // whose edge sits exactly on a texel boundary does not take in the neighbouring texel.
        int[] lo = texel(Math.min(u0, u1), Math.min(v0, v1), 0.001f);
        int[] hi = texel(Math.max(u0, u1), Math.max(v0, v1), -0.001f);
        // Both corners must resolve to the same kind and lie within this build's pages; a span
        // crossing between the atlas and a page returns null.
        if (lo == null || hi == null || lo[0] != hi[0]) return null;
        boolean paged = lo[0] == 1;
        int px0 = lo[1];
        // The high bounds are made exclusive here.
        int px1 = hi[1] + 1;
        int py0 = lo[2];
        int py1 = hi[2] + 1;
        // The rect is chosen by the span's centre texel; a span narrower than a texel covers one.
        int cx = (px0 + Math.max(px0 + 1, px1)) / 2;
        int cy = (py0 + Math.max(py0 + 1, py1)) / 2;
        for (DecoMaterialGenerator.Rect rect : EMISSIVE_RECTS.values()) {
            if (PAGED.contains(rect.spriteId()) != paged || cx < rect.x() || cy < rect.y()
                    || cx >= rect.x() + rect.w() || cy >= rect.y() + rect.h()) continue;
            // A still rect is treated as one frame made of its material array.
            int[][] frames = rect.frames() != null ? rect.frames() : new int[][]{rect.material()};
            double sum = 0;
            int texels = 0;
            int best = -1;
            long bestScore = -1;
            int bestX = 0;
            int bestY = 0;
            // Math.max(py1, py0 + 1) keeps at least one row and column even for a span narrower
            // than a texel; the bounds are also clipped to the rect.
            for (int y = Math.max(py0, rect.y()); y < Math.min(Math.max(py1, py0 + 1),
                    rect.y() + rect.h()); y++) {
                for (int x = Math.max(px0, rect.x()); x < Math.min(Math.max(px1, px0 + 1),
                        rect.x() + rect.w()); x++) {
                    int i = (y - rect.y()) * rect.w() + (x - rect.x());
                    // Per texel: e is the brightest frame, dimmest the darkest, total the sum over
                    // frames.
                    int e = 0;
                    int dimmest = 255;
                    int total = 0;
                    for (int[] frame : frames) {
                        int value = (frame[i] >> 8) & 0xFF;
                        e = Math.max(e, value);
                        dimmest = Math.min(dimmest, value);
                        total += value;
                    }
                    // The mean uses each texel's brightest frame; dividing by 255 maps it to 0..1.
                    sum += e;
                    texels++;
                    best = Math.max(best, e);
                    // Prefer the texel whose dimmest frame is brightest, then the highest total
                    // over all frames; a tie keeps scan order.
                    long score = ((long) dimmest << 32) | total;
                    if (score > bestScore) {
                        bestScore = score;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
            // Null when the clipped span covered no texel of the rect or every covered texel has
            // zero emission in every frame.
            if (texels == 0 || best <= 0) return null;
            float[] uv = uvOf(paged, bestX, bestY);
            return new float[]{(float) (sum / texels / 255.0), uv[0], uv[1]};
        }
        return null;
    }

    public static int generation() {
        return generation;
    }

    public static int materialsVersion() {
        // Incremented once per applied generator result, after its uploads.
        return materialsVersion;
    }

    /** The emissive colour of a sprite, or null when it has none. */
    public static @Nullable Integer emissiveColor(Identifier spriteId) {
        return EMISSIVE_COLORS.get(spriteId);
    }


    public static @Nullable GpuTexture material() {
        return material;
    }

    public static @Nullable GpuTexture normal() {
        return normal;
    }

    public static @Nullable GpuTexture fallbackMaterial() {
        return fallbackMaterial;
    }

    public static @Nullable GpuTexture fallbackNormal() {
        return fallbackNormal;
    }

    public static @Nullable GpuTexture blockAtlas() {
        return blockAtlas;
    }

    /**
     * (Re)builds the twins at the block atlas's size. The fallbacks are created once; the twins are
     * cleared synchronously to the default material and flat normal, and the real maps are
     * generated on a worker.
     */
    public static void rebuild(SpriteLoader.Preparations preparations, GpuTexture colorAtlas) {
        // The generation is bumped first, so a job still running from an earlier rebuild fails the
        // check in applyPending.
        blockAtlas = colorAtlas;
        generation++;
        // Data derived from the atlas content may be stale now.
        DecoModelBoxes.clearCache();
        DecoTranslucency.clear();
        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        // The fallbacks are created only on the first rebuild after startup or after close, which
        // nulls them.
        if (fallbackMaterial == null) {
            fallbackMaterial = device.createTexture("Decocraft PBR material fallback",
                    USAGE, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
            fallbackNormal = device.createTexture("Decocraft PBR normal fallback",
                    USAGE, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
            encoder.clearColorTexture(fallbackMaterial, DecoColors.argb(DEFAULT_MATERIAL_ARGB));
            encoder.clearColorTexture(fallbackNormal, DecoColors.argb(FLAT_NORMAL_ARGB));
        }
        // Old twins are released before being replaced at the new size.
        if (material != null) {
            material.close();
            normal.close();
        }
        // All per-sprite state from the previous atlas is dropped; it is refilled when the next
        // result is applied.
        ANIMATED.clear();
        SHOWN.clear();
        FRAME_CLASS.clear();
        EMISSIVE_COLORS.clear();
        EMISSIVE_RECTS.clear();
        int w = preparations.width();
        int h = preparations.height();
        atlasWidth = Math.max(1, w);
        atlasHeight = Math.max(1, h);
        // The textures use the raw width and height, while the clamped copies above are only used
        // for UV maths.
        material = device.createTexture("Decocraft PBR material atlas",
                USAGE, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        normal = device.createTexture("Decocraft PBR normal atlas",
                USAGE, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        encoder.clearColorTexture(material, DecoColors.argb(DEFAULT_MATERIAL_ARGB));
        encoder.clearColorTexture(normal, DecoColors.argb(FLAT_NORMAL_ARGB));

        List<DecoMaterialGenerator.Region> regions = new ArrayList<>();
        for (Map.Entry<Identifier, TextureAtlasSprite> region : preparations.regions().entrySet()) {
            TextureAtlasSprite sprite = region.getValue();
            // Paged sprites are not on the block atlas and are added below in page coordinates.
            if (DecoPages.covers(region.getKey())) continue;
            // The origin is moved past the padding so the region addresses the sprite's content;
            // the padding is passed on for the normal border written in applyPending.
            int padding = ((TextureAtlasSpriteAccessor) sprite).decocraft$padding();
            regions.add(new DecoMaterialGenerator.Region(region.getKey(), sprite.getX() + padding,
                    sprite.getY() + padding, sprite.contents().width(), sprite.contents().height(), padding));
        }
        // Cleared before createMapPages and the loop below repopulate it for this build.
        PAGED.clear();
        createMapPages();
        int size = 2048;
        if (MAP_SHEETS.layers() > 0) {
            // Paged sprites are generated like any other region, in stacked page coordinates and
            // without padding; their maps are uploaded to the page sheets instead.
            for (DecoPages.MapSprite sprite : DecoPages.mapSprites()) {
                // Page-stacked y (page * 2048 + y) is the layout texel resolves and writeMapPage
                // splits back into page and row.
                regions.add(new DecoMaterialGenerator.Region(sprite.id(), sprite.x(),
                        sprite.page() * size + sprite.y(), sprite.width(), sprite.height(), 0));
                PAGED.add(sprite.id());
            }
        }
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        // The config value is read as an on/off switch with 0.5 as the threshold.
        boolean derivedEmissive = Config.pbrDerivedEmissive > 0.5f;
        // pendingGeneration is set before the job is submitted. The job only receives the region
        // list, resource manager and flag captured here.
        int myGeneration = generation;
        pendingGeneration = myGeneration;
        pending = CompletableFuture.supplyAsync(
                () -> DecoMaterialGenerator.generate(regions, resources, derivedEmissive));
        Decocraft.LOGGER.info("Decocraft PBR: material atlas {}x{} and {} map pages, generating materials for {} sprites in the background",
                w, h, mapPages(), regions.size());
    }

    /** (Re)creates the map-page sheets for the current page set and clears them to the default
     *  material and flat normal. Leaves {@link #mapPages} at zero when pages are unsupported. */
    private static void createMapPages() {
        // Any previous sheets are released first, so each build starts from freshly cleared pages.
        deleteMapPages();
        mapFirst = DecoPages.mapFirst();
        mapPages = DecoPages.mapCount();
        // When the page set is empty or the PAGES flag is off, mapPages stays 0, so texel rejects
        // every page UV and applyPending skips page writes.
        if (mapPages <= 0 || !DecocraftClientMixinPlugin.PAGES) {
            mapPages = 0;
            return;
        }
        int size = 2048;
        // Slots [0,mapPages) hold the material, [mapPages, 2*mapPages) the normal.
        MAP_SHEETS.allocate(mapPages * 2);
        // Both fill colours are converted to RGBA packing for the integer buffer fill.
        int[] fill = {argbToRgba(DEFAULT_MATERIAL_ARGB), argbToRgba(FLAT_NORMAL_ARGB)};
        // One native 2048x2048 RGBA buffer is filled once per kind and reused for every page of
        // that kind, then freed even if an upload throws.
        ByteBuffer layer = MemoryUtil.memAlloc(size * size * 4).order(ByteOrder.BIG_ENDIAN);
        try {
            for (int kind = 0; kind < 2; kind++) {
                layer.clear();
                while (layer.hasRemaining()) layer.putInt(fill[kind]);
                layer.flip();
                for (int p = 0; p < mapPages; p++) {
                    // Rewinds the same filled buffer before each page's upload.
                    layer.position(0);
                    MAP_SHEETS.upload(kind * mapPages + p, 0, 0, 0, size, size, layer);
                }
            }
        } finally {
            MemoryUtil.memFree(layer);
        }
    }

    /** Rotates a packed ARGB int to RGBA. */
    private static int argbToRgba(int argb) {
        // Moves alpha from the top byte to the bottom: 0xAARRGGBB becomes 0xRRGGBBAA.
        return (argb << 8) | (argb >>> 24);
    }

    private static void deleteMapPages() {
        MAP_SHEETS.close();
    }

    /** Uploads one generated map cell to its page sheet — the normal kind offset by the map-page
     *  count. */
    private static void writeMapPage(int[] rgba, int x, int y, int w, int h, boolean normal) {
        int size = 2048;
        // Shares the staging buffer with write; it only ever grows.
        int bytes = w * h * 4;
        if (staging.capacity() < bytes) staging = ByteBuffer.allocateDirect(bytes);
        ByteBuffer buf = staging;
        buf.clear();
        buf.asIntBuffer().put(rgba, 0, w * h);
        buf.limit(bytes);
        // y / 2048 picks the page and y % 2048 the row within it. Example: y = 2058 is page 1, row
        // 10, and a normal map goes to layer mapPages + 1.
        MAP_SHEETS.upload((normal ? mapPages : 0) + y / size, 0, x, y % size, w, h, buf);
    }

    // ---- ticking ------------------------------------------------------------------------------

    public static void tick() {
        // Pending results are applied first, so sprites they make animated are already in ANIMATED
        // and SHOWN when frames are checked.
        applyPending();
        animate();
    }

    /** Uploads the current frame of animated sprites into the material atlas, only when the
     *  displayed frame content changed. */
    private static void animate() {
        if (material == null || ANIMATED.isEmpty()) {
            // The dirty list is drained even when nothing is animated, so old entries are not
            // acted on after a later rebuild.
            DecoSpriteFrames.drainDirty();
            return;
        }
        // Only the sprites whose frame just changed.
        List<Identifier> changed = DecoSpriteFrames.drainDirty();
        if (changed.isEmpty()) return;
        CommandEncoder encoder = null;
        for (int i = 0; i < changed.size(); i++) {
            Identifier sprite = changed.get(i);
            var rect = ANIMATED.get(sprite);
            if (rect == null) continue;
            // The texels for the frame index the sprite is currently showing.
            int[] texels = rect.frame(DecoSpriteFrames.frame(sprite));
            int[] shown = SHOWN.get(sprite);
            // Skips the upload when the same array is already shown, or when the new frame's
            // content equals the shown one according to FRAME_CLASS.
            if (shown == texels || (shown != null && sameFrame(rect, shown, texels))) continue;
            SHOWN.put(sprite, texels);
            // The encoder is created lazily, only when at least one sprite actually needs an
            // upload.
            if (encoder == null) encoder = RenderSystem.getDevice().createCommandEncoder();
            write(encoder, material, texels, rect.x(), rect.y(), rect.w(), rect.h());
        }
    }

    /**
     * The frame array last written to the material atlas per animated sprite, compared by identity
     * in animate.
     */
    private static final Map<Identifier, int[]> SHOWN = new HashMap<>();

    /** Per sprite, each frame index mapped to the index of the first frame with identical content. */
    private static final Map<Identifier, int[]> FRAME_CLASS = new HashMap<>();

    /** Whether two frames of a rect have identical content. */
    private static boolean sameFrame(DecoMaterialGenerator.Rect rect, int[] a, int[] b) {
        // Frames are matched by reference to the rect's own arrays; arrays not found there compare
        // as different.
        int[][] frames = rect.frames();
        if (frames == null) return false;
        // Computed once per sprite and kept until rebuild clears FRAME_CLASS.
        int[] classes = FRAME_CLASS.computeIfAbsent(rect.spriteId(), id -> frameClasses(frames));
        int ia = indexOf(frames, a);
        int ib = indexOf(frames, b);
        return ia >= 0 && ib >= 0 && classes[ia] == classes[ib];
    }

    private static int indexOf(int[][] frames, int[] frame) {
        // Reference comparison, not content comparison.
        for (int i = 0; i < frames.length; i++) if (frames[i] == frame) return i;
        return -1;
    }

    /**
     * Each frame maps to the first earlier frame with equal content, checking only class
     * representatives. Example: frames A, B, A2 with A2 equal to A give {0, 1, 0}.
     */
    private static int[] frameClasses(int[][] frames) {
        int[] classes = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            classes[i] = i;
            for (int j = 0; j < i; j++) {
                if (classes[j] == j && Arrays.equals(frames[i], frames[j])) {
                    classes[i] = j;
                    break;
                }
            }
        }
        return classes;
    }

    private static void applyPending() {
        // A local copy of the volatile field, so the checks and the join all use the same future.
        CompletableFuture<DecoMaterialGenerator.Result> future = pending;
        if (future == null || !future.isDone()) return;
        // Cleared before the stale check, so a stale or failed result is discarded and never
        // looked at again.
        pending = null;
        // A result built for an older rebuild, or one finishing after close, is dropped unapplied.
        if (pendingGeneration != generation || material == null) return; // stale from a prior rebuild
        DecoMaterialGenerator.Result result;
        try {
            // join wraps a failure of the job in an unchecked exception, which is caught here and
            // logged.
            result = future.join();
        } catch (Exception e) {
            Decocraft.LOGGER.warn("Decocraft PBR: material generation failed", e);
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        int written = 0;
        int normals = 0;
        for (DecoMaterialGenerator.Rect rect : result.rects()) {
            // Paged sprites are never animated, so their frames stay out of ANIMATED.
            if (rect.frames() != null && !PAGED.contains(rect.spriteId())) {
                ANIMATED.put(rect.spriteId(), rect);
            }
            if (rect.emissiveColor() != 0) {
                EMISSIVE_COLORS.put(rect.spriteId(), rect.emissiveColor());
                EMISSIVE_RECTS.put(rect.spriteId(), rect);
            }
            // The first upload uses whichever frame the sprite shows right now.
            int[] texels = rect.frame(DecoSpriteFrames.frame(rect.spriteId()));
            if (PAGED.contains(rect.spriteId())) {
                // Paged sprite: its maps go to the page sheets; it is not animated.
                if (MAP_SHEETS.layers() > 0) {
                    writeMapPage(texels, rect.x(), rect.y(), rect.w(), rect.h(), false);
                    if (rect.normal() != null) {
                        writeMapPage(rect.normal(), rect.x(), rect.y(), rect.w(), rect.h(), true);
                        normals++;
                    }
                }
                written++;
                continue;
            }
            write(encoder, material, texels, rect.x(), rect.y(), rect.w(), rect.h());
            // Seeds SHOWN, so animate does not upload the same frame again.
            if (rect.frames() != null) SHOWN.put(rect.spriteId(), texels);
            if (rect.normal() != null) {
                // Height-map normals also fill a one-texel border of the padding with the edge
                // texels, so sampling just past the sprite edge reads the sprite's own normals.
                if (rect.heightMap() && rect.padding() >= 1) {
                    write(encoder, normal, ring(rect.normal(), rect.w(), rect.h()),
                            rect.x() - 1, rect.y() - 1, rect.w() + 2, rect.h() + 2);
                } else {
                    write(encoder, normal, rect.normal(), rect.x(), rect.y(), rect.w(), rect.h());
                }
                normals++;
            }
            written++;
        }
        Decocraft.LOGGER.info("Decocraft PBR: materials ready, {} sprites ({} authored maps, {} normal maps)",
                written, result.authored(), normals);
        // Dependents are told only after every rect is uploaded and the version is bumped.
        DecoModelBoxes.refreshForMaterials();
        materialsVersion++;
        DecoPbrLights.rescanSoon();
    }

    /** A (w+2)x(h+2) copy of {@code src} whose one-texel border repeats its edge texels. */
    private static int[] ring(int[] src, int w, int h) {
        // Example: w = 2, h = 1 and src {a, b} give a 4x3 result whose three rows are each a, a,
        // b, b.
        int[] out = new int[(w + 2) * (h + 2)];
        for (int y = 0; y < h + 2; y++) {
            int sy = Math.max(0, Math.min(h - 1, y - 1));
            for (int x = 0; x < w + 2; x++) {
                int sx = Math.max(0, Math.min(w - 1, x - 1));
                out[y * (w + 2) + x] = src[sy * w + sx];
            }
        }
        return out;
    }

    /**
     * Shared by write and writeMapPage; it grows to the largest upload seen and is never shrunk.
     */
    private static ByteBuffer staging = ByteBuffer.allocateDirect(0);

    private static void write(CommandEncoder encoder, GpuTexture texture, int[] rgba,
                              int x, int y, int w, int h) {
        int bytes = w * h * 4;
        if (staging.capacity() < bytes) staging = ByteBuffer.allocateDirect(bytes);
        ByteBuffer buf = staging;
        buf.clear();
        // The int view uses the buffer's big-endian order, so each RGBA int is stored as bytes R,
        // G, B, A.
        buf.asIntBuffer().put(rgba, 0, w * h);
        // The limit is set to this upload's size, since the buffer may be larger from an earlier
        // one.
        buf.limit(bytes);
        encoder.writeToTexture(texture, buf, 0, 0, x, y, w, h);
    }

    public static void close() {
        // Dropping the future means a job still running is never applied.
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
        // The fallbacks are nulled so the next rebuild creates them again.
        if (fallbackMaterial != null) {
            fallbackMaterial.close();
            fallbackMaterial = null;
        }
        if (fallbackNormal != null) {
            fallbackNormal.close();
            fallbackNormal = null;
        }
        blockAtlas = null;
    }
}
