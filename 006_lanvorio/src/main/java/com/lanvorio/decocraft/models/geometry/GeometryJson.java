/*
 * Loads a geometry JSON file from disk into a tree of public-field classes using Gson.
 * GeometryMain holds Geometry entries, each Geometry has a Description and Bones, each Bone has
 * Cubes, and each Cube has a UV. The constructor reads and parses the whole file at once and
 * stores the result in model, so the object is fully populated as soon as it exists. A registered
 * deserializer lets a cube's uv be either a bare number array or an object keyed by face.
 */
package com.lanvorio.decocraft.models.geometry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Reader;
import java.lang.reflect.Type;

public class GeometryJson {
    public GeometryMain model;

    public GeometryJson(String file) {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        gsonBuilder.registerTypeAdapter(UV.class, new UVDeserializer());
        Gson gson = gsonBuilder.create();
        // Try-with-resources closes the reader whether or not parsing succeeds. An IOException is
        // rethrown unchecked with the file path attached, so callers need no throws clause; parse
        // errors from Gson pass through unchanged.
        try (Reader reader = new FileReader(file)) {
            model = gson.fromJson(reader, GeometryMain.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read geometry file: " + file, e);
        }
    }

    // Accepts either a plain box UV array or a per-face UV object
    private static class UVDeserializer implements JsonDeserializer<UV> {
        /**
         * A separate plain Gson is kept here because it has no UV adapter. Parsing UV.class
         * through it fills the face fields directly, whereas parsing through the registering Gson
         * or the context would call this deserializer again and recurse.
         */
        private final Gson gson = new Gson();

        @Override
        public UV deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            UV uv = new UV();
            // For example, [0, 16] gives uv.uv = {0, 16} with all six face fields left null.
            // {"north": {"uv": [0, 0], "uv_size": [16, 16]}} takes the else branch instead: north
            // is filled and uv.uv stays null.
            if (json.isJsonArray()) {
                uv.uv = gson.fromJson(json, Integer[].class);
            } else {
                // This replaces the empty UV created above with the one Gson builds from the
                // object's fields.
                uv = gson.fromJson(json, UV.class);
            }
            return uv;
        }
    }

    public static class Orientation {
        public int[] uv;
        public int[] uv_size;
    }

    public static class UV {
        public Orientation north;
        public Orientation east;
        public Orientation south;
        public Orientation west;
        public Orientation up;
        public Orientation down;
        public Integer[] uv;
    }

    public static class Cube {
        public float[] origin;
        public float[] size;
        public float[] pivot;
        public float[] rotation;
        public UV uv;
    }

    public static class Bone {
        public String name;
        public float[] pivot;
        public Cube[] cubes;
    }

    public static class Description {
        public String identifier;
        public int texture_width;
        public int texture_height;
        public float visible_bounds_width;
        public float visible_bounds_height;
        public float[] visible_bounds_offset;
    }

    public static class Geometry {
        public Description description;
        public Bone[] bones;
    }

    public static class GeometryMain {
        public String format_version;
        @SerializedName("minecraft:geometry")
        public Geometry[] geometries;
    }

    public static void main(String[] args) {
        final GeometryJson geo = new GeometryJson("src/main/resources/assets/decocraft/models/portable_record_player.json");
        GeometryMain model = geo.model;
        // This prints only the north face of the first cube of the first bone. When that cube used
        // the bare-array form, north is null and null is printed.
        System.out.println(model.geometries[0].bones[0].cubes[0].uv.north);
    }
}
