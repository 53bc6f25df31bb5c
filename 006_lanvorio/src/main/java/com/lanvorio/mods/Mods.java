/*
 * Holds mod-wide constants, including a table that maps item ids to integer values for a
 * decomposer.
 */
package com.lanvorio.mods;

import java.util.HashMap;
import java.util.Map;

public class Mods {
	public static final String MOD_ID = "decocraft";

	public static final String DECOMPOSER_BURNING_ITEM = "";
	public static final Map<String, Integer> DECOMPOSER_INGREDIENTS = new HashMap<>();

	public Mods() {}

	static {
		// Filled once at class load, though the map itself stays mutable.
		DECOMPOSER_INGREDIENTS.put("minecraft:dirt", 8);
		DECOMPOSER_INGREDIENTS.put("minecraft:cobblestone", 4);
		DECOMPOSER_INGREDIENTS.put("minecraft:logs", 2);
	}
}
