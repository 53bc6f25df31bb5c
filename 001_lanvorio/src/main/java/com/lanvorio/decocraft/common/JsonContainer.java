/*
 * Binds a content pack's JSON to plain objects through Gson. A constructor parses a file or stream
 * into a second JsonContainer held in entries, so the data sits on that object and not on the one
 * that was constructed. Nested types hold per-model settings whose field initialisers act as
 * defaults when a key is absent. Custom adapters turn tabs into one comma-joined string, read pose
 * names from a string or an array, and gather extra model switch objects into a map. Copy
 * constructors duplicate an Entry, copying some parts deeply and sharing others.
 */
package com.lanvorio.decocraft.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanvorio.decocraft.Decocraft;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonContainer {
	/**
	 * Bound from the top-level "models" array, one Entry per model object.
	 */
	public Entry[] models;
	public Entry[] bounding_boxes;
	public Tool[] tools;
	public String pack;
	public Material[] materials;
	/** Key of the default tool model switch. */
	public static final String BRUSH_SWITCH = "tool_modelswitch";
	/**
	 * Transient, so Gson neither reads nor writes it; it holds the parsed container and stays null
	 * when the file cannot be opened.
	 */
	public transient JsonContainer entries;

	/** Copies an array-valued <code>material</code> of each model into <code>materials</code>, keeping
	 * its first name as <code>material</code> (or dropping <code>material</code> when there is none). */
	public static void unpackMaterials(JsonElement root) {
		// A root that is not an object, or a missing or non-array models value, leaves the tree
		// unchanged.
		if (root == null || !root.isJsonObject()) return;
		JsonElement models = root.getAsJsonObject().get("models");
		if (models == null || !models.isJsonArray()) return;
		for (JsonElement el : models.getAsJsonArray()) {
			if (!el.isJsonObject()) continue;
			JsonObject entry = el.getAsJsonObject();
			JsonElement material = entry.get("material");
			// A plain string material is left as it is; only an array is unpacked.
			if (material != null && material.isJsonArray()) {
				JsonArray list = material.getAsJsonArray();
				// Example: "material":["oak","birch"] gives materials ["oak","birch"] and material
				// "oak"; an existing materials key is replaced.
				entry.add("materials", list.deepCopy());
				// An empty array, or one whose first element is an object or array, leaves
				// materials set and material removed.
				if (list.size() > 0 && list.get(0).isJsonPrimitive()) {
					entry.addProperty("material", list.get(0).getAsString());
				} else {
					entry.remove("material");
				}
			}
		}
	}

	/**
	 * An IOException only logs a warning; malformed JSON throws Gson's unchecked exception out of
	 * the constructor, and an empty file leaves entries null.
	 */
	public JsonContainer(String path) {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try (FileReader reader = new FileReader(path)) {
			this.entries = gson.fromJson(reader, JsonContainer.class);
		} catch (IOException e) {
			Decocraft.LOGGER.warn("Could not read {}", path, e);
		}
	}

	/**
	 * No catch here, so read and parse errors reach the caller; the reader is not closed, so
	 * closing the stream is up to the caller.
	 */
	public JsonContainer(InputStream path) {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		this.entries = gson.fromJson(new InputStreamReader(path), JsonContainer.class);
	}

	public static class Material {
		public String id;
		public String name;
		public String model;
		public String texture;
		public String icon;
		/**
		 * Transient, so it is never read from JSON and stays null until code sets it.
		 */
		public transient String pack;
	}

	/** Reads a Script and collects every other <code>*_modelswitch</code> object into its <code>modelswitches</code>. */
	public static class ScriptAdapter implements TypeAdapterFactory {
		/**
		 * Keys ending in this, other than BRUSH_SWITCH, are gathered into Script.modelswitches.
		 */
		private static final String SUFFIX = "_modelswitch";

		@Override
		public <T> TypeAdapter<T> create(com.google.gson.Gson gson, TypeToken<T> type) {
			// Null tells Gson this factory does not handle the type. It is attached only through
			// the field annotation, so getAdapter(Script.class) gives the ordinary reflective
			// adapter and does not recurse into this one.
			if (type.getRawType() != Script.class) return null;
			TypeAdapter<Script> plain = gson.getAdapter(Script.class);
			TypeAdapter<JsonElement> tree = gson.getAdapter(JsonElement.class);
			TypeAdapter<Action> action = gson.getAdapter(Action.class);
			return new TypeAdapter<>() {
				@Override
				public void write(com.google.gson.stream.JsonWriter out, T value) throws java.io.IOException {
					// Writes only the declared fields, so gathered switches come out under one
					// "modelswitches" key and not as separate top-level keys.
					plain.write(out, (Script) value);
				}
				@Override
				@SuppressWarnings("unchecked")
				public T read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
					// The value is read as a tree first so it can be bound to Script once and then
					// scanned again for keys that have no matching field.
					JsonElement el = tree.read(in);
					Script s = plain.fromJsonTree(el);
					if (s != null && el != null && el.isJsonObject()) {
						for (var m : el.getAsJsonObject().entrySet()) {
							String k = m.getKey();
							// Example:
							// {"tool_modelswitch":{…},"paint_modelswitch":{…},"x_modelswitch":"a"}
							// leaves tool_modelswitch on its own field, puts paint_modelswitch in
							// the map and ignores x_modelswitch because its value is not an
							// object.
							if (k.endsWith(SUFFIX) && !BRUSH_SWITCH.equals(k) && m.getValue().isJsonObject()) {
								// Created only when a switch is found; LinkedHashMap keeps the
								// keys in file order.
								if (s.modelswitches == null) s.modelswitches = new java.util.LinkedHashMap<>();
								s.modelswitches.put(k, action.fromJsonTree(m.getValue()));
							}
						}
					}
					// A JSON null gives a null Script, which Gson then stores in the field.
					return (T) s;
				}
			};
		}
	}
	public static class Action {
		public String link;
		public String sound;
		public List<Animation> animations;
		public List<Sound> sounds;
		public int[] storage;
		public boolean toggle_light;
		public String song;
		public String note;
		public List<Give> give;
		public Action() {}
		/**
		 * Shallow copy: the lists and arrays stay shared with the source.
		 */
		public Action(Action o) {
			this.link = o.link;
			this.sound = o.sound;
			this.animations = o.animations;
			this.sounds = o.sounds;
			this.storage = o.storage;
			this.toggle_light = o.toggle_light;
			this.song = o.song;
			this.note = o.note;
			this.give = o.give;
		}
	}

	public static class Animation {
		public String to;
		public String from;
		public int[] repeat;
		public String message;
		public boolean wait;
		public Animation() {}
		/**
		 * Shallow copy; the repeat array is shared.
		 */
		public Animation(Animation o) {
			this.to = o.to;
			this.from = o.from;
			this.repeat = o.repeat;
			this.message = o.message;
			this.wait = o.wait;
		}
	}

	public static class Give {
		public String from;
		public String item;
		public int[] count;
		/**
		 * A missing chance stays 1, because Gson builds the object with its no-arg constructor
		 * before filling fields.
		 */
		public float chance = 1f;
		public int[] spots;
	}

	public static class PlayerPoses {
		public float lock = 0;
		public String leave;
		public String file;
		public HashMap<String, String> poses;
		public HashMap<String, float[]> stands;
		public HashMap<String, float[]> front_hand;
		public HashMap<String, float[]> back_hand;
	}

	public static class Belt {
		public String surface;
		public float[] box;
		public float direction = 0;
		public float speed = 0.1f;
		public Map<String, Float> speeds;
	}

	public static class Entry {
		public String name;
		public String model;
		public String material;
		public List<String> materials;
		public String decoref;
		public String preset;
		public String shape;
		public String type;
		/**
		 * Transient, so it is not bound from JSON.
		 */
		public transient String pack;
		@JsonAdapter(SeatPoseAdapter.class)
		public List<String> seat_pose;
		@JsonAdapter(SeatPoseAdapter.class)
		public List<String> sleep_pose;
		public Belt belt;
		public String raw_material;
		public String raw_material_name;
		public Map<String, Integer> fuel;
		public Map<String, Integer> ingredients;
		/**
		 * Boxed so that a missing key (null) can be told apart from an explicit false, as with pbr
		 * and emissive.
		 */
		public Boolean decompose_deco;
		public String gui;
		/**
		 * Primitive, so a missing scale reads as 0.
		 */
		public float scale;
		public boolean hidden;
		/** A string or array on disk, kept as one comma-joined string. */
		@JsonAdapter(TabsAdapter.class)
		public String tabs;
		public boolean transparency;
		public boolean passable;
		public boolean above_water;
		public boolean waterloggable;
		public float[] water_offset;

		public boolean lifts;
		public boolean rest_on_below;
		public boolean roof;
		public String door;
		public String water_form;
		public Damage damage;
		public String land_form;
		public boolean rotatable;
		public boolean bouncy;
		public boolean mirror;
		public Boolean pbr;
		public String light_color;
		public Boolean emissive;
		public transient String legacy_lit_of;
		public boolean culling = true;
		public String default_animation = "idle";
		public List<Overlay> overlays;
		public Music music;
		public Dance dance;
		public Rack rack;
		public float blend = 0;
		public PlayerPoses player_poses;
		public float rack_offset = 0;
		public Typing typing;
		public Map<String, String> state_sounds;
		public float[] sound_fade;
		/**
		 * Defaults to three -1 values when the key is absent.
		 */
		public float[] crafting_color = new float[] { -1, -1, -1 };
		public int lighting = 0;
		@JsonAdapter(ScriptAdapter.class)
		public Script script = new Script();
		public FlipBook flipbook = new FlipBook();
		public Composite composite;
		public String[] structures;
		public boolean instant;
		public String blueprint;
		public List<String> replaces;
		public List<String> chain_models;
		public List<String> chain_materials;
		public String chain_pattern = "mirror";
		public String loot;
		public Map<String, String> combines;
		public boolean displayable = false;
		public boolean glow = false;
		public String connects;
		public boolean connects_solid = false;
		public String connects_sides = "horizontal";
		public Map<String, JsonElement> connect_models;
		public Map<String, JsonElement> connect_models_covered;
		public String covered_by;
		public String connect_switch;
		public List<ConnectRule> connect_rules;
		public String variant_group;
		public boolean variant_head;
		public String variant_name;
		public String[] goes_with;
		public TablePlay table_play;
		public Stack stack;
		public JsonElement vehicle;
		public Entry() {}
		/**
		 * Split again on every call, so edits to tabs show up straight away.
		 */
		public List<String> tabList() {
			return JsonContainer.splitTabs(this.tabs);
		}
		/**
		 * Exact match against the trimmed, de-duplicated names.
		 */
		public boolean hasTab(String s) {
			return tabList().contains(s);
		}
		/**
		 * Copies materials, water_offset, crafting_color, script, flipbook, composite, structures,
		 * the chain lists, combines, the connect maps and the connect_rules list into new
		 * containers. seat_pose, belt, dance, fuel, ingredients, damage, goes_with, table_play,
		 * vehicle, stack, music, rack, overlays, typing, state_sounds, sound_fade, player_poses,
		 * replaces and the ConnectRule elements stay shared.
		 */
		public Entry(Entry o) {
			this.name = o.name;
			this.model = o.model;
			this.material = o.material;
			this.materials = o.materials != null ? new java.util.ArrayList<>(o.materials) : null;
			this.decoref = o.decoref;
			this.preset = o.preset;
			this.seat_pose = o.seat_pose;
			this.sleep_pose = o.sleep_pose;
			this.belt = o.belt;
			this.dance = o.dance;
			this.shape = o.shape;
			this.pack = o.pack;
			this.raw_material = o.raw_material;
			this.raw_material_name = o.raw_material_name;
			this.fuel = o.fuel;
			this.ingredients = o.ingredients;
			this.decompose_deco = o.decompose_deco;
			this.gui = o.gui;
			this.type = o.type;
			this.scale = o.scale;
			this.hidden = o.hidden;
			this.tabs = o.tabs;
			this.transparency = o.transparency;
			this.passable = o.passable;
			this.above_water = o.above_water;
			this.rest_on_below = o.rest_on_below;
			this.roof = o.roof;
			this.door = o.door;
			this.waterloggable = o.waterloggable;
			this.lifts = o.lifts;
			this.water_offset = o.water_offset != null ? o.water_offset.clone() : null;
			this.water_form = o.water_form;
			this.damage = o.damage;
			this.land_form = o.land_form;
			this.rotatable = o.rotatable;
			this.bouncy = o.bouncy;
			this.mirror = o.mirror;
			this.emissive = o.emissive;
			this.legacy_lit_of = o.legacy_lit_of;
			this.culling = o.culling;
			this.default_animation = o.default_animation;
			// A null source value is reset to the three -1 defaults.
			this.crafting_color = o.crafting_color != null ? o.crafting_color.clone() : new float[] { -1, -1, -1 };
			this.lighting = o.lighting;
			// Script's copy constructor copies each Action one level deep.
			this.script = o.script != null ? new Script(o.script) : new Script();
			this.flipbook = o.flipbook != null ? new FlipBook(o.flipbook) : new FlipBook();
			this.composite = o.composite != null ? new Composite(o.composite) : null;
			this.structures = o.structures != null ? o.structures.clone() : null;
			this.instant = o.instant;
			this.blueprint = o.blueprint;
			this.chain_models = o.chain_models != null ? new java.util.ArrayList<>(o.chain_models) : null;
			this.chain_materials = o.chain_materials != null ? new java.util.ArrayList<>(o.chain_materials) : null;
			this.chain_pattern = o.chain_pattern;
			this.loot = o.loot;
			this.combines = o.combines != null ? new java.util.LinkedHashMap<>(o.combines) : null;
			this.displayable = o.displayable;
			this.glow = o.glow;
			this.connects = o.connects;
			this.connects_solid = o.connects_solid;
			this.connects_sides = o.connects_sides;
			this.connect_models = o.connect_models != null ? new java.util.LinkedHashMap<>(o.connect_models) : null;
			this.connect_models_covered = o.connect_models_covered != null ? new java.util.LinkedHashMap<>(o.connect_models_covered) : null;
			this.covered_by = o.covered_by;
			this.connect_switch = o.connect_switch;
			this.connect_rules = o.connect_rules != null ? new java.util.ArrayList<>(o.connect_rules) : null;
			this.variant_group = o.variant_group;
			this.goes_with = o.goes_with;
			this.table_play = o.table_play;
			this.variant_head = o.variant_head;
			this.variant_name = o.variant_name;
			this.vehicle = o.vehicle;
			this.stack = o.stack;
			this.light_color = o.light_color;
			this.pbr = o.pbr;
			this.music = o.music;
			this.rack = o.rack;
			this.overlays = o.overlays;
			this.typing = o.typing;
			this.state_sounds = o.state_sounds;
			this.sound_fade = o.sound_fade;
			this.player_poses = o.player_poses;
			this.blend = o.blend;
			this.rack_offset = o.rack_offset;
			this.replaces = o.replaces;
		}
	} // end of Entries

	/** Splits comma-separated tabs, trimmed, leaving out blanks and repeats. */
	public static List<String> splitTabs(String tabs) {
		// Blank or null input gives an immutable empty list; any other input gives a new
		// ArrayList.
		if (tabs == null || tabs.trim().isEmpty()) return Collections.emptyList();
		List<String> out = new java.util.ArrayList<>();
		for (String t : tabs.split(",")) {
			String v = t.trim();
			// Example: " a, b ,,a " gives [a, b]; the first occurrence decides the order.
			if (!v.isEmpty() && !out.contains(v)) out.add(v);
		}
		return out;
	}

	/** Keeps <code>tabs</code> one comma-joined string whether written as <code>"a,b"</code> or
	 * <code>["a","b"]</code>. */
	public static class TabsAdapter extends TypeAdapter<String> {
		@Override
		public void write(JsonWriter out, String value) throws IOException {
			if (value == null) { out.nullValue(); return; }
			out.value(value);
		}
		@Override
		public String read(JsonReader in) throws IOException {
			JsonToken t = in.peek();
			// Consumes the null token so the reader stays in step.
			if (t == JsonToken.NULL) { in.nextNull(); return null; }
			if (t == JsonToken.BEGIN_ARRAY) {
				List<String> names = new java.util.ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					if (in.peek() == JsonToken.NULL) { in.nextNull(); continue; }
					// Each element may itself hold commas, so ["a,b","c"] gives "a,b,c"; repeats
					// across elements, as in ["a","a"] giving "a,a", are kept and only removed
					// later by splitTabs.
					names.addAll(splitTabs(in.nextString()));
				}
				in.endArray();
				return String.join(",", names);
			}
			// JsonReader.nextString also accepts a number token as text; an object here throws.
			// Example: "b, a,,b" gives "b,a".
			return String.join(",", splitTabs(in.nextString()));
		}
	}

	/** Reads <code>seat_pose</code> and <code>sleep_pose</code> from a string or an array of names;
	 * a single name is written back as a plain string, several as an array. */
	public static class SeatPoseAdapter extends TypeAdapter<List<String>> {
		@Override
		public void write(JsonWriter out, List<String> value) throws IOException {
			// One name is written as a plain string so it reads back the same way; an empty list
			// is written as [], which reads back as null.
			if (value == null) out.nullValue();
			else if (value.size() == 1) out.value(value.get(0));
			else {
				out.beginArray();
				for (String v : value) out.value(v);
				out.endArray();
			}
		}

		@Override
		public List<String> read(JsonReader in) throws IOException {
			List<String> out = new java.util.ArrayList<>();
			JsonToken t = in.peek();
			if (t == JsonToken.NULL) { in.nextNull(); return null; }
			if (t == JsonToken.BEGIN_ARRAY) {
				in.beginArray();
				while (in.hasNext()) {
					// Null elements are skipped rather than added.
					if (in.peek() == JsonToken.NULL) { in.nextNull(); continue; }
					add(out, in.nextString());
				}
				in.endArray();
			} else add(out, in.nextString());
			// Empty results become null, so callers never see an empty list; List.copyOf makes the
			// result immutable.
			return out.isEmpty() ? null : List.copyOf(out);
		}

		private static void add(List<String> out, String v) {
			// Blank names are dropped and the rest trimmed.
			if (v != null && !v.isBlank()) out.add(v.trim());
		}
	}

	public static class Overlay {
		public String animation;
		public String during;
	}

	public static class Music {
		public String instrument = "piano";
		public String playlist;
		public String part;
		public float band_reach = 8f;
		public float volume = 1f;
		public float gap = 2f;
		public boolean loop = true;
		public float key_press = 1.5f;
		public float hammer_swing = -18f;
		public float pedal_press = 8f;
		public int key_axis = 0;
		public int hammer_axis = 0;
		public int pedal_axis = 0;
		public boolean seat_play = true;
		public float seat_delay = 1.5f;
		public Action seated_use;
		public float seat_reach = 3f;
		public boolean stand_play = false;
		public float stand_back = 0.45f;
		public String particle = "music_note_piano";
		public int particle_gap = 1;
		public Held held;
	}

	public static class Held {
		public String bone;
		public String model;
		public String file;
		public String hold;
		public String strum;
		public String fret;
		public int low = 40;
		public int high = 84;
	}

	public static class Dance {
		public String playlist = "dance";
		public float lead = 1f;
		public float[] scroll_from = { -11.5f, -1.31f };
		public float reach = 0.75f;
		public float volume = 1f;
		// speaker model names by band
		public java.util.List<String> low = java.util.List.of("speaker", "speaker2");
		public java.util.List<String> mid = java.util.List.of("speaker_small", "speaker_small3");
		public java.util.List<String> high = java.util.List.of("speaker_small2", "speaker_small4");
		public String particle = "music_note_piano";
		public int particle_gap = 6;
	}

	public static class Typing {
		public String keys = "keyboard";
	}

	public static class Damage {
		public String type = "cactus";
		public float amount = 1f;
		public String on = "touch";
		public float ignite = 0;
	}

	public static class Rack {
		/**
		 * The default is a single slot at 0,0,0.
		 */
		public float[][] slots = { { 0, 0, 0 } };
		public float heading = 0;
		public float reach = 2.5f;
		public float pull = 1.1f;
		public String[] kinds = null;
	}

	public static class Composite {
		public String model;
		public String texture;
		public boolean transparency = false;
		public String during;

		public Composite() {}
		public Composite(Composite o) {
			this.model = o.model;
			this.texture = o.texture;
			this.transparency = o.transparency;
			this.during = o.during;
		}
	}

	public static class FlipBook {
		/**
		 * Defaults to -1 frametime and a single image when the key is absent.
		 */
		public int frametime = -1;
		public int images = 1;
		public boolean blend = false;

		public FlipBook() {}
		public FlipBook(FlipBook o) {
			this.frametime = o.frametime;
			this.images = o.images;
			this.blend = o.blend;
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
		public Action at_time;
		public Action on_sit;
		public Action on_stand;
		public float seat_reach = 0;
		public int time = -1;
		public int time_every = 0;
		public Action tool_modelswitch;
		public Map<String, Action> modelswitches;
		public int counter = -1;
		public int light = 0;
		public String ambient_sound;
		public HashMap<String, Particle> particles;

		public Script() {}
		/**
		 * Each Action is copied one level deep; modelswitches gets a new LinkedHashMap in the same
		 * order and keeps null values; particles stays shared.
		 */
		public Script(Script o) {
			this.on_use = o.on_use != null ? new Action(o.on_use) : null;
			this.shift_on_use = o.shift_on_use != null ? new Action(o.shift_on_use) : null;
			this.added = o.added != null ? new Action(o.added) : null;
			this.removed = o.removed != null ? new Action(o.removed) : null;
			this.trigger = o.trigger != null ? new Action(o.trigger) : null;
			this.animation_start = o.animation_start != null ? new Action(o.animation_start) : null;
			this.animation_end = o.animation_end != null ? new Action(o.animation_end) : null;
			this.tool_modelswitch = o.tool_modelswitch != null ? new Action(o.tool_modelswitch) : null;
			if (o.modelswitches != null) {
				this.modelswitches = new java.util.LinkedHashMap<>();
				o.modelswitches.forEach((k, v) -> this.modelswitches.put(k, v != null ? new Action(v) : null));
			}
			this.ambient_sound = o.ambient_sound;
			this.counter = o.counter;
			this.at_time = o.at_time != null ? new Action(o.at_time) : null;
			this.on_sit = o.on_sit != null ? new Action(o.on_sit) : null;
			this.on_stand = o.on_stand != null ? new Action(o.on_stand) : null;
			this.seat_reach = o.seat_reach;
			this.time = o.time;
			this.time_every = o.time_every;
			this.light = o.light;
			this.particles = o.particles;
		}
		/** The action under a switch key: {@code null} or {@code tool_modelswitch} names the bare
		 * {@code tool_modelswitch}, any other key the {@code modelswitches} entry of that name. */
		public Action modelSwitch(String key) {
			// Example: modelSwitch(null) and modelSwitch("tool_modelswitch") both give the
			// tool_modelswitch field; "paint_modelswitch" looks it up in the map, giving null when
			// the map or key is missing.
			if (key == null || BRUSH_SWITCH.equals(key)) return this.tool_modelswitch;
			return this.modelswitches != null ? this.modelswitches.get(key) : null;
		}
	}

	public static class Sound {
		public String from;
		public String to;
		public String sound;
		public boolean loop = false;
		public Sound() {}
		public Sound(Sound o) {
			this.from = o.from;
			this.to = o.to;
			this.sound = o.sound;
			this.loop = o.loop;
		}
	}

	public static class Particle {
		public String name;
		public float vx = 0;
		public float vy = 0;
		public float vz = 0;
		public int delay = 0;
		public float size = 1f;
		public Particle() {}
		public Particle(Particle o) {
			this.name = o.name;
			this.vx = o.vx;
			this.vy = o.vy;
			this.vz = o.vz;
			this.delay = o.delay;
			this.size = o.size;
		}
	}

	public static class Tool {
		public String id;
		public String name;
		/**
		 * Mapped from the JSON key "switch", which cannot be a Java field name.
		 */
		@SerializedName("switch")
		public String switchKey;
		public String sound;
		public float[] crafting_color;
		/**
		 * Defaults to 1 when absent.
		 */
		public int material = 1;
		public transient String pack;
		public Snip snip;
		public String particles;
		public String[] structure_tabs;
		public String structure_particles;

		/** The trimmed switch key, or {@code tool_modelswitch} when none is set. */
		public String switchKey() {
			// Example: " paint_modelswitch " gives "paint_modelswitch", while null or "" gives
			// BRUSH_SWITCH, matching the keys Script.modelSwitch accepts.
			return switchKey == null || switchKey.isBlank() ? BRUSH_SWITCH : switchKey.trim();
		}
	} // end of Tools

	public static class Snip {
		public String[] halves;
		public String[] grips;
		public float open = 24f;
		public float close = 0f;
	}

	public static class ConnectRule {
		public String model;
		public String join;

		public String open;
		public String solid;
		public String clear;
		public float turn;
		public boolean manual;
	}

	public static class Stack {
		public String with;
		public String animation;
		public boolean pick_up = false;
		public boolean covered = false;
	}

	public static class TablePlay {
		public float reach = 3f;
		public String pose;
		public java.util.List<Spot> spots;
		public java.util.List<String> rest_hidden;
	}

	public static class Spot {
		public float[] at;
		public float[] face;
		public java.util.List<String> parts;
	}

}
