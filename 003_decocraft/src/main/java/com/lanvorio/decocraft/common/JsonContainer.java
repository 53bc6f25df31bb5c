/*
 * Reads a JSON block-definition file through Gson. Each constructor parses the whole document into
 * a new JsonContainer and stores it in entries, so callers read the models and bounding_boxes
 * arrays from that parsed object, not from the instance they built. Entry describes one block,
 * with a Script of event Actions and particles and a FlipBook of frame settings. Every nested type
 * has a no-argument constructor for Gson and a copy constructor, used when one entry is cloned
 * into several.
 */
package com.lanvorio.decocraft.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

public class JsonContainer {

    /**
     * Filled by Gson from the JSON key of the same name, and left null when the key is absent.
     */
    public Entry[] models;
    public Entry[] bounding_boxes;
    /**
     * Marked transient so Gson neither reads nor writes it. It is the only field the constructors
     * set, and it stays null when reading fails or the input is empty.
     */
    public transient JsonContainer entries;

    /**
     * Gson builds it through the no-argument constructor, so the field initializers below stay in
     * place whenever the JSON omits those keys: culling true, animation idle, an empty Script and
     * FlipBook, and a crafting color of three -1 values.
     */
    public static class Entry {

        public String name;
        public String model;
        public String material;
        public String shape;
        public String type;
        public float scale;
        public boolean hidden;
        public String tabs;
        public boolean transparency;
        public boolean passable;
        public boolean culling = true;
        public String default_animation = "idle";
        public Script script = new Script();
        public FlipBook flipbook = new FlipBook();
        public float[] crafting_color = new float[]{-1.0F, -1.0F, -1.0F};

        public Entry() {

        }

        /**
         * Copies the fields one by one. Script and flipbook become new objects, and a default
         * object replaces null, while crafting_color still refers to the source's array.
         */
        public Entry(Entry entry) {
            name = entry.name;
            model = entry.model;
            material = entry.material;
            shape = entry.shape;
            type = entry.type;
            scale = entry.scale;
            hidden = entry.hidden;
            tabs = entry.tabs;
            transparency = entry.transparency;
            passable = entry.passable;
            culling = entry.culling;
            default_animation = entry.default_animation;
            script = entry.script != null ? new Script(entry.script) : new Script();
            flipbook = entry.flipbook != null ? new FlipBook(entry.flipbook) : new FlipBook();
            crafting_color = entry.crafting_color;
        }

        @Override
        public String toString() {
            return String.format("<Meta: %s | model: %s | material: %s>", name, model, material);
        }
    }

    public static class Action {

        public String link;
        public String sound;
        public List<Animation> animations;

        public Action() {

        }

        /**
         * The animations list is shared with the source, not copied.
         */
        public Action(Action action) {
            link = action.link;
            sound = action.sound;
            animations = action.animations;
        }
    }

    public static class Animation {

        public String to;
        public String from;

        public Animation() {
        }

        public Animation(Animation animation) {
            to = animation.to;
            from = animation.from;
        }
    }

    public static class Particle {

        public String name;
        public float vx = 0.0f;
        public float vy = 0.0f;
        public float vz = 0.0f;
        public int delay = 0;
        public float size = 1.0f;

        public Particle() {
        }

        public Particle(Particle particle) {
            name = particle.name;
            vx = particle.vx;
            vy = particle.vy;
            vz = particle.vz;
            delay = particle.delay;
            size = particle.size;
        }
    }

    public static class Script {

        public Action on_use;
        public Action shift_on_use;
        public Action added;
        public Action removed;
        public Action trigger;
        public Action animation_start;
        public Action animation_end;
        public int counter = -1;
        public int light = 1;
        public HashMap<String, Particle> particles;

        public Script() {
        }

        /**
         * Each non-null Action gets its own copy and null ones stay null, while the particles map
         * is shared with the source.
         */
        public Script(Script meta) {
            on_use = meta.on_use != null ? new Action(meta.on_use) : null;
            shift_on_use = meta.shift_on_use != null ? new Action(meta.shift_on_use) : null;
            added = meta.added != null ? new Action(meta.added) : null;
            removed = meta.removed != null ? new Action(meta.removed) : null;
            trigger = meta.trigger != null ? new Action(meta.trigger) : null;
            animation_start = meta.animation_start != null ? new Action(meta.animation_start) : null;
            animation_end = meta.animation_end != null ? new Action(meta.animation_end) : null;
            counter = meta.counter;
            light = meta.light;
            particles = meta.particles;
        }
    }

    public static class FlipBook {

        public int frametime = -1;
        public int images = 1;

        public FlipBook() {
        }

        public FlipBook(FlipBook flipBook) {
            frametime = flipBook.frametime;
            images = flipBook.images;
        }
    }

    public JsonContainer(String path) {

        GsonBuilder builder = new GsonBuilder().setPrettyPrinting();

        Gson gson = builder.create();

        // An IOException, including a missing file, is only printed, so entries stays null.
        try (FileReader fileReader = new FileReader(path)) {
            entries = gson.fromJson(fileReader, JsonContainer.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public JsonContainer(InputStream path) {

        GsonBuilder builder = new GsonBuilder().setPrettyPrinting();

        Gson gson = builder.create();

        // No charset is passed, so the platform default charset decodes the stream.
        InputStreamReader fileReader = new InputStreamReader(path);
        entries = gson.fromJson(fileReader, JsonContainer.class);

    }
}
