/*
 * Keeps a concurrent map from a block item material to a copy that uses deco's soft item render
 * type; add() fills it and clear() empties it. soft() walks a quad list and rebuilds each quad
 * whose material is registered, giving it the copy and keeping every other field. The result is a
 * new list only when at least one quad was changed.
 */
package com.lanvorio.decocraft.client.render;

import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;

/**
 * Redirects inventory-item quads from the cutout and translucent block item sheets to deco's
 * soft item render types. Each registered {@link BakedQuad.MaterialInfo} is mapped to a twin
 * that differs only in its item render type, and {@link #soft} swaps quads over to the twin.
 *
 * Off while the custom pipelines are unavailable.
 */
public final class DecoGuiItems {

    private DecoGuiItems() {
    }

    private static final Map<BakedQuad.MaterialInfo, BakedQuad.MaterialInfo> SOFT = new ConcurrentHashMap<>();

    /** registers a material on the translucent or cutout block item sheet; other materials are ignored */
    public static void add(final BakedQuad.MaterialInfo info) {
        final RenderType type = info.itemRenderType();
        // Matches the two block item sheets by reference; any other render type gives null, and
        // that material is not registered.
        final RenderType soft = type == Sheets.translucentBlockItemSheet()
                ? DecoBlockRenderTypes.ITEM_SOFT_TRANSLUCENT
                : type == Sheets.cutoutBlockItemSheet()
                        ? DecoBlockRenderTypes.ITEM_SOFT_CUTOUT
                        : null;
        if (soft != null) {
            SOFT.put(info, new BakedQuad.MaterialInfo(info.sprite(), info.layer(), soft,
                    info.tintIndex(), info.shade(), info.lightEmission()));
        }
    }

    /** forgets every registered material */
    public static void clear() {
        SOFT.clear();
    }

    /** the redirected quad list, or the original list when nothing in it is registered or the pipelines are off */
    public static List<BakedQuad> soft(final List<BakedQuad> quads) {
        // Returns at once when nothing is registered or the pipelines are off, so the list is not
        // even scanned.
        if (SOFT.isEmpty() || !DecoBlockRenderTypes.customPipelines()) {
            return quads;
        }
        // The copy is made on the first match only, so the input list is never modified. Example:
        // in 6 quads where only quad 2 is registered, a 6-element copy is made and only index 2 is
        // replaced.
        List<BakedQuad> out = null;
        for (int i = 0; i < quads.size(); i++) {
            final BakedQuad quad = quads.get(i);
            final BakedQuad.MaterialInfo twin = SOFT.get(quad.materialInfo());
            if (twin != null) {
                if (out == null) {
                    out = new ArrayList<>(quads);
                }
                out.set(i, new BakedQuad(
                        quad.position0(), quad.position1(), quad.position2(), quad.position3(),
                        quad.packedUV0(), quad.packedUV1(), quad.packedUV2(), quad.packedUV3(),
                        quad.direction(), twin, quad.bakedNormals(), quad.bakedColors()));
            }
        }
        return out != null ? out : quads;
    }
}
