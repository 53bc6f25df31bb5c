/*
 * The runtime side of the texture pages: reads the pages.bin that DecoPageBaker writes (its sprite
 * index and each page's texels) when the block atlas lists its sources, and answers for the block
 * sprites it covers. A covered sprite lives on a page, not on the atlas: its sprite here has UVs in
 * page space, u = 1 + page + x / size and v = y / size, which the patched shaders read from the
 * page array bound by bind(). The atlas still gets a small stand-in of each covered sprite from
 * DecoPageSource, so code that only knows the atlas finds something of the right colour. The same
 * layout serves the PBR map pages: map page k is page k.
 */
package com.lanvorio.decocraft.client.pages;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.pages.DecoPageBaker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;

public final class DecoPages {

    /** Where a pack keeps its baked pages. */
    public static final Identifier FILE = Identifier.fromNamespaceAndPath("decocraft", "textures/pages.bin");
    /** The texture unit the shaders' DecoPages sampler reads. */
    public static final int UNIT = 14;
    /** The longest side of a sprite's stand-in on the atlas. */
    private static final int STAND_IN = 16;

    /** A covered sprite's place on the pages, for the material maps. */
    public record MapSprite(Identifier id, int x, int y, int page, int width, int height) {}

    /** The pages read at the last prepare, with their sprites by block sprite id. */
    private record Loaded(DecoPageBaker.Pages pages, Map<Identifier, DecoPageBaker.Placed> placed) {}

    private static final Loaded NONE = new Loaded(new DecoPageBaker.Pages(1, 0, List.of(), Map.of()), Map.of());

    private static volatile Loaded loaded = NONE;
    private static final Map<Identifier, TextureAtlasSprite> SPRITES = new ConcurrentHashMap<>();
    /** The GL array holding the pages, -1 until bind first uploads them; uploaded is the set it holds. */
    private static int glId = -1;
    private static @Nullable Loaded uploaded;

    private DecoPages() {}

    /** Reads the pages of the resources; without a pages file nothing is covered. */
    public static void prepare(ResourceManager resources) {
        Loaded next = NONE;
        try {
            var resource = resources.getResource(FILE);
            if (resource.isPresent()) {
                try (InputStream in = resource.get().open()) {
                    List<int[]> bases = new ArrayList<>();
                    DecoPageBaker.Index index = DecoPageBaker.stream(in, (page, texels) -> bases.add(texels));
                    if (index == null) {
                        Decocraft.LOGGER.warn("{} has another format than {}; no texture pages", FILE, DecoPageBaker.FORMAT);
                    } else {
                        // Each page becomes a chain with room for its mip levels, built at upload.
                        List<int[][]> chains = new ArrayList<>();
                        for (int[] base : bases) {
                            int[][] chain = new int[index.mips() + 1][];
                            chain[0] = base;
                            chains.add(chain);
                        }
                        Map<Identifier, DecoPageBaker.Placed> placed = new HashMap<>();
                        for (DecoPageBaker.Placed p : index.placed().values()) {
                            placed.put(Identifier.fromNamespaceAndPath("decocraft", "block/" + p.name()), p);
                        }
                        next = new Loaded(new DecoPageBaker.Pages(index.size(), index.mips(), chains, index.placed()), placed);
                    }
                }
            }
        } catch (Exception e) {
            Decocraft.LOGGER.error("Failed to read the texture pages {}", FILE, e);
        }
        loaded = next;
        for (TextureAtlasSprite old : SPRITES.values()) old.contents().close();
        SPRITES.clear();
    }

    /** The page entry of a block sprite id, an unlit variant taking its lit material's place. */
    private static DecoPageBaker.@Nullable Placed placed(Identifier id) {
        Map<Identifier, DecoPageBaker.Placed> placed = loaded.placed();
        DecoPageBaker.Placed p = placed.get(id);
        if (p == null && id.getPath().endsWith(DecoUnlitSprites.SUFFIX)) {
            p = placed.get(Identifier.fromNamespaceAndPath(id.getNamespace(), DecoUnlitSprites.base(id.getPath())));
        }
        return p;
    }

    /** Whether the sprite lives on a page. */
    public static boolean covers(Identifier id) {
        return placed(id) != null;
    }

    /** The sprite of a covered id, with page-space UVs; null for an id no page covers. */
    public static @Nullable TextureAtlasSprite sprite(Identifier id) {
        Loaded at = loaded;
        DecoPageBaker.Placed p = placed(id);
        if (p == null) return null;
        return SPRITES.computeIfAbsent(id, key -> {
            int size = at.pages().size();
            return new PageSprite(new SpriteContents(key, new FrameSize(p.width(), p.height()),
                    image(at, p, 1), Optional.empty(), List.of(), Optional.empty()),
                    size, (1 + p.page()) * size + p.x(), p.y());
        });
    }

    /** The sprite's texels, every step-th one in each direction. */
    static NativeImage image(Loaded at, DecoPageBaker.Placed p, int step) {
        int w = Math.max(1, p.width() / step), h = Math.max(1, p.height() / step);
        int[] page = at.pages().pages().get(p.page())[0];
        NativeImage image = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setPixel(x, y, page[(p.y() + y * step) * at.pages().size() + p.x() + x * step]);
            }
        }
        return image;
    }

    /**
     * The small stand-ins of the covered sprites for the atlas, unlit variants included: every
     * covered id with its texels taken at a step that keeps its longest side within 16.
     */
    static Map<Identifier, NativeImage> standIns(Iterable<String> unlitMaterials) {
        Loaded at = loaded;
        Map<Identifier, NativeImage> out = new HashMap<>();
        for (Map.Entry<Identifier, DecoPageBaker.Placed> e : at.placed().entrySet()) {
            DecoPageBaker.Placed p = e.getValue();
            int step = Math.max(1, (Math.max(p.width(), p.height()) + STAND_IN - 1) / STAND_IN);
            out.put(e.getKey(), image(at, p, step));
        }
        for (String material : unlitMaterials) {
            Identifier lit = Identifier.fromNamespaceAndPath("decocraft", "block/" + material);
            DecoPageBaker.Placed p = at.placed().get(lit);
            if (p == null) continue;
            int step = Math.max(1, (Math.max(p.width(), p.height()) + STAND_IN - 1) / STAND_IN);
            out.put(Identifier.fromNamespaceAndPath("decocraft", "block/" + material + DecoUnlitSprites.SUFFIX), image(at, p, step));
        }
        return out;
    }

    /** Every covered sprite's place, for the map pages. */
    public static List<MapSprite> mapSprites() {
        List<MapSprite> out = new ArrayList<>();
        for (Map.Entry<Identifier, DecoPageBaker.Placed> e : loaded.placed().entrySet()) {
            DecoPageBaker.Placed p = e.getValue();
            out.add(new MapSprite(e.getKey(), p.x(), p.y(), p.page(), p.width(), p.height()));
        }
        return out;
    }

    /** The page the map pages start at. */
    public static int mapFirst() {
        return 0;
    }

    /** How many pages have map pages. */
    public static int mapCount() {
        return loaded.pages().pages().size();
    }

    /**
     * Binds the page array to its unit, uploading the pages with their mip levels first when they
     * changed since the last upload. Nothing is bound while no pages are loaded.
     */
    public static void bind() {
        Loaded at = loaded;
        if (at.pages().pages().isEmpty()) return;
        if (uploaded != at) upload(at);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + UNIT);
        GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, glId);
        GL33C.glBindSampler(UNIT, 0);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
    }

    private static void upload(Loaded at) {
        DecoPageBaker.Pages pages = at.pages();
        DecoPageBaker.makeMips(pages);
        if (glId >= 0) GL11C.glDeleteTextures(glId);
        glId = GL11C.glGenTextures();
        GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, glId);
        GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST_MIPMAP_LINEAR);
        GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL30C.GL_TEXTURE_2D_ARRAY, GL12C.GL_TEXTURE_MAX_LEVEL, pages.mips());
        for (int level = 0; level <= pages.mips(); level++) {
            int side = Math.max(1, pages.size() >> level);
            GL12C.glTexImage3D(GL30C.GL_TEXTURE_2D_ARRAY, level, GL11C.GL_RGBA8, side, side, pages.pages().size(), 0,
                    GL12C.GL_BGRA, GL12C.GL_UNSIGNED_INT_8_8_8_8_REV, (java.nio.ByteBuffer) null);
            for (int page = 0; page < pages.pages().size(); page++) {
                // The texels are packed ARGB ints, which BGRA with the reversed 8888 type reads as they are.
                GL12C.glTexSubImage3D(GL30C.GL_TEXTURE_2D_ARRAY, level, 0, 0, page, side, side, 1,
                        GL12C.GL_BGRA, GL12C.GL_UNSIGNED_INT_8_8_8_8_REV, pages.pages().get(page)[level]);
            }
        }
        uploaded = at;
    }

    /** A sprite placed on the pages rather than on the atlas. */
    private static final class PageSprite extends TextureAtlasSprite {
        PageSprite(SpriteContents contents, int size, int x, int y) {
            super(TextureAtlas.LOCATION_BLOCKS, contents, size, size, x, y, 0);
        }
    }
}
