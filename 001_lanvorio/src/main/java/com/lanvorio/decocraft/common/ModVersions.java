/*
 * Lists the loaded mods whose id is decocraft or begins with decocraft_, mapped by id in sorted
 * order to each mod's display name and version text.
 */
package com.lanvorio.decocraft.common;

import java.util.Map;
import java.util.TreeMap;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Reads the versions of the loaded Decocraft mods from the mod list.
 */
public final class ModVersions {

	private ModVersions() {}

	/** A mod's display name and its version string. */
	public record Mod(String name, String version) {}

	/** Every loaded Decocraft mod, keyed and sorted by mod id. */
	public static Map<String, Mod> local() {
		Map<String, Mod> out = new TreeMap<>();
		for (IModInfo mod : ModList.get().getMods()) {
			if (isDecocraft(mod.getModId())) {
				out.put(mod.getModId(), new Mod(mod.getDisplayName(), mod.getVersion().toString()));
			}
		}
		return out;
	}

	/** True for decocraft itself and for mod ids starting with decocraft_. */
	public static boolean isDecocraft(String id) {
		// Example: "decocraft_pack" matches, "decocraftx" does not.
		return id.equals("decocraft") || id.startsWith("decocraft_");
	}
}
