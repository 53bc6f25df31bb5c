/*
 * Classifies sprite pixels by alpha and answers whether a model's faces sample partially
 * translucent texels. build reads a sprite's original image, merges all animation frames into one
 * flag byte per pixel, and masks caches the result per SpriteContents; masks pinned by prime take
 * precedence over that cache. The public checks map a face's UV rectangle from model resolution to
 * sprite pixels and query those flags. glass and partial(model, sprite) keep their answers in
 * static concurrent maps until clear.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.mixin.client.SpriteContentsAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

public final class DecoTranslucency {
    private static final int MIN_ALPHA = 16;
    private static final boolean TRIM_PARTIAL = false;
    private static final int MAX_ALPHA = 239;

    private DecoTranslucency() {
    }

    /**
     * Answers of partial(model, sprite), keyed by the identity hashes of the model and of the
     * sprite contents.
     */
    private static final Map<String, Boolean> MODELS = new java.util.concurrent.ConcurrentHashMap<>();

    private static final Map<SpriteContents, Masks> MASKS = new ConcurrentHashMap<>();

    /** Coarse per-pixel classification derived from alpha. */
    private record Masks(int w, int h, byte[] flags) {
        /**
         * Bounds are inclusive and not checked here, so callers must clamp them to the mask size
         * first; the scan stops at the first pixel that has any bit of kind.
         */
        boolean any(int kind, int x0, int y0, int x1, int y1) {
            for (int y = y0; y <= y1; y++) {
                int row = y * w;
                for (int x = x0; x <= x1; x++) if ((flags[row + x] & kind) != 0) return true;
            }
            return false;
        }
    }

    /**
     * Sentinel for an image that cannot be read; callers compare against it by identity.
     */
    private static final Masks NONE = new Masks(0, 0, new byte[0]);

    /**
     * Answers of glass, keyed by material, model identity hash and part key.
     */
    private static final Map<String, Boolean> ENTRIES = new ConcurrentHashMap<>();

    /**
     * Pinned masks are not cleared here; unpin removes them.
     */
    public static void clear() {
        MASKS.clear();
        MODELS.clear();
        ENTRIES.clear();
    }

    /**
     * Does any textured face of this entry's model sample a partially translucent pixel?
     * Cached per material, model and part key.
     */
    public static boolean glass(JsonContainer.Entry meta, BBModel model) {
        // A null entry, model or material answers false and is not cached.
        if (meta == null || model == null || meta.material == null) return false;
        String key = meta.material + "|" + System.identityHashCode(model) + MaterialParts.key(meta);
        Boolean cached = ENTRIES.get(key);
        if (cached != null) return cached;
        // When the block atlas is missing or is not a TextureAtlas, this answers false without
        // caching, so a later call tries again.
        if (!(Minecraft.getInstance().getTextureManager().getTexture(
            TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas atlas)) return false;
        // The material sprite is "decocraft:block/<material>", taken from DecoPages first and the
        // block atlas second, the same order used for part textures.
        Identifier id = Identifier.fromNamespaceAndPath("decocraft", "block/" + meta.material);
        var sprite = DecoPages.sprite(id);
        if (sprite == null) sprite = atlas.getSprite(id);
        MaterialParts.FaceSprites parts = MaterialParts.sprites(model, meta, meta.model, sprite, t -> {
            var s = DecoPages.sprite(t);
            return s != null ? s : atlas.getSprite(t);
        });
        // With no per-part sprites, every face is checked against the single material sprite
        // through the cached model check; otherwise each face uses its own sprite.
        boolean result = parts == null ? partial(model, sprite) : partial(model, parts);
        ENTRIES.put(key, result);
        return result;
    }

    /**
     * Does this entry render as translucent? True for entries with the transparency
     * flag and for entries whose model samples partially translucent pixels.
     */
    public static boolean translucent(JsonContainer.Entry meta, BBModel model) {
        if (meta == null) return false;
        return meta.transparency || glass(meta, model);
    }

    /** Convenience for callers that have the resolution as a model resolution. */
    public static boolean partial(TextureAtlasSprite sprite, BBModelParts.UVCoordinate uv,
                                  BBModelParts.Resolution resolution) {
        // A null resolution passes 0, which the next overload treats as a scale of 1.
        return partial(sprite, uv, resolution != null ? resolution.width : 0,
            resolution != null ? resolution.height : 0);
    }

    /**
     * Is the rect free of partially translucent pixels? False when the sprite's
     * alpha cannot be read.
     */
    public static boolean solidOrClear(TextureAtlasSprite sprite, BBModelParts.UVCoordinate uv,
                                       BBModelParts.Resolution resolution) {
        if (sprite == null || uv == null) return false;
        // Returns false, not true, for an unreadable texture, so callers cannot assume the rect is
        // solid.
        if (masks(sprite.contents()) == NONE) return false; // unreadable texture
        return !partial(sprite, uv, resolution);
    }

    /** Does the rect cover any translucent (not just transparent) pixel? */
    public static boolean partial(TextureAtlasSprite sprite, BBModelParts.UVCoordinate uv,
                                  int resolutionWidth, int resolutionHeight) {
        if (sprite == null || uv == null) return false;
        SpriteContents contents = sprite.contents();
        int width = contents.width();
        int height = contents.height();
        // A 32-pixel-wide sprite with model width 16 gives scaleU 2; u0 4 and u1 8 map to columns
        // 8 through round(16) - 1 = 15.
        float scaleU = resolutionWidth > 0 ? (float) width / resolutionWidth : 1.0F;
        float scaleV = resolutionHeight > 0 ? (float) height / resolutionHeight : 1.0F;
        int x0 = clamp(Math.round(Math.min(uv.u0, uv.u1) * scaleU), 0, width - 1);
        int x1 = clamp(Math.round(Math.max(uv.u0, uv.u1) * scaleU) - 1, 0, width - 1);
        int y0 = clamp(Math.round(Math.min(uv.v0, uv.v1) * scaleV), 0, height - 1);
        int y1 = clamp(Math.round(Math.max(uv.v0, uv.v1) * scaleV) - 1, 0, height - 1);
        // A rect of zero width or height, such as u0 equal to u1, covers no pixel and answers
        // false.
        if (x1 < x0 || y1 < y0) return false;
        Masks masks = masks(contents);
        // An unreadable texture answers false.
        return masks != NONE && masks.any(PARTIAL, x0, y0, x1, y1);
    }

    /** Is any face on the item's bbmodel a translucent texture piece? */
    public static boolean partial(BBModel model, TextureAtlasSprite sprite) {
        if (model == null || sprite == null || model.elements == null) return false;
        String key = System.identityHashCode(model) + "|"
            + System.identityHashCode(sprite.contents());
        // Only the first call for a model and sprite pair scans the faces; later calls read the
        // stored answer.
        return MODELS.computeIfAbsent(key, k -> {
            for (BBModelParts.ElementBase base : model.elements) {
                if (!(base instanceof BBModelParts.Element element) || element.faces == null) continue;
                // Faces are looked up per direction, so directions the face map lacks are skipped.
                for (Direction direction : Direction.values()) {
                    BBModelParts.Face face = element.faces.get(direction);
                    if (face != null && face.texture >= 0
                        && partial(sprite, face.uv, model.resolution)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** The geometry-aware variant: each face samples its own resolved sprite. */
    private static boolean partial(BBModel model, MaterialParts.FaceSprites sprites) {
        if (model == null || model.elements == null) return false;
        for (BBModelParts.ElementBase base : model.elements) {
            if (!(base instanceof BBModelParts.Element element) || element.faces == null) continue;
            for (Direction direction : Direction.values()) {
                BBModelParts.Face face = element.faces.get(direction);
                // Each face is tested against the sprite that the FaceSprites lookup returns for
                // it, not against one shared sprite.
                if (face != null && face.texture >= 0
                    && partial(sprites.get(element, face), face.uv, model.resolution)) {
                    return true;
                }
            }
        }
        return false;
    }

    // mask bits: partially translucent, not fully opaque, visible
    private static final int PARTIAL = 1;
    /**
     * build sets PARTIAL for alpha 16 to 239, OPEN for alpha up to 239, and SEEN for alpha 16 or
     * more, all at once.
     */
    private static final int OPEN = 2;
    private static final int SEEN = 4;

    /**
     * The full [u0, u1, v0, v1] share of a rect, or null when the rect has no
     * visible pixel.
     */
    public static float[] visibleShare(TextureAtlasSprite sprite, BBModelParts.UVCoordinate uv,
                                       BBModelParts.Resolution resolution) {
        // Every non-null return is this full share; the only other outcome is null when the rect
        // has no visible pixel.
        float[] whole = {0.0F, 1.0F, 0.0F, 1.0F};
        if (sprite == null || uv == null) return whole;
        SpriteContents contents = sprite.contents();
        int width = contents.width();
        int height = contents.height();
        float scaleU = resolution != null && resolution.width > 0 ? (float) width / resolution.width : 1.0F;
        float scaleV = resolution != null && resolution.height > 0 ? (float) height / resolution.height : 1.0F;
        // snap with a small epsilon so edge-aligned UVs keep their own column/row
        int x0 = clamp((int) Math.floor(Math.min(uv.u0, uv.u1) * scaleU + 0.001F), 0, width - 1);
        int x1 = clamp((int) Math.ceil(Math.max(uv.u0, uv.u1) * scaleU - 0.001F) - 1, 0, width - 1);
        int y0 = clamp((int) Math.floor(Math.min(uv.v0, uv.v1) * scaleV + 0.001F), 0, height - 1);
        int y1 = clamp((int) Math.ceil(Math.max(uv.v0, uv.v1) * scaleV - 0.001F) - 1, 0, height - 1);
        Masks masks = masks(contents);
        // An empty rect or an unreadable texture counts as fully shared, not as having no visible
        // pixel.
        if (x1 < x0 || y1 < y0 || masks == NONE) return whole;
        // no visible pixel at all: nothing to share
        if (!masks.any(SEEN, x0, y0, x1, y1)) return null;
        return whole;
    }

    /**
     * True when every pixel of the clamped rect is fully opaque.
     */
    public static boolean solid(SpriteContents contents, int x0, int y0, int x1, int y1) {
        // The corners are clamped to the mask size but not reordered, so x0 greater than x1 scans
        // nothing and answers true.
        Masks masks = masks(contents);
        if (masks == NONE) return false;
        return !masks.any(OPEN, clamp(x0, 0, masks.w - 1), clamp(y0, 0, masks.h - 1),
            clamp(x1, 0, masks.w - 1), clamp(y1, 0, masks.h - 1));
    }

    private static final Map<SpriteContents, Masks> PINNED = new ConcurrentHashMap<>();

    /**
     * Build and pin the sprite's mask; pinned masks take precedence over the shared cache.
     */
    public static void prime(SpriteContents contents) {
        // Builds the mask now and replaces any earlier pinned mask for these contents.
        PINNED.put(contents, build(contents));
    }

    // drop all pinned masks
    public static void unpin() {
        PINNED.clear();
    }

    /** Cached alpha masks for the sprite, pinned ones first. */
    private static Masks masks(SpriteContents contents) {
        // A pinned mask is returned even if a different mask was cached in MASKS earlier.
        Masks pinned = PINNED.get(contents);
        if (pinned != null) return pinned;
        return MASKS.computeIfAbsent(contents, DecoTranslucency::build);
    }

    private static Masks build(SpriteContents contents) {
        try {
            // The mask is built from the image kept by the accessor mixin; a missing image gives
            // NONE.
            NativeImage image = ((SpriteContentsAccessor) contents).decocraft$originalImage();
            if (image == null) return NONE;
            // every frame's alpha is merged into one per-pixel mask
            int fw = contents.width();
            int fh = contents.height();
            // A 16x64 image with 16x16 frames gives 1 column and 4 frames at y offsets 0, 16, 32
            // and 48.
            int cols = Math.max(1, image.getWidth() / fw);
            int frames = cols * Math.max(1, image.getHeight() / fh);
            byte[] flags = new byte[fw * fh];
            for (int f = 0; f < frames; f++) {
                int ox = (f % cols) * fw;
                int oy = (f / cols) * fh;
                for (int y = 0; y < fh; y++) {
                    for (int x = 0; x < fw; x++) {
                        int alpha = image.getPixel(ox + x, oy + y) >>> 24;
                        int i = y * fw + x;
                        // Flags are OR'd over all frames, so a pixel counts as partial, open or
                        // seen if it is in any frame.
                        flags[i] |= (byte) ((alpha >= 16 && alpha <= 239 ? PARTIAL : 0)
                            | (alpha <= 239 ? OPEN : 0) | (alpha >= 16 ? SEEN : 0));
                    }
                }
            }
            return new Masks(fw, fh, flags);
        } catch (IllegalStateException alreadyClosed) {
            return NONE;
        }
    }

    /**
     * When min exceeds max, which happens for a sprite of zero width, this returns max.
     */
    private static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
