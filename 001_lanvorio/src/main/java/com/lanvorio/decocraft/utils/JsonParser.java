/*
 * Finds and reads JSON resources that may exist in several copies on the class loader: one from
 * the base mod, others from packs or a bundling megapack. Before any copy is used, skipped() drops
 * copies from packs whose whole content list is also in the megapack's list. That set, like the
 * bundled pack ids, is computed once on first use and cached in a volatile field. Readers then
 * take one preferred copy, list every copy with the base mod's first, or merge entries across
 * copies: parseNamed and parseGroups let later copies overwrite a name, while parseDecocraft keeps
 * the first entry per id.
 */
package com.lanvorio.decocraft.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.DecoException;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.Presets;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonParser {

    // A file whose location marks the assets root of the base mod.
    private static final String BASE_MARKER = "assets/decocraft/decocraft_logo.png";

    // The megapack's bundle file, listing the packs bundled into it.
    public static final String BUNDLE_MARKER = "assets/decocraft/bundle.json";

    /**
     * Path of each pack's content list, a JSON array of file names; skippedRoots compares these
     * lists across roots.
     */
    private static final String CONTENT_LIST = "assets/decocraft/decocraft.json";

    // Roots of the packs to ignore: those whose whole content list is also in the megapack
    // (resolved once from the marker and the content lists of all the packs).
    private static volatile Set<String> skippedRoots;

    /**
     * Cached result of bundledPacks; like skippedRoots it is filled without locking, so concurrent
     * first calls may each compute a set, but each publishes a complete one.
     */
    private static volatile Set<String> bundledPacks;

    /** Opens the preferred copy of a resource, or null if it does not exist. */
    public static InputStream openPreferred(String location) throws IOException {
        URL chosen = preferredUrl(location);
        return chosen == null ? null : chosen.openStream();
    }

    /**
     * The first copy of a resource from outside the base mod, if there is one, otherwise the first
     * copy found; copies from packs ignored by resolution are left out (null if there is none).
     */
    public static URL preferredUrl(String location) throws IOException {
        ClassLoader loader = JsonParser.class.getClassLoader();
        String baseRoot = baseRoot(loader);
        URL first = null;
        URL pack = null;

        Enumeration<URL> all = loader.getResources(location);
        while (all.hasMoreElements()) {
            URL url = all.nextElement();
            if (skipped(url, location)) {
                continue; // its pack is bundled in the megapack
            }
            if (first == null) {
                first = url;
            }
            // When the base root is unknown no copy counts as a pack, so the first non-skipped
            // copy is returned.
            if (pack == null && baseRoot != null && !url.toString().startsWith(baseRoot)) {
                pack = url;
            }
        }
        return pack != null ? pack : first;
    }

    /** The assets root that a given copy of a resource sits under (the resource path stripped off). */
    public static String rootOf(URL url, String location) {
        String at = url.toString();
        // A URL ending in the location loses that suffix, leaving the root that other copies in
        // the same pack share; a URL that does not end in it is returned whole and so matches no
        // root.
        return at.endsWith(location) ? at.substring(0, at.length() - location.length()) : at;
    }

    /** The assets root of the base mod, used to tell packs and base apart (null if not found). */
    private static String baseRoot(ClassLoader loader) {
        // getResource returns a single copy of the marker, so only one root is ever treated as the
        // base mod.
        URL marker = loader.getResource(BASE_MARKER);
        if (marker == null) {
            return null;
        }
        String at = marker.toString();
        return at.substring(0, at.length() - BASE_MARKER.length());
    }

    /**
     * The roots of packs (other than the base mod and the megapack itself) whose non-empty content
     * list is entirely contained in the megapack's content list, so resolution is free to ignore them.
     */
    private static Set<String> skippedRoots() {
        // The volatile field is read once into a local so the check and the return see the same
        // set.
        Set<String> skipped = skippedRoots;
        if (skipped != null) {
            return skipped;
        }
        // An empty set is cached when there is no megapack marker or the lookup fails, so from
        // then on no pack is skipped and the lookup is not retried.
        skipped = new HashSet<>();
        try {
            ClassLoader loader = JsonParser.class.getClassLoader();
            URL marker = loader.getResource(BUNDLE_MARKER);
            if (marker != null) {
                String bundleRoot = rootOf(marker, BUNDLE_MARKER);
                String baseRoot = baseRoot(loader);

                Map<String, Set<String>> lists = new LinkedHashMap<>();
                Enumeration<URL> all = loader.getResources(CONTENT_LIST);
                while (all.hasMoreElements()) {
                    URL url = all.nextElement();
                    try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        String[] files = new Gson().fromJson(reader, String[].class);
                        // Lists are keyed by root; a list that cannot be read is left out entirely
                        // and its pack is never skipped, while a list parsing to null is stored as
                        // an empty set.
                        lists.put(rootOf(url, CONTENT_LIST),
                                files == null ? Set.of() : new LinkedHashSet<>(List.of(files)));
                    } catch (Exception e) {
                        Decocraft.LOGGER.error("Could not read {}: {}", url, e.toString());
                    }
                }

                // If the megapack's own list was unreadable, bundled is empty and every non-empty
                // list fails the containment test below, so nothing is skipped.
                Set<String> bundled = lists.getOrDefault(bundleRoot, Set.of());
                for (Map.Entry<String, Set<String>> list : lists.entrySet()) {
                    String root = list.getKey();
                    if (root.equals(bundleRoot) || (baseRoot != null && root.startsWith(baseRoot))) {
                        continue; // the megapack itself and the base mod are never skipped
                    }
                    // For example, with a megapack list of a, b and c, a pack listing a and b is
                    // skipped, a pack listing a and d is kept, and a pack with an empty list is
                    // kept.
                    if (list.getValue().isEmpty() || !bundled.containsAll(list.getValue())) {
                        continue; // some of its content is not in the megapack: it must be read
                    }
                    skipped.add(root);
                    Decocraft.LOGGER.warn("{} is in the megapack: its separate copy is skipped (it can be removed)", root);
                }
            }
        } catch (IOException e) {
            Decocraft.LOGGER.error("Could not look for the megapack: {}", e.toString());
        }
        skippedRoots = skipped;
        return skipped;
    }

    /** True if the copy of a resource belongs to a pack ignored by resolution. */
    public static boolean skipped(URL url, String location) {
        // The first call, from whichever reader runs first, triggers the scan of every content
        // list.
        return skippedRoots().contains(rootOf(url, location));
    }

    /** The pack ids listed under "packs" in the megapack's bundle file. */
    public static Set<String> bundledPacks() {
        Set<String> packs = bundledPacks;
        if (packs != null) {
            return packs;
        }
        // Cached even when empty or partly filled: a failure partway through the array keeps the
        // ids already added, and a missing marker or a read error is not retried.
        packs = new HashSet<>();
        URL marker = JsonParser.class.getClassLoader().getResource(BUNDLE_MARKER);
        if (marker != null) {
            try (InputStreamReader reader = new InputStreamReader(marker.openStream(), StandardCharsets.UTF_8)) {
                JsonElement root = com.google.gson.JsonParser.parseReader(reader);
                // A packs member that is not an array, or an element that is itself an object or
                // array, throws inside the try and is only logged.
                if (root.isJsonObject() && root.getAsJsonObject().get("packs") != null) {
                    for (JsonElement id : root.getAsJsonObject().getAsJsonArray("packs")) {
                        packs.add(id.getAsString());
                    }
                }
            } catch (Exception e) {
                Decocraft.LOGGER.error("Could not read {}: {}", marker, e.toString());
            }
        }
        bundledPacks = packs;
        return packs;
    }

    /** All the loaded copies of a resource that are not skipped, the base mod's first. */
    public static List<URL> copies(String location) {
        // Base copies are inserted at the front, so if several base copies exist the last one
        // found comes first; pack copies keep the class loader's order.
        List<URL> copies = new ArrayList<>();
        try {
            ClassLoader loader = JsonParser.class.getClassLoader();
            String baseRoot = baseRoot(loader);
            Enumeration<URL> resources = loader.getResources(location);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                if (skipped(url, location)) {
                    continue; // its pack is bundled in the megapack
                }
                if (baseRoot != null && url.toString().startsWith(baseRoot)) {
                    copies.add(0, url);
                } else {
                    copies.add(url);
                }
            }
        } catch (IOException e) {
            Decocraft.LOGGER.error("Could not look for {}: {}", location, e.toString());
        }
        return copies;
    }

    /**
     * Accumulates named objects across every loaded copy of a file found at {@code location}: each copy
     * is expected to hold, under {@code key}, an object whose entries map a name to an object (kept
     * whole, for the loader to parse). Copies are read base first, across packs: entries accumulate by
     * name, a later copy overwriting an earlier one that defines the same name. A copy lacking
     * a usable {@code key} is reported and contributes nothing.
     */
    public static Map<String, JsonObject> parseNamed(String location, String key) {
        // The LinkedHashMap keeps names in the order first seen; an overwriting copy replaces the
        // value but not the position.
        Map<String, JsonObject> merged = new LinkedHashMap<>();
        try {
            ClassLoader loader = JsonParser.class.getClassLoader();
            String baseRoot = baseRoot(loader);
            List<URL> copies = new ArrayList<>();
            Enumeration<URL> resources = loader.getResources(location);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                if (skipped(url, location)) {
                    continue; // its pack is bundled in the megapack
                }
                if (baseRoot != null && url.toString().startsWith(baseRoot)) {
                    copies.add(0, url);
                } else {
                    copies.add(url);
                }
            }
            // For example, if the base defines lamp then chair and a pack defines lamp, the result
            // holds the pack's lamp and the base chair, in the order lamp, chair.
            for (URL url : copies) {
                try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement root = com.google.gson.JsonParser.parseReader(reader);
                    JsonElement named = root.isJsonObject() ? root.getAsJsonObject().get(key) : null;
                    // A root that is not an object, or a key that is missing or not an object,
                    // gives the same error and skips the copy.
                    if (named == null || !named.isJsonObject()) {
                        Decocraft.LOGGER.error("{} has no \"{}\" object: nothing read from it", url, key);
                        continue;
                    }
                    for (Map.Entry<String, JsonElement> e : named.getAsJsonObject().entrySet()) {
                        if (e.getValue().isJsonObject()) {
                            merged.put(e.getKey(), e.getValue().getAsJsonObject());
                        } else {
                            Decocraft.LOGGER.error("\"{}\" in {} is not an object: left out", e.getKey(), url);
                        }
                    }
                } catch (Exception e) {
                    // A failure on one copy is logged and the remaining copies are still read.
                    Decocraft.LOGGER.error("Could not read {}: {}", url, e.toString());
                }
            }
        } catch (IOException e) {
            Decocraft.LOGGER.error("Could not look for {}: {}", location, e.toString());
        }
        return merged;
    }

    /**
     * Collects the union of the file names listed in every non-skipped copy, in class loader order
     * rather than base first; a repeated name keeps its first position.
     */
    public static String[] parseFiles(String location) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        Set<String> allFiles = new LinkedHashSet<>();
        try {
            Enumeration<URL> resources = JsonParser.class.getClassLoader().getResources(location);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                if (skipped(url, location)) {
                    continue; // its pack is bundled in the megapack
                }
                // An IOException on any copy jumps to the outer catch, ending the scan with
                // whatever names were collected so far.
                try (InputStream stream = url.openStream();
                        InputStreamReader reader = new InputStreamReader(stream)) {
                    String[] files = gson.fromJson(reader, String[].class);
                    if (files != null) {
                        for (String file : files) {
                            allFiles.add(file);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Decocraft.LOGGER.warn("Could not list or read the content files", e);
        }
        // Throws when no copy lists anything, which includes the case where copies exist but all
        // are empty or null.
        if (allFiles.isEmpty()) {
            throw new DecoException("Could not find or parse: " + location);
        }
        return allFiles.toArray(new String[0]);
    }

    /** One parsed copy of a file, with the URL it was read from. */
    public record Copy(URL url, JsonContainer container) {}

    /**
     * Each loaded copy of a file parsed on its own, base first; a copy that fails to parse
     * is reported and left out.
     */
    public static List<Copy> parseDecocraftCopies(String location) {
        // Unlike parseCopy, a copy that fails is logged and left out instead of aborting the whole
        // call, and a copy that binds to null is dropped without a message.
        List<Copy> out = new ArrayList<>();
        for (URL url : copies(location)) {
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonElement root = com.google.gson.JsonParser.parseReader(reader);
                // The tree passes through Presets.resolve and JsonContainer.unpackMaterials before
                // Gson binds it, the same order parseCopy uses.
                Presets.resolve(root, location);
                JsonContainer.unpackMaterials(root);
                JsonContainer container = new Gson().fromJson(root, JsonContainer.class);
                if (container != null) {
                    out.add(new Copy(url, container));
                }
            } catch (Exception e) {
                Decocraft.LOGGER.error("Problem reading {}", url, e);
            }
        }
        return out;
    }

    public static JsonContainer parseDecocraft(String location) {
        // All the copies of the file that are not skipped, starting with the preferred one.
        List<URL> copies = new ArrayList<>();
        try {
            // The preferred copy goes first; the enumeration yields it again, so copies are
            // compared by URL string to avoid reading it twice.
            URL preferred = preferredUrl(location);
            if (preferred == null) {
                return null; // does not exist anywhere
            }
            copies.add(preferred);
            Enumeration<URL> all = JsonParser.class.getClassLoader().getResources(location);
            while (all.hasMoreElements()) {
                URL url = all.nextElement();
                if (!skipped(url, location)
                        && copies.stream().noneMatch(c -> c.toString().equals(url.toString()))) {
                    copies.add(url);
                }
            }
        } catch (IOException e) {
            Decocraft.LOGGER.error("Problem reading {}", location, e);
            throw new DecoException("Error! Problem reading " + location);
        }

        // Entries accumulate across every copy; for a shared id the entry read first wins
        JsonContainer joined = null;
        // The first copy's container becomes the result, so every field other than models and
        // bounding_boxes comes from the preferred copy alone; parseCopy throws on any bad copy,
        // aborting the whole merge.
        for (URL copy : copies) {
            JsonContainer one = parseCopy(copy, location);
            if (joined == null) {
                joined = one;
            } else {
                joined.models = withNew(joined.models, one.models);
                joined.bounding_boxes = withNew(joined.bounding_boxes, one.bounding_boxes);
            }
        }
        return joined;
    }

    /**
     * Appends to have the entries of more whose id is not yet present, the id being decoref or
     * else String.valueOf(material). For example, have [x] and more [x, y] give [x, y] with the
     * original x kept. Entries without a decoref whose material converts to the same string share
     * one id, and duplicates already inside have are all kept.
     */
    private static JsonContainer.Entry[] withNew(JsonContainer.Entry[] have, JsonContainer.Entry[] more) {
        if (more == null || more.length == 0) {
            return have;
        }
        if (have == null) {
            return more;
        }
        Set<String> ids = new HashSet<>();
        for (JsonContainer.Entry e : have) {
            if (e != null) {
                ids.add(e.decoref != null ? e.decoref : String.valueOf(e.material));
            }
        }
        List<JsonContainer.Entry> out = new ArrayList<>(Arrays.asList(have));
        for (JsonContainer.Entry e : more) {
            // ids.add returns false for an id already seen, which also drops repeats inside more
            // after their first occurrence.
            if (e != null && ids.add(e.decoref != null ? e.decoref : String.valueOf(e.material))) {
                out.add(e);
            }
        }
        return out.toArray(new JsonContainer.Entry[0]);
    }

    /**
     * Any failure opening or parsing is wrapped in a DecoException, and a container that binds to
     * null is an error as well.
     */
    private static JsonContainer parseCopy(URL copy, String location) {
        JsonContainer models = null;
        try {
            InputStream stream = copy.openStream();
            if (stream == null) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonElement root = com.google.gson.JsonParser.parseReader(reader);
                Presets.resolve(root, location);
                JsonContainer.unpackMaterials(root);
                models = new Gson().fromJson(root, JsonContainer.class);
            }
        } catch (Exception e) {
            Decocraft.LOGGER.error("Problem reading {}", location, e);
            throw new DecoException("Error! Problem reading " + location);
        }

        if (models == null) {
            throw new DecoException("Error! The number of models is null for: " + location);
        }
        return models;
    }

    public static Map<String, Map<String, String>> parseGroups(String location) {
        Gson gson = new GsonBuilder().create();

        // Each copy's top-level keys replace earlier ones whole through putAll, so a pack
        // redefining a group replaces all of its inner entries rather than adding to them; copies
        // are read in class loader order.
        Map<String, Map<String, String>> merged = new java.util.LinkedHashMap<>();
        try {
            Enumeration<URL> resources = JsonParser.class.getClassLoader().getResources(location);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                if (skipped(url, location)) {
                    continue; // its pack is bundled in the megapack
                }
                try (InputStream stream = url.openStream();
                        InputStreamReader reader = new InputStreamReader(stream)) {
                    // Gson reads into a raw Map here, so the inner values are whatever Gson
                    // produces for the JSON, not checked against the declared String types.
                    Map<String, Map<String, String>> groups = gson.fromJson(reader, Map.class);
                    if (groups != null) {
                        merged.putAll(groups);
                    }
                }
            }
        } catch (IOException e) {
            Decocraft.LOGGER.warn("Could not list or read the content files", e);
        }
        return merged;
    }

    /**
     * Reads only the preferred copy; a missing resource leaves model null and ends in the second
     * DecoException, while a load failure ends in the first.
     */
    public static BBModel parseModel(String location) {
        BBModel model = null;
        try {
            InputStream stream = openPreferred(location);
            if (stream != null) {
                BBModelLoader loader = new BBModelLoader();
                model = loader.loadModel(stream);
            }
        } catch (Exception e) {
            Decocraft.LOGGER.error("Problem reading the model {}", location, e);
            throw new DecoException("Error finding the bbmodel: " + location);
        }
        if (model == null) {
            throw new DecoException("Error loading BBModel from: " + location);
        }
        return model;
    }
}
