/*
 * Holds the Gson data model for decoration definition files: a top-level object with arrays of
 * model and bounding-box entries, where each entry carries display, behaviour, script and flipbook
 * settings. Either constructor parses a whole file into a fresh instance stored in entries and
 * leaves its own arrays unset, so the parsed data is found through entries. The copy constructors
 * let an entry be duplicated with its own Script, FlipBook and Action objects, while the lists,
 * maps and arrays below those stay shared.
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

@SuppressWarnings("unused")
public class JsonContainer {

    public Entry[] models;
    public Entry[] bounding_boxes;

    /**
     * Being transient, this field is never read or written by Gson, so it only ever holds the
     * instance produced by a constructor.
     */
    public transient JsonContainer entries;

    public JsonContainer(String path) {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        // Try-with-resources closes the reader; on an IOException the stack trace is printed and
        // entries stays null.
        try (FileReader reader = new FileReader(path)) {
            entries = gson.fromJson(reader, JsonContainer.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public JsonContainer(InputStream path) {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        // No exception is caught here, so Gson's parse errors propagate to the caller.
        this.entries = gson.fromJson(new InputStreamReader(path), JsonContainer.class);

    }

    public static class Entry {
        public String name;
        public String decoref;
        public String model;
        public String material;
        public String shape;
        public String type;
        public float scale;
        public boolean hidden;
        public String tabs;
        public boolean transparency;
        public boolean passable;
        /**
         * Entry has a no-argument constructor, so initial values like these survive whenever a
         * JSON entry omits the key, because Gson only overwrites fields present in the file.
         */
        public boolean culling = true;
        public String default_animation = "idle";

        public Script script = new Script();
        public FlipBook flipbook = new FlipBook();

        /**
         * Each of the three components stays -1 unless the file supplies a value.
         */
        public float[] crafting_color = { -1, -1, -1 };

        @Override
        public String toString() {
            return String.format("<Meta: %s | model: %s | material: %s>", name, model, material);
        }

        public Entry() {

        }

        /**
         * Script and FlipBook are copied into new objects, or replaced by fresh defaults when the
         * source's are null. crafting_color, however, is the same array as the source's, so a
         * change to it is seen by both entries.
         */
        public Entry(Entry o) {
            name = o.name;
            decoref = o.decoref;
            model = o.model;
            material = o.material;
            shape = o.shape;
            type = o.type;
            scale = o.scale;
            hidden = o.hidden;
            tabs = o.tabs;
            transparency = o.transparency;
            passable = o.passable;
            culling = o.culling;
            default_animation = o.default_animation;
            script = o.script != null ? new Script(o.script) : new Script();
            flipbook = o.flipbook != null ? new FlipBook(o.flipbook) : new FlipBook();
            crafting_color = o.crafting_color;
        }
    }

    public static class FlipBook {
        /**
         * When images is 2 or more, ModuleBlocks replaces the entry with one numbered copy per
         * image.
         */
        public int frametime = -1;
        public int images = 1;

        public FlipBook() {

        }

        public FlipBook(FlipBook o) {
            frametime = o.frametime;
            images = o.images;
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
        public Action tool_modelswitch;

        public int counter = -1;

        public int light = 1;

        public HashMap<String, Particle> particles;

        public Script() {

        }

        /**
         * Each non-null Action is copied into a new Action, and null ones stay null. counter and
         * light are copied by value, while particles refers to the same map as the source.
         */
        public Script(Script o) {
            on_use = o.on_use != null ? new Action(o.on_use) : null;
            shift_on_use = o.shift_on_use != null ? new Action(o.shift_on_use) : null;
            added = o.added != null ? new Action(o.added) : null;
            removed = o.removed != null ? new Action(o.removed) : null;
            trigger = o.trigger != null ? new Action(o.trigger) : null;
            animation_start = o.animation_start != null ? new Action(o.animation_start) : null;
            animation_end = o.animation_end != null ? new Action(o.animation_end) : null;
            tool_modelswitch = o.tool_modelswitch != null ? new Action(o.tool_modelswitch) : null;
            counter = o.counter;
            light = o.light;
            particles = o.particles;
        }
    }

    public static class Action {
        public String link;
        public String sound;
        public List<Animation> animations;

        public Action() {

        }

        /**
         * animations refers to the same list as the source, so adding to or removing from one is
         * seen through the other.
         */
        public Action(Action o) {
            link = o.link;
            sound = o.sound;
            animations = o.animations;
        }
    }

    public static class Animation {
        public String to;
        public String from;

        public Animation() {

        }

        public Animation(Animation o) {
            to = o.to;
            from = o.from;
        }
    }

    public static class Particle {
        public String name;
        public float vx = 0;
        public float vy = 0;
        public float vz = 0;
        public int delay = 0;
        public float size = 1;

        public Particle() {

        }

        public Particle(Particle o) {
            name = o.name;
            vx = o.vx;
            vy = o.vy;
            vz = o.vz;
            delay = o.delay;
            size = o.size;
        }
    }
}
