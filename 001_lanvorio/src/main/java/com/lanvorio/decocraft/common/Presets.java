/*
 * Expands preset references inside model-definition JSON. The preset table is loaded once, on
 * first demand, from presets.json and stays cached. resolve walks a root object's "models" array
 * and swaps each entry that names a known preset for that preset overlaid with the entry. over
 * does that overlay on a copy, so the cached presets stay untouched while they are shared by many
 * entries.
 */
package com.lanvorio.decocraft.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.utils.JsonParser;

import java.util.Map;

/**
 * Named preset config groups, so a model entry can say {@code "preset": name} instead of
 * repeating shared data. A preset is an overlay: the entry's own fields win, objects merge
 * key by key, anything else replaces, arrays included.
 *
 * <p>Presets do not build on one another.
 */
public final class Presets {

    private Presets() {
    }

    /** Entry identity: these belong in each entry, the build's scripts never look in presets. */
    private static final String[] ENTRY_ONLY = {"name", "decoref", "model", "material"};

    /**
     * Stays null until the first all() call; after that, the same map is returned for the life of
     * the process.
     */
    private static Map<String, JsonObject> presets;

    /**
     * synchronized so concurrent first callers cannot both parse the file; the null check makes
     * every later call a plain return.
     */
    private static synchronized Map<String, JsonObject> all() {
        if (presets == null) {
            presets = JsonParser.parseNamed("assets/decocraft/presets.json", "presets");
            for (Map.Entry<String, JsonObject> e : presets.entrySet()) {
                if (e.getValue().has("preset")) {
                    Decocraft.LOGGER.error("Preset \"{}\" names a preset itself (\"{}\"): presets do not build on one another, it is used without",
                        e.getKey(), e.getValue().get("preset"));
                    // The nested "preset" key is deleted from the cached object, so the preset
                    // applies with its own fields only and never pulls in a second one.
                    e.getValue().remove("preset");
                }
                // These fields only draw a warning and stay in the preset, so they are still
                // copied into the entries that use it.
                for (String field : ENTRY_ONLY) {
                    if (e.getValue().has(field)) {
                        Decocraft.LOGGER.warn("Preset \"{}\" sets \"{}\": that belongs in each entry, the build's scripts do not look in presets", e.getKey(), field);
                    }
                }
            }
            if (!presets.isEmpty()) {
                Decocraft.LOGGER.info("Loaded {} presets", presets.size());
            }
        }
        return presets;
    }

    /**
     * Replace every {@code "preset": name} entry in the root's "models" array with the named
     * preset under it. Entries naming an unknown preset are kept as written.
     */
    public static void resolve(JsonElement root, String file) {
        // Anything other than an object root, or a root without a "models" array, is left
        // unchanged.
        if (root == null || !root.isJsonObject()) return;
        JsonElement models = root.getAsJsonObject().get("models");
        if (models == null || !models.isJsonArray()) return;
        JsonArray entries = models.getAsJsonArray();
        for (int i = 0; i < entries.size(); i++) {
            if (!entries.get(i).isJsonObject()) continue;
            JsonObject entry = entries.get(i).getAsJsonObject();
            JsonElement named = entry.get("preset");
            if (named == null || named.isJsonNull()) continue;
            // A name that is not a JSON primitive, such as an object or array, becomes null and is
            // reported as unknown, just like a missing name; all() is reached only when a name
            // exists.
            String name = named.isJsonPrimitive() ? named.getAsString() : null;
            // The same lookup also produces the error for a missing name; the entry is then left
            // exactly as written, including its "preset" key.
            JsonObject preset = name == null ? null : all().get(name);
            if (preset == null) {
                Decocraft.LOGGER.error("Entry \"{}\" in {} names the preset {}, which no presets.json has: it is loaded as written",
                    entry.has("decoref") ? entry.get("decoref").getAsString() : "#" + i, file, named);
                continue;
            }
            // The merged object replaces the entry in place and keeps the entry's own "preset"
            // field, because over copies every key of the entry.
            entries.set(i, over(preset, entry));
        }
    }

    /**
     * Lay {@code over} on a copy of {@code under}: nested objects merge recursively, any other
     * value from {@code over} replaces the one under it.
     */
    public static JsonObject over(JsonObject under, JsonObject over) {
        // Copying under first keeps the cached preset unchanged, although over's own values are
        // added without copying, so the result shares them with the entry.
        JsonObject out = under.deepCopy();
        for (Map.Entry<String, JsonElement> e : over.entrySet()) {
            JsonElement was = out.get(e.getKey());
            // Only object-with-object pairs recurse. For example, under
            // {"a":{"x":1,"y":2},"b":[1]} with over {"a":{"y":3},"b":[2]} gives
            // {"a":{"x":1,"y":3},"b":[2]}, and an explicit null in over also replaces.
            if (was != null && was.isJsonObject() && e.getValue().isJsonObject()) {
                out.add(e.getKey(), over(was.getAsJsonObject(), e.getValue().getAsJsonObject()));
            } else {
                out.add(e.getKey(), e.getValue());
            }
        }
        return out;
    }
}
