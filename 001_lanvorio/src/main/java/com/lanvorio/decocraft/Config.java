/*
 * The client settings, as plain static fields that the renderers read on every use and the client
 * commands change at once. load() reads them from config/decocraft-client.json, the same file the
 * client mixin plugin reads at boot; persistMirrorReflection() writes the mirror settings back into
 * it, keeping every other key. The class is read while Mixin boots, so its static init touches no
 * Minecraft class: the foreign-renderer check looks for class files as resources.
 */
package com.lanvorio.decocraft;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Config {
	private static final Logger LOGGER = LoggerFactory.getLogger("Decocraft");

	private Config() {}

	// ===== Environment =====

	/** Sodium, Iris or Oculus is installed: they replace the pipelines the PBR path patches. */
	public static final boolean FOREIGN_RENDERER = present("net/caffeinemc/mods/sodium/client/SodiumClientMod.class")
			|| present("net/irisshaders/iris/Iris.class")
			|| present("net/coderbot/iris/Iris.class");

	private static boolean present(String classFile) {
		// Looked up as a resource, so the class itself is never loaded.
		return Config.class.getClassLoader().getResource(classFile) != null;
	}

	/** macOS, where the host draws through Apple's OpenGL 4.1, which lacks texture views for the pages. */
	public static boolean macOpenGl() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
	}

	// ===== PBR =====

	/** The whole PBR path; never true while a foreign renderer is installed. */
	public static boolean pbrEnabled = !FOREIGN_RENDERER;
	/** The terrain depth pre-pass, under pbrEnabled. */
	public static boolean terrainDepthPrepass = !FOREIGN_RENDERER;

	// The live values, 0 turns a part off. The switches among them (screen_reflections,
	// bloom_style, derived_emissive) count as on above 0.5.
	public static float pbrStrength = 1f;
	public static float pbrReflections = 1f;
	public static float pbrScreenReflections = 1f;
	public static float pbrSelfReflection = 1f;
	public static float pbrBloomStrength = 1f;
	public static float pbrBloomStyle = 0f;
	public static float pbrDerivedEmissive = 1f;
	public static float pbrGlowBounce = 1f;
	public static float pbrLampSpecular = 1f;
	public static float pbrRelief = 1f;
	public static float pbrTexelSnap = 1f;
	public static float pbrBedrockLighting = 1f;
	public static float pbrNormalScale = 1f;
	public static float pbrSkyAmbient = 1f;

	/** The float settings by the key /decocraft pbr &lt;key&gt; &lt;value&gt; takes, in listing order. */
	private static final Map<String, Consumer<Float>> PBR_VALUES = new LinkedHashMap<>();

	static {
		PBR_VALUES.put("strength", v -> pbrStrength = v);
		PBR_VALUES.put("reflections", v -> pbrReflections = v);
		PBR_VALUES.put("screen_reflections", v -> pbrScreenReflections = v);
		PBR_VALUES.put("self_reflection", v -> pbrSelfReflection = v);
		PBR_VALUES.put("bloom", v -> pbrBloomStrength = v);
		PBR_VALUES.put("bloom_style", v -> pbrBloomStyle = v);
		PBR_VALUES.put("derived_emissive", v -> pbrDerivedEmissive = v);
		PBR_VALUES.put("glow_bounce", v -> pbrGlowBounce = v);
		PBR_VALUES.put("lamp_specular", v -> pbrLampSpecular = v);
		PBR_VALUES.put("relief", v -> pbrRelief = v);
		PBR_VALUES.put("texel_snap", v -> pbrTexelSnap = v);
		PBR_VALUES.put("bedrock_lighting", v -> pbrBedrockLighting = v);
		PBR_VALUES.put("normal_scale", v -> pbrNormalScale = v);
		PBR_VALUES.put("sky_ambient", v -> pbrSkyAmbient = v);
	}

	public static final Collection<String> PBR_KEYS = PBR_VALUES.keySet();

	/** Sets the float under {@code key}; false when no setting has that key. */
	public static boolean setPbrValue(String key, float value) {
		Consumer<Float> setter = PBR_VALUES.get(key);
		if (setter == null) return false;
		setter.accept(value);
		return true;
	}

	// ===== Mirrors =====

	public static boolean mirrorReflectionEnabled = true;
	/** Reflection texels per block of pane; 0 gives a fixed, smooth resolution. */
	public static int mirrorPixelsPerBlock = 0;
	/** The reflected eye moves in steps of this many blocks; 0 moves it continuously. */
	public static float mirrorSnapBlocks = 0f;

	/** Whether mirrors draw reflections: switched on and no foreign renderer. */
	public static boolean mirrorReflections() {
		return mirrorReflectionEnabled && !FOREIGN_RENDERER;
	}

	// ===== Vehicle camera =====

	/** How much of a vehicle's lean and pitch the camera takes, 1 all, 0 none. */
	public static float vehicleCameraRoll = 1f;
	public static boolean vehicleCameraFollowTorso = true;

	// ===== File =====

	private static Path file() {
		return FMLPaths.CONFIGDIR.get().resolve("decocraft-client.json");
	}

	/**
	 * Reads the settings from the file; a missing file or key keeps the current value. As at boot,
	 * "pbr" wins over the older "colored_lighting", and a foreign renderer keeps PBR off.
	 */
	public static void load() {
		JsonObject json = read();
		if (json == null) return;
		try {
			if (json.has("pbr")) pbrEnabled = json.get("pbr").getAsBoolean();
			else if (json.has("colored_lighting")) pbrEnabled = json.get("colored_lighting").getAsBoolean();
			if (json.has("terrain_prepass")) terrainDepthPrepass = json.get("terrain_prepass").getAsBoolean();
			if (json.has("mirror_reflection")) mirrorReflectionEnabled = json.get("mirror_reflection").getAsBoolean();
			// Clamped to the ranges the mirror commands accept.
			if (json.has("mirror_pixels")) mirrorPixelsPerBlock = Math.clamp(json.get("mirror_pixels").getAsInt(), 0, 128);
			if (json.has("mirror_snap")) mirrorSnapBlocks = Math.clamp(json.get("mirror_snap").getAsFloat(), 0f, 4f);
			if (json.has("vehicle_camera_roll")) vehicleCameraRoll = json.get("vehicle_camera_roll").getAsFloat();
			if (json.has("vehicle_camera_follow_torso")) vehicleCameraFollowTorso = json.get("vehicle_camera_follow_torso").getAsBoolean();
		} catch (RuntimeException e) {
			// A value of the wrong kind stops the read there; what was read before it stays.
			LOGGER.warn("[Decocraft] bad value in decocraft-client.json: {}", e.toString());
		}
		if (FOREIGN_RENDERER) {
			pbrEnabled = false;
			terrainDepthPrepass = false;
		}
	}

	/** Writes the three mirror settings into the file, keeping every other key it holds; whether they were written. */
	public static boolean persistMirrorReflection() {
		JsonObject json = read();
		if (json == null) return false;
		json.addProperty("mirror_reflection", mirrorReflectionEnabled);
		json.addProperty("mirror_pixels", mirrorPixelsPerBlock);
		json.addProperty("mirror_snap", mirrorSnapBlocks);
		try {
			Files.createDirectories(file().getParent());
			Files.writeString(file(), new GsonBuilder().setPrettyPrinting().create().toJson(json));
			return true;
		} catch (IOException e) {
			LOGGER.warn("[Decocraft] could not save decocraft-client.json: {}", e.toString());
			return false;
		}
	}

	/** The file's object; an empty object when there is no file, null when it can't be read. */
	private static JsonObject read() {
		Path path = file();
		if (!Files.exists(path)) return new JsonObject();
		try {
			return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
		} catch (IOException | RuntimeException e) {
			// An unreadable file is neither applied nor overwritten.
			LOGGER.warn("[Decocraft] could not read decocraft-client.json: {}", e.toString());
			return null;
		}
	}
}
