package com.lanvorio.decocraft.common.containers;

import static com.lanvorio.decocraft.DecocraftTest.console;
import static com.lanvorio.decocraft.DecocraftTest.hold;
import static com.lanvorio.decocraft.common.containers.DecobenchTest.slot;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Decomposers driven through their screen, at x 130..139 of the shared world. Its slots: 0-8 the hotbar, 9 the input,
 * 10 the result, 11 the fuel; the craft toggle is at 240 155 of the 427 by 240 screen. The station's lists
 * (decobenches.json): fuel coal 1600 and #minecraft:logs 300, ingredients #minecraft:planks 2 and minecraft:stick 1.
 */
class DecomposerTest {

	@AfterAll
	static void backToTheStart() {
		console("/tp 0.5 -60 0.5");
	}

	/** Places a decomposer at x -60 0 in front of the player standing at x - 3, and opens it. */
	private static String openDecomposer(int x) {
		console("/tp " + (x - 2.5) + " -60 0.5");
		console(hold("decocraft:decomposer", 1), "look " + (x + 0.5) + " -60 0.5", "use");
		return console("look " + (x + 0.5) + " -59.5 0.5", "use", "menu");
	}

	@Test
	void decomposerBreaksDecorationsIntoRawMaterialAsFuelBurns() {
		assertTrue(openDecomposer(133).contains(" decocraft:decomposer (DecomposerScreenHandler), 12 slots"));
		int chairs = slot("decocraft:wooden_chair", 2), coal = slot("minecraft:coal", 1);
		String out = console("click " + chairs, "click 9", "click " + coal, "click 11", "tick 12", "menu");
		assertTrue(out.contains("slot 9: 2 decocraft:wooden_chair\n  data 0: 0\n  data 1: 0\n  data 2: 1600\n"), out);
		// A chair costs 1 raw material: each 40 ticks one chair becomes one wood chip, and each working tick burns 10.
		out = console("screen-click 240 155", "tick 80", "menu", "screen", "key escape");
		assertTrue(out.contains("slot 10: 2 decocraft:wood_chips\n") && out.contains("  data 2: 800\n"), out);
		assertTrue(out.contains("item 2 decocraft:wood_chips"), out);
	}

	@Test
	void decomposerTakesOnlyItsOwnListsAndWholeIngredients() {
		openDecomposer(137);
		// Logs are a default ingredient and planks a default fuel, but the station's own lists leave them out.
		int logs = slot("minecraft:oak_log", 3), planks = slot("minecraft:oak_planks", 3);
		String out = console("click " + logs, "click 9", "menu", "click 11", "click " + planks, "click 11", "menu", "click 9", "tick 35", "menu");
		assertTrue(out.contains("carried: 3 minecraft:oak_log\n> click"), out);
		assertTrue(out.contains("carried: 3 minecraft:oak_planks\n> click"), out);
		// Logs burn by their tag, 300 each.
		assertTrue(out.contains("slot 9: 3 minecraft:oak_planks\n  data 0: 0\n  data 1: 0\n  data 2: 900\n"), out);
		// Planks break down by their tag, two a chip: the third waits for a fourth.
		out = console("screen-click 240 155", "tick 60", "menu", "click " + slot("minecraft:oak_planks", 1), "click 9", "tick 45", "menu",
			"key escape");
		assertTrue(out.contains("slot 9: 1 minecraft:oak_planks\n  slot 10: 1 decocraft:wood_chips\n  data 0: 1\n  data 1: 0\n  data 2: 500\n"), out);
		assertTrue(out.contains("slot 10: 2 decocraft:wood_chips\n") && out.contains("  data 2: 100\n"), out);
	}
}
