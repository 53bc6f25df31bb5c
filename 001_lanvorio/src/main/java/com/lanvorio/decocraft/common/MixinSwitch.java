/*
 * Decides, for each mixin Mixin asks about through shouldApplyMixin, whether it is applied, using
 * a JSON file in the config directory. On the first call, off reads the file into a static sorted
 * map. A name not yet in the map is recorded as on and the whole file is rewritten. If the file
 * cannot be parsed, every later write is skipped so the file is kept as it is. Static state is
 * shared and off is synchronized.
 */
package com.lanvorio.decocraft.common;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.neoforged.fml.loading.FMLPaths;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin that lets each Decocraft mixin be switched off in decocraft-mixins.json. Mixins not
 * yet listed are added to the file as switched on; accessors and invokers are always applied.
 */
public class MixinSwitch implements IMixinConfigPlugin {
	private static final Logger LOGGER = LoggerFactory.getLogger("Decocraft");

	/**
	 * Resolved once, when the class loads.
	 */
	private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("decocraft-mixins.json");

	/** Mixin simple name -> applied, read on first use and rewritten whole when a new one shows. */
	private static Map<String, Boolean> mixins;

	/** Set when the file could not be read, so it is never overwritten. */
	private static boolean unreadable;

	/** Whether the mixin {@code mixinClassName} is switched off in the file. */
	public static synchronized boolean off(String mixinClassName) {
		// Example: "a.b.ChairMixin" gives "ChairMixin"; a name with no dot is used whole, and two
		// mixins with the same simple name share one switch.
		String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
		// Accessors and invokers are always applied and never written to the file.
		if (simple.endsWith("Accessor") || simple.endsWith("Invoker")) return false;
		if (mixins == null) mixins = read();
		Boolean on = mixins.get(simple);
		// An unseen mixin is added as true and the file rewritten straight away, so each new name
		// costs one write.
		if (on == null) {
			mixins.put(simple, true);
			write();
			return false;
		}
		if (!on) LOGGER.info("[Decocraft] mixin {} switched off (decocraft-mixins.json)", simple);
		return !on;
	}

	private static Map<String, Boolean> read() {
		Map<String, Boolean> out = new TreeMap<>();
		// A missing file gives an empty map; the first new mixin then creates it.
		if (!Files.exists(FILE)) return out;
		try {
			JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
			JsonObject list = root.has("mixins") ? root.getAsJsonObject("mixins") : new JsonObject();
			for (Map.Entry<String, JsonElement> e : list.entrySet()) {
				// getAsBoolean throws on a non-boolean value; the catch below marks the file
				// unreadable, and keys read before the failure stay in the map.
				out.put(e.getKey().trim(), e.getValue().getAsBoolean());
			}
		} catch (IOException | RuntimeException e) {
			unreadable = true;
			LOGGER.error("[Decocraft] decocraft-mixins.json could not be read, every mixin is applied: {}", e.toString());
		}
		return out;
	}

	/** Rewrites the file whole from the map, sorted, with a _comment key explaining it. */
	private static void write() {
		// New names still go into the map in memory, but the file is not rewritten.
		if (unreadable) return;
		JsonObject list = new JsonObject();
		// The map is a TreeMap, so keys come out sorted.
		for (Map.Entry<String, Boolean> e : mixins.entrySet()) list.addProperty(e.getKey(), e.getValue());
		JsonObject root = new JsonObject();
		root.addProperty("_comment", "Decocraft's mixins: set one to false to leave it out (restart needed), for a mod it clashes with");
		root.add("mixins", list);
		try {
			Files.createDirectories(FILE.getParent());
			Files.writeString(FILE, new com.google.gson.GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root) + System.lineSeparator());
		} catch (IOException | RuntimeException e) {
			// A failed write is only logged; the map in memory keeps the new names.
			LOGGER.warn("[Decocraft] decocraft-mixins.json could not be written: {}", e.toString());
		}
	}

	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		return !off(mixinClassName);
	}

	@Override
	public void acceptTargets(java.util.Set<String> myTargets, java.util.Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those in the mixin config.
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
