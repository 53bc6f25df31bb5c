/*
 * Makes the material and normal maps of the block-atlas sprites, off the render thread. For each
 * region it reads the sprite's texture and whatever maps a pack puts beside it (Bedrock's _mer,
 * _mers, _normal and _heightmap, LabPBR's _specular, the older _s, _e and _n), and turns them into
 * one material texel per sprite texel: roughness, metalness, emission and a mode byte saying where
 * the sprite's normals come from. A Decocraft sprite without maps gets a plain material, with its
 * bright texels glowing when its block gives off light and derived emission is on. Animated
 * sprites get one material frame per animation frame, in the order the animation shows them.
 * Nothing here touches the GPU: DecoMaterialAtlas uploads the result on the render thread.
 */
package com.lanvorio.decocraft.client.pbr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * Generates per-sprite material and normal maps.
 *
 * <p>A material texel is an int {@code 0xRRGGBBAA}, written to the GPU as the bytes R, G, B, A:
 * <pre>
 * R  roughness, 0 mirror-smooth to 255 fully rough
 * G  metalness, 0 or 255 in practice
 * B  emission, 0 dark to 255 fully lit (bits 8-15)
 * A  mode: 0 no material (vanilla, left to the clear value), 128 ours without a normal map (the
 *    shader may derive relief), 191 normals from a height map, 255 an authored normal map
 * </pre>
 * A normal texel is {@code 0xXXYYHHAA}: the tangent-space x and y of the normal (128 is 0, +y up
 * the texture), the height (0 without a height map) and 255 where a normal exists. Texels of a
 * rect are row-major, {@code w * h} of them.
 */
public final class DecoMaterialGenerator {
    private DecoMaterialGenerator() {}

    /** Mode bytes of the material's alpha. */
    private static final int MODE_PLAIN = 128;
    private static final int MODE_HEIGHT = 191;
    private static final int MODE_NORMAL = 255;

    /** The roughness of a plain material, and of its glassy (partly clear) texels. */
    private static final float PLAIN_ROUGHNESS = 0.8f;
    private static final float GLASS_ROUGHNESS = 0.1f;
    /** A derived glow starts at this brightest channel and is full at {@link #GLOW_FULL}. */
    private static final float GLOW_FROM = 0.55f;
    private static final float GLOW_FULL = 0.9f;
    /** How steep a height map's slopes turn the normals. */
    private static final float HEIGHT_STRENGTH = 2.0f;

    /**
     * One sprite's place: its id, the top-left texel of its image (past the padding) and its size,
     * and the padding around it. Map-page sprites stack their pages in y (page * 2048 + y).
     */
    public record Region(Identifier id, int x, int y, int w, int h, int padding) {}

    /**
     * The maps of one sprite at its region. {@code frames} holds one material per animation frame
     * when the material changes with the frame, else null and {@code material} is the only one.
     * {@code albedo} holds the sprite's colours (ARGB) per frame for emissive sprites, else null.
     * {@code emissiveColor} is the sprite's glow colour (0xRRGGBB), 0 when nothing glows.
     */
    public record Rect(Identifier spriteId, int x, int y, int w, int h, int @Nullable [][] frames,
                       int[] material, int @Nullable [] normal, int @Nullable [][] albedo, int emissiveColor,
                       boolean heightMap, int padding) {

        /** The material of an animation frame; the static one when the material does not change. */
        public int[] frame(int i) {
            return frames == null || frames.length == 0 ? material : frames[Math.floorMod(i, frames.length)];
        }
    }

    /** The generated rects, and how many sprites had maps of their own. */
    public record Result(List<Rect> rects, int authored) {}

    /** A picture read from a pack, cut into frames of the region's size. */
    private record Frames(int[][] argb, int w, int h) {
        int count() {
            return argb.length;
        }

        /** The texel at region coordinates, scaled nearest from the region size to the frame size. */
        int at(int frame, int x, int y, int regionW, int regionH) {
            int[] f = argb[Math.floorMod(frame, argb.length)];
            int fx = Math.min(w - 1, x * w / Math.max(1, regionW));
            int fy = Math.min(h - 1, y * h / Math.max(1, regionH));
            return f[fy * w + fx];
        }
    }

    /** The maps a pack ships beside a texture. */
    private record Authored(@Nullable Frames mer, @Nullable Frames specular, @Nullable Frames emissive,
                            @Nullable Frames normal, @Nullable Frames height) {
        boolean any() {
            return mer != null || specular != null || emissive != null || normal != null || height != null;
        }
    }

    /**
     * Generates the maps of every region that has a material: Decocraft sprites, and any sprite a
     * pack ships maps for. A sprite whose entries turn PBR off, or that cannot be read, gets none
     * and keeps the pass-through clear values.
     */
    public static Result generate(List<Region> regions, ResourceManager resources, boolean derivedEmissive) {
        List<Rect> rects = new ArrayList<>();
        int authored = 0;
        for (Region region : regions) {
            if (region.w() <= 0 || region.h() <= 0) continue;
            try {
                Made made = generate(region, resources, derivedEmissive);
                if (made == null) continue;
                rects.add(made.rect());
                if (made.authored()) authored++;
            } catch (Exception e) {
                Decocraft.LOGGER.warn("Decocraft PBR: no material for {}: {}", region.id(), e.toString());
            }
        }
        return new Result(List.copyOf(rects), authored);
    }

    /** One sprite's rect, and whether a pack shipped maps for it. */
    private record Made(Rect rect, boolean authored) {}

    private static @Nullable Made generate(Region region, ResourceManager resources, boolean derivedEmissive) {
        Identifier id = region.id();
        // An unlit variant shares the lit material's texture and maps, but never glows.
        boolean unlit = id.getPath().endsWith(DecoUnlitSprites.SUFFIX);
        String basePath = DecoUnlitSprites.base(id.getPath());
        boolean ours = "decocraft".equals(id.getNamespace());
        String material = ours && basePath.startsWith("block/") ? basePath.substring("block/".length()) : null;

        // The entries drawing this material: PBR can be turned off per entry, and they tell
        // whether it lights up and in what colour.
        boolean lit = false;
        int lightColor = 0;
        if (material != null) {
            for (JsonContainer.Entry entry : ModuleBlocks.MAT_TO_ENTRY.values()) {
                if (entry == null || !material.equals(entry.material)) continue;
                if (Boolean.FALSE.equals(entry.pbr)) return null;
                if (entry.lighting > 0 || entry.glow || Boolean.TRUE.equals(entry.emissive)) lit = true;
                if (lightColor == 0 && entry.light_color != null) lightColor = parseColor(entry.light_color);
            }
        }

        Identifier texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/" + basePath + ".png");
        Authored maps = new Authored(
                first(resources, id.getNamespace(), basePath, region, "_mers", "_mer"),
                first(resources, id.getNamespace(), basePath, region, "_specular", "_s"),
                first(resources, id.getNamespace(), basePath, region, "_e"),
                first(resources, id.getNamespace(), basePath, region, "_normal", "_n"),
                first(resources, id.getNamespace(), basePath, region, "_heightmap"));
        if (!ours && !maps.any()) {
            return null;
        }

        Frames albedo = read(resources, texture, region.w(), region.h());
        int[] order = frameOrder(resources, texture, albedo != null ? albedo.count() : 1);
        int w = region.w();
        int h = region.h();
        boolean glows = !unlit && (maps.mer() != null || maps.specular() != null || maps.emissive() != null
                || lit && derivedEmissive && albedo != null);

        // The normals, static: an authored map wins over a height map.
        int[] normal = null;
        boolean heightMap = false;
        int mode = MODE_PLAIN;
        if (maps.normal() != null) {
            normal = normals(maps.normal(), w, h);
            mode = MODE_NORMAL;
        } else if (maps.height() != null) {
            normal = fromHeight(maps.height(), w, h);
            heightMap = true;
            mode = MODE_HEIGHT;
        }

        // One material per animation frame shown.
        int shown = order.length;
        int[][] materials = new int[shown][];
        double sumR = 0, sumG = 0, sumB = 0, sumE = 0;
        for (int f = 0; f < shown; f++) {
            int image = order[f];
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int colour = albedo != null ? albedo.at(image, x, y, w, h) : 0xFFFFFFFF;
                    float[] t = texel(maps, image, x, y, w, h, colour, lit && derivedEmissive && !unlit);
                    float emission = unlit ? 0f : t[2];
                    if (emission > 0f && f == 0 && albedo != null) {
                        double a = (colour >>> 24) / 255.0;
                        sumR += ((colour >> 16) & 0xFF) * emission * a;
                        sumG += ((colour >> 8) & 0xFF) * emission * a;
                        sumB += (colour & 0xFF) * emission * a;
                        sumE += emission * a;
                    } else if (emission > 0f && f == 0) {
                        sumE += emission;
                    }
                    out[y * w + x] = (byteOf(t[0]) << 24) | (byteOf(t[1]) << 16) | (byteOf(emission) << 8) | mode;
                }
            }
            materials[f] = out;
        }

        int emissiveColor = 0;
        if (glows && sumE > 0) {
            if (lightColor != 0) {
                emissiveColor = lightColor;
            } else if (albedo != null) {
                emissiveColor = ((int) Math.round(sumR / sumE) << 16) | ((int) Math.round(sumG / sumE) << 8)
                        | (int) Math.round(sumB / sumE);
            } else {
                emissiveColor = 0xFFFFFF;
            }
            // 0 means "not emissive" to the atlas, so a glow painted pure black stays a glow.
            if (emissiveColor == 0) emissiveColor = 0x010101;
        }

        // Frames only when the material really changes with the animation.
        int[][] frames = null;
        for (int f = 1; f < shown; f++) {
            if (!Arrays.equals(materials[f], materials[0])) {
                frames = materials;
                break;
            }
        }

        // The colours per shown frame, for the emission queries of emissive sprites.
        int[][] colours = null;
        if (emissiveColor != 0 && albedo != null) {
            colours = new int[shown][];
            for (int f = 0; f < shown; f++) {
                int[] c = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        c[y * w + x] = albedo.at(order[f], x, y, w, h);
                    }
                }
                colours[f] = c;
            }
        }

        return new Made(new Rect(id, region.x(), region.y(), w, h, frames, materials[0], normal, colours,
                emissiveColor, heightMap, region.padding()), maps.any());
    }

    /**
     * Roughness, metalness and emission (0 to 1) of one texel, from the authored maps in the order
     * MER, specular, then a plain material; an emissive map or a derived glow adds its emission.
     */
    private static float[] texel(Authored maps, int frame, int x, int y, int w, int h, int colour, boolean derive) {
        float rough = PLAIN_ROUGHNESS;
        float metal = 0f;
        float emission = 0f;
        int alpha = colour >>> 24;
        if (maps.mer() != null) {
            // Bedrock: red metalness, green emissive, blue roughness.
            int m = maps.mer().at(frame, x, y, w, h);
            metal = ((m >> 16) & 0xFF) / 255f;
            emission = ((m >> 8) & 0xFF) / 255f;
            rough = (m & 0xFF) / 255f;
        } else if (maps.specular() != null) {
            // LabPBR: red perceptual smoothness, green reflectance (230 and up a metal), alpha
            // emission with 255 meaning none.
            int s = maps.specular().at(frame, x, y, w, h);
            float smooth = ((s >> 16) & 0xFF) / 255f;
            rough = (1f - smooth) * (1f - smooth);
            metal = ((s >> 8) & 0xFF) >= 230 ? 1f : 0f;
            int a = s >>> 24;
            emission = a < 255 ? a / 254f : 0f;
        } else if (alpha >= 16 && alpha <= 239) {
            // Glass reads smooth.
            rough = GLASS_ROUGHNESS;
        }
        if (maps.emissive() != null) {
            int e = maps.emissive().at(frame, x, y, w, h);
            float brightest = Math.max(((e >> 16) & 0xFF), Math.max((e >> 8) & 0xFF, e & 0xFF)) / 255f;
            emission = Math.max(emission, brightest * (e >>> 24) / 255f);
        } else if (derive && maps.mer() == null && maps.specular() == null && alpha > 0) {
            // The bright texels of a lamp's own texture glow.
            float brightest = Math.max(((colour >> 16) & 0xFF), Math.max((colour >> 8) & 0xFF, colour & 0xFF)) / 255f;
            emission = smoothstep(GLOW_FROM, GLOW_FULL, brightest);
        }
        return new float[] {rough, metal, emission};
    }

    /** An authored normal map as normal texels: its red and green are x and y. */
    private static int[] normals(Frames map, int w, int h) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int n = map.at(0, x, y, w, h);
                out[y * w + x] = (((n >> 16) & 0xFF) << 24) | (((n >> 8) & 0xFF) << 16) | 0xFF;
            }
        }
        return out;
    }

    /**
     * Normals from a height map (its brightest channel is the height): the slopes between the
     * neighbouring texels, clamped at the sprite's edges, tip the normal away from the rise.
     */
    private static int[] fromHeight(Frames map, int w, int h) {
        float[] height = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = map.at(0, x, y, w, h);
                height[y * w + x] = Math.max(((c >> 16) & 0xFF), Math.max((c >> 8) & 0xFF, c & 0xFF)) / 255f;
            }
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float left = height[y * w + Math.max(0, x - 1)];
                float right = height[y * w + Math.min(w - 1, x + 1)];
                float up = height[Math.max(0, y - 1) * w + x];
                float down = height[Math.min(h - 1, y + 1) * w + x];
                // +y runs up the texture, against the image rows.
                float nx = -(right - left) * 0.5f * HEIGHT_STRENGTH;
                float ny = (down - up) * 0.5f * HEIGHT_STRENGTH;
                float len = (float) Math.sqrt(nx * nx + ny * ny + 1f);
                int r = byteOf(nx / len * 0.5f + 0.5f);
                int g = byteOf(ny / len * 0.5f + 0.5f);
                out[y * w + x] = (r << 24) | (g << 16) | (byteOf(height[y * w + x]) << 8) | 0xFF;
            }
        }
        return out;
    }

    /** The first of the maps with these suffixes that the packs hold, cut into the region's frames. */
    private static @Nullable Frames first(ResourceManager resources, String namespace, String basePath, Region region,
            String... suffixes) {
        for (String suffix : suffixes) {
            Frames frames = read(resources,
                    Identifier.fromNamespaceAndPath(namespace, "textures/" + basePath + suffix + ".png"),
                    region.w(), region.h());
            if (frames != null) return frames;
        }
        return null;
    }

    /**
     * A picture cut into frames: each as wide as the picture and of the region's aspect, stacked
     * down it, as animated textures are laid out; a 16x64 strip for a 16x16 region is four frames,
     * a 32x32 map for it one frame read at twice the detail. Null when missing or unreadable.
     */
    private static @Nullable Frames read(ResourceManager resources, Identifier file, int regionW, int regionH) {
        Optional<Resource> resource = resources.getResource(file);
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
            int fw = image.getWidth();
            int height = image.getHeight();
            int fh = Math.max(1, Math.round((float) fw * regionH / regionW));
            // A picture whose height is no whole number of frames is one frame.
            if (fh > height || height % fh != 0) fh = height;
            int[][] frames = new int[height / fh][];
            for (int f = 0; f < frames.length; f++) {
                int[] argb = new int[fw * fh];
                for (int y = 0; y < fh; y++) {
                    for (int x = 0; x < fw; x++) {
                        argb[y * fw + x] = image.getPixel(x, f * fh + y);
                    }
                }
                frames[f] = argb;
            }
            return new Frames(frames, fw, fh);
        } catch (Exception e) {
            Decocraft.LOGGER.debug("Decocraft PBR: could not read {}: {}", file, e.toString());
            return null;
        }
    }

    /**
     * The picture frame each shown animation frame draws: the texture's .mcmeta frame list when it
     * has one, else every frame in order.
     */
    private static int[] frameOrder(ResourceManager resources, Identifier texture, int count) {
        Identifier meta = Identifier.fromNamespaceAndPath(texture.getNamespace(), texture.getPath() + ".mcmeta");
        Optional<Resource> resource = resources.getResource(meta);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open();
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                JsonObject animation = root.isJsonObject() && root.getAsJsonObject().has("animation")
                        ? root.getAsJsonObject().getAsJsonObject("animation") : null;
                if (animation != null && animation.has("frames")) {
                    JsonArray list = animation.getAsJsonArray("frames");
                    List<Integer> order = new ArrayList<>();
                    for (JsonElement frame : list) {
                        int index = frame.isJsonObject() ? frame.getAsJsonObject().get("index").getAsInt() : frame.getAsInt();
                        // Frames past the picture are left out, as the atlas leaves them out.
                        if (index >= 0 && index < count) order.add(index);
                    }
                    if (!order.isEmpty()) {
                        return order.stream().mapToInt(Integer::intValue).toArray();
                    }
                }
            } catch (Exception e) {
                Decocraft.LOGGER.debug("Decocraft PBR: could not read {}: {}", meta, e.toString());
            }
        }
        int[] order = new int[Math.max(1, count)];
        for (int i = 0; i < order.length; i++) order[i] = i;
        return order;
    }

    /** A colour written "#RRGGBB", "0xRRGGBB" or "RRGGBB"; 0 when it is none of these. */
    private static int parseColor(String text) {
        String s = text.trim();
        if (s.startsWith("#")) s = s.substring(1);
        else if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        try {
            return Integer.parseInt(s, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static float smoothstep(float from, float to, float v) {
        float t = Math.max(0f, Math.min(1f, (v - from) / (to - from)));
        return t * t * (3f - 2f * t);
    }

    private static int byteOf(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }
}
