/*
 * Keeps a registry that maps each registered item material to a copy differing only in its item
 * render type, and rewrites quad lists so that matching quads carry the copy. add fills the map,
 * the soft overloads read it, and clear empties it. Lists come back unchanged while the map is
 * empty or DecoBlockRenderTypes.customPipelines() is false.
 */
package com.lanvorio.decocraft.client.render;

import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;

/**
 * Swaps the cutout and translucent item materials of registered quads for their soft render type variants.
 */
@Environment(EnvType.CLIENT)
public final class DecoGuiItems {

    private DecoGuiItems() {
    }

    /**
     * Keyed by the original material, so soft finds a quad's twin only when its materialInfo()
     * equals a registered key.
     */
    private static final Map<BakedQuad.MaterialInfo, BakedQuad.MaterialInfo> SOFT = new ConcurrentHashMap<>();

    public static void add(BakedQuad.MaterialInfo material) {
        RenderType layer = material.itemRenderType();
        // A material on any other sheet maps to null and is not registered, so add does nothing
        // for it.
        RenderType soft = layer == Sheets.translucentBlockItemSheet() ? DecoBlockRenderTypes.ITEM_SOFT_TRANSLUCENT
                : layer == Sheets.cutoutBlockItemSheet() ? DecoBlockRenderTypes.ITEM_SOFT_CUTOUT : null;
        if (soft != null) {
            // Adding the same material again replaces its twin with an equal one.
            SOFT.put(material, new BakedQuad.MaterialInfo(material.sprite(), material.layer(), soft,
                    material.itemGlintRenderType(), material.itemGlintSpecialRenderType(), material.tintIndex(),
                    material.shadeDirectionOverride(), material.lightEmission()));
        }
    }

    public static void clear() {
        SOFT.clear();
    }

    public static ItemQuads soft(ItemQuads quads) {
        List<BakedQuad> all = soft(quads.all());
        // Same identity means no quad in all() matched, so the original ItemQuads is returned
        // rather than a copy; otherwise solid and translucent are rewritten separately against the
        // same map.
        return all == quads.all() ? quads
                : new ItemQuads(all, soft(quads.solid()), soft(quads.translucent()));
    }

    public static List<BakedQuad> soft(List<BakedQuad> quads) {
        if (SOFT.isEmpty() || !DecoBlockRenderTypes.customPipelines()) {
            return quads;
        }
        List<BakedQuad> out = null;
        for (int i = 0, n = quads.size(); i < n; i++) {
            BakedQuad quad = quads.get(i);
            BakedQuad.MaterialInfo twin = SOFT.get(quad.materialInfo());
            if (twin != null) {
                // The list is copied on the first match only, so a list without registered
                // materials comes back as the same instance, which the ItemQuads overload tests by
                // identity.
                if (out == null) {
                    out = new ArrayList<>(quads);
                }
                out.set(i, new BakedQuad(quad.position0(), quad.position1(), quad.position2(), quad.position3(),
                        quad.packedUV0(), quad.packedUV1(), quad.packedUV2(), quad.packedUV3(), quad.direction(), twin));
            }
        }
        return out != null ? out : quads;
    }
}
