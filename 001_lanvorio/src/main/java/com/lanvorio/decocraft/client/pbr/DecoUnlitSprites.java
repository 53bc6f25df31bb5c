/*
 * Decides for each block entry whether its sprite name gets the unlit suffix, and collects the
 * materials that need such a sprite. texture() is the per-entry lookup, isUnlit() holds the rule,
 * and unlitMaterials() builds the list for sprite creation. unlitMaterials() also drops the cached
 * set of lit materials, so that set is rebuilt from the current ModuleBlocks.MAT_TO_ENTRY on the
 * next isUnlit() call.
 */
package com.lanvorio.decocraft.client.pbr;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoLight;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Unlit variants of the deco sprite set. An unlit sprite is named after its material with
 * {@link #SUFFIX} appended; this class decides which entries draw with it and which
 * materials need such a variant.
 *
 * Namespaced materials (those containing {@code ':'}) never get an unlit variant. An entry's
 * explicit emissive flag, where set, decides; otherwise the lighting fallback applies.
 */
public final class DecoUnlitSprites {

    public static final String SUFFIX = "_deco_unlit";

    /** built lazily on first use, and dropped again by {@link #unlitMaterials} */
    private static volatile @Nullable Set<String> litMaterials;

    private DecoUnlitSprites() {
    }

    /** the sprite an entry draws with: its unlit variant where {@link #isUnlit} holds, else its own */
    public static @Nullable String texture(final JsonContainer.@Nullable Entry entry) {
        return DecoUnlitSprites.texture(entry, false);
    }

    /**
     * An entry's sprite; with {@code off} set, every entry with a non-namespaced material uses its
     * unlit variant. Null without an entry or material.
     */
    public static @Nullable String texture(final JsonContainer.@Nullable Entry entry, final boolean off) {
        if (entry == null || entry.material == null) {
            return null;
        }
        // With off set, explicit emissive flags and lighting are ignored: material "lamp" becomes
        // "lamp_deco_unlit", while "mod:lamp" stays as it is.
        final boolean unlit = off ? !entry.material.contains(":") : DecoUnlitSprites.isUnlit(entry);
        return unlit ? entry.material + SUFFIX : entry.material;
    }

    /**
     * Whether an entry's model goes unlit: explicitly through its emissive flag, or, where that is
     * unset, when it has no lighting of its own but shares its material with a lit, non-toggling entry.
     */
    public static boolean isUnlit(final JsonContainer.Entry entry) {
        if (entry.material == null || entry.material.contains(":")) {
            return false;
        }
        // An explicit flag wins: emissive false means unlit, and emissive true means lit, whatever
        // the entry's lighting.
        if (entry.emissive != null) {
            return !entry.emissive;
        }
        // Example: an entry with no emissive flag and lighting 0, sharing material "x" with a
        // non-toggling entry of lighting 15, is unlit; with lighting 1 it would not be.
        return entry.lighting <= 0 && DecoUnlitSprites.litMaterials().contains(entry.material);
    }

    /** The materials that need an unlit sprite: those of unlit entries and of toggling lights. */
    public static Set<String> unlitMaterials() {
        // drop the cached set so it is rebuilt from the current entries
        DecoUnlitSprites.litMaterials = null;
        final Set<String> out = new HashSet<>();
        for (final JsonContainer.Entry entry : ModuleBlocks.MAT_TO_ENTRY.values()) {
            // Toggling lights need the variant even when they are not unlit themselves; && binds
            // tighter than ||, so the namespace check applies only to that second case.
            if (DecoUnlitSprites.isUnlit(entry) || DecoLight.toggles(entry) && !entry.material.contains(":")) {
                out.add(entry.material);
            }
        }
        return out;
    }

    /** what {@link #SUFFIX} was appended to */
    public static String base(final String name) {
        // Example: "lamp_deco_unlit" gives "lamp"; a name without the suffix comes back unchanged.
        return name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : name;
    }

    /** Materials of entries that give off light and cannot be toggled. */
    private static Set<String> litMaterials() {
        Set<String> lit = DecoUnlitSprites.litMaterials;
        if (lit == null) {
            lit = new HashSet<>();
            for (final JsonContainer.Entry entry : ModuleBlocks.MAT_TO_ENTRY.values()) {
                // Entries without a material are skipped, so the set never holds null.
                if (entry.lighting > 0 && entry.material != null && !DecoLight.toggles(entry)) {
                    lit.add(entry.material);
                }
            }
            DecoUnlitSprites.litMaterials = lit;
        }
        return lit;
    }
}
