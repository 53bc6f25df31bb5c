/*
 * Holds the handling settings for one vehicle kind, which Gson fills from field names, with the
 * code defaults kept for any key left out. copy duplicates every public instance field by
 * reflection, so per-entry overrides leave the registered kind alone. The locomotion adapter lets
 * JSON give a single mode or a list, and surface maps the block below to a factor through regex
 * patterns cached for all kinds.
 */
package com.lanvorio.decocraft.common.vehicles;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * A vehicle kind: how a ridden deco entity handles, keyed by kind name.
 * Public fields are read from JSON by their names.
 */
public class VehicleKind {
    /** The kind's key, set from the data key on load. */
    public String name;
    /** Locomotion modes; JSON accepts a single string or an array. */
    @JsonAdapter(LocomotionAdapter.class)
    public List<String> locomotion = List.of("ground");

    /**
     * Gson keeps these initial values for keys the JSON omits, because the class has a no-arg
     * constructor that runs them.
     */
    public float max_speed = 0.5f;
    public float max_reverse = 0.15f;
    public float acceleration = 0.012f;
    public float brake = 0.02f;
    public float coast = 0.004f;
    public float drag = 0.02f;
    public float turn_drag = 0.02f;
    public float steer_angle = 35f;
    public float steer_rate = 6f;
    public float look_range = 60f;
    public float look_dead_zone = 3f;
    public String steer = "both";
    public float lean = 0f;
    public float step_height = 1f;
    public float gravity = 0.04f;
    public int park_delay = 60;
    public float pedal_ratio = 0.4f;
    public float pedal_stroke = 1f;
    public float stance = 0f;
    public boolean rider_pose = false;
    public float rider_waist = 0f;
    public float[] rider_arms = {0f, 0f};
    public float[] rider_legs = {0f, 0f};
    public float[] rider_leg_swing = {0f, 0f};
    public boolean rider_pitch = false;
    public float rider_twist = 0f;
    public float rider_stride = 0f;
    public boolean rider_walk = false;
    public boolean first_person_body = false;
    public boolean water_only = false;
    public float lay = 0f;
    public float[] lay_pivot = {0f, 0f};
    public float spin = 0f;
    public float handlebar_ratio = 1f;
    public float width = 0f;
    public float yaw_rate = 3f;
    public float climb = 0.25f;
    public float climb_accel = 0.02f;
    public float look_climb = 0f;
    public float sprint_boost = 2f;
    public String sprint_on = null;
    public boolean rack = false;
    public float look_level = 8f;
    public float hover_height = 0f;
    public float[] hover_bob = {0f, 60f};
    public float sink = 0.15f;
    public float hover_pitch = 12f;
    public float takeoff_speed = 0.5f;
    public float max_pitch = 35f;
    public float pitch_rate = 1.5f;
    public float draft = 0.4f;
    public float buoyancy = 0.08f;
    public float bob = 0.03f;

    /** A copy with its own locomotion list; other arrays and maps stay shared. */
    public VehicleKind copy() {
        VehicleKind c = new VehicleKind();
        // getFields lists only public fields, so private state such as PATTERNS is never copied,
        // and the static check skips anything class-wide.
        for (Field f : VehicleKind.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()))
                try { f.set(c, f.get(this)); } catch (IllegalAccessException ignored) {}
        }
        // The loop copied the list reference, so it is replaced here with a fresh list.
        c.locomotion = new ArrayList<>(locomotion);
        return c;
    }

    /** Reads a JSON array of strings; a bare string becomes one element, null an empty list. */
    public static class LocomotionAdapter extends TypeAdapter<List<String>> {
        @Override public void write(JsonWriter out, List<String> value) throws IOException {
            // Null is written as an empty array, so a round trip turns null into an empty list.
            out.beginArray();
            if (value != null) for (String s : value) out.value(s);
            out.endArray();
        }
        @Override public List<String> read(JsonReader in) throws IOException {
            List<String> out = new ArrayList<>();
            if (in.peek() == JsonToken.BEGIN_ARRAY) {
                in.beginArray();
                while (in.hasNext()) out.add(in.nextString());
                in.endArray();
            } else if (in.peek() == JsonToken.NULL) {
                in.nextNull();
            } else {
                // Any other token is read as a string; JsonReader also turns a number into its
                // text, so 5 becomes "5".
                out.add(in.nextString());
            }
            return out;
        }
    }

    /**
     * Gson fills one of these per entry in particles; keys left out keep the defaults shown, such
     * as every = 2.
     */
    public static class Particle {
        public String particle;
        public float min_speed = 0;
        public float max_speed = 1000;
        public String on = null;
        public boolean ridden = true;
        public float[][] at = {{0, 0, 0}};
        public int every = 2;
    }

    /* ---- Surfaces: the ground below sets the footing ---- */

    /** Compiled block-id patterns, by source text. */
    private static final Map<String, Pattern> PATTERNS
            = new ConcurrentHashMap<>();

    /** True when the block id matches the regex; an empty or null pattern matches anything. */
    public static boolean groundMatches(String pattern, String blockId) {
        if (pattern == null || pattern.isEmpty()) return true;
        if (blockId == null) return false;
        // Each pattern text is compiled once and shared across kinds and threads; find matches
        // anywhere in the id, so "stone" matches "minecraft:cobblestone" unless anchored, and an
        // invalid regex throws PatternSyntaxException.
        return PATTERNS.computeIfAbsent(pattern, Pattern::compile)
                .matcher(blockId).find();
    }

    /** The factor for the given block: first matching {@code surfaces} regex wins, else 1. */
    public float surface(String blockId) {
        // Entries are tried in JSON order, so more specific patterns must come first, and an empty
        // key acts as a catch-all; with no surfaces every block gives 1.
        if (surfaces != null) for (var e : surfaces.entrySet()) {
            if (groundMatches(e.getKey(), blockId)) return e.getValue();
        }
        return 1f;
    }
    /** Block-id regex → factor, first match wins. */
    public LinkedHashMap<String, Float> surfaces = null;
    public Particle[] particles = null;
}
