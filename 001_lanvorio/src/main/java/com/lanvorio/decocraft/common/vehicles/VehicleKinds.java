/*
 * Keeps a registry of vehicle kinds read from JSON resources and resolves each vehicle entry
 * against it. load must run before resolve, or every lookup falls back to code defaults. resolve
 * returns a fresh copy with the entry's overrides set by reflection, so registered kinds stay
 * unchanged.
 */
package com.lanvorio.decocraft.common.vehicles;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.Decocraft;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Vehicle kinds loaded from JSON resources, by name. */
public final class VehicleKinds {
    private VehicleKinds() {}

    /**
     * A file read later that uses the same key replaces the earlier kind; insertion order keeps
     * the logged key list in load order.
     */
    private static final Map<String, VehicleKind> KINDS = new LinkedHashMap<>();
    private static final Gson GSON = new Gson();

    private static class File {
        Map<String, VehicleKind> kinds;
    }

    /** Loads every {@code location} across the classpath. */
    public static void load(String location) {
        try {
            // getResources returns every match on the classpath, so several jars can each add
            // kinds.
            Enumeration<URL> resources = VehicleKinds.class.getClassLoader().getResources(location);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (InputStreamReader reader = new InputStreamReader(url.openStream())) {
                    File file = GSON.fromJson(reader, File.class);
                    // An empty file, or one with no kinds key, is skipped.
                    if (file == null || file.kinds == null) continue;
                    for (var e : file.kinds.entrySet()) {
                        // The map key sets the name, replacing any name given in the JSON body.
                        e.getValue().name = e.getKey();
                        KINDS.put(e.getKey(), e.getValue());
                    }
                }
            }
            Decocraft.LOGGER.debug("Loaded {} vehicle kinds: {}", KINDS.size(), KINDS.keySet());
        } catch (Exception e) {
            // One failing resource stops the remaining ones from loading, but kinds already read
            // stay registered.
            Decocraft.LOGGER.error("Failed to load vehicle kinds from {}: {}", location, e.getMessage(), e);
        }
    }

    /**
     * Resolves a vehicle entry's kind, defaulting to {@code bike}. The entry is
     * either a kind name or an object whose {@code kind} names the base and
     * whose other keys override the kind's fields by name.
     */
    public static VehicleKind resolve(JsonElement vehicle, String entryName) {
        if (vehicle == null || !vehicle.isJsonObject()) {
            // A string such as "car" names the kind directly; null, a JSON null or an array falls
            // back to bike.
            return fallback(vehicle != null && vehicle.isJsonPrimitive() ? vehicle.getAsString() : "bike", entryName);
        }
        JsonObject obj = vehicle.getAsJsonObject();
        // Without a kind key the base is bike.
        String base = obj.has("kind") ? obj.get("kind").getAsString() : "bike";
        VehicleKind kind = fallback(base, entryName);
        for (var e : obj.entrySet()) {
            if (e.getKey().equals("kind")) continue;
            try {
                // Keys must match public field names exactly, so "max_speed": 0.8 overrides that
                // field; kind was skipped above.
                Field f = VehicleKind.class.getField(e.getKey());
                // Read as the kinds file reads it, with the field's own adapter (a locomotion may be
                // one string), then copied over.
                JsonObject one = new JsonObject();
                one.add(e.getKey(), e.getValue());
                f.set(kind, f.get(GSON.fromJson(one, VehicleKind.class)));
            } catch (NoSuchFieldException ex) {
                Decocraft.LOGGER.warn("Vehicle entry {} overrides unknown kind field '{}'", entryName, e.getKey());
            } catch (Exception ex) {
                // A bad value leaves that field at the base kind's value, and the remaining keys
                // still apply.
                Decocraft.LOGGER.warn("Vehicle entry {} has a bad value for '{}': {}", entryName, e.getKey(), ex.getMessage());
            }
        }
        return kind;
    }

    /** A copy of the named kind, or code defaults for one that is not there. */
    private static VehicleKind fallback(String name, String entryName) {
        VehicleKind kind = KINDS.get(name);
        if (kind == null) {
            Decocraft.LOGGER.warn("Vehicle entry {} names unknown kind '{}', using defaults", entryName, name);
            kind = new VehicleKind();
            // The requested name is kept, so the defaulted kind still reports what the entry asked
            // for.
            kind.name = name;
            return kind;
        }
        // Returning a copy keeps the overrides in resolve from changing the shared registered
        // kind.
        return kind.copy();
    }
}
