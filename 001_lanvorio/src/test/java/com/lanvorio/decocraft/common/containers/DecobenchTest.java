package com.lanvorio.decocraft.common.containers;

import static com.lanvorio.decocraft.DecocraftTest.console;
import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.client.CDecobenchClick;

import net.minecraft.world.item.ItemStack;

/**
 * Decobenches driven through their screen, at x 100..127 of the shared world. The screen is 427 by 240, so the bench's
 * panel has its corner at 112, 50: the right tab arrow at 292 75, the search toggle at 305 76, the amount's plus at
 * 170 166 and minus at 170 183, the craft toggle at 182 175. Every item given goes into a bench, so none is left over.
 */
class DecobenchTest {

	/** Back to where the start put the player, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		console("/tp 0.5 -60 0.5");
	}

	/** The hotbar slot (its menu slot in a bench) holding the item, after giving the count. */
	static int slot(String item, int count) {
		return Integer.parseInt(hold(item, count).substring("select ".length()));
	}

	/** Places a bench at x -60 0 in front of the player standing at x - 3, and opens it. */
	static String openBench(int x) {
		console("/tp " + (x - 2.5) + " -60 0.5");
		console(hold("decocraft:decobench", 1), "look " + (x + 0.5) + " -60 0.5", "use");
		return console("look " + (x + 0.5) + " -59.5 0.5", "use", "menu");
	}

	/** Puts each "item count" into the open bench's input, waiting while it takes them in, one every 10 ticks. */
	private static void feed(String... itemCounts) {
		for (String item : itemCounts) {
			String[] itemCount = item.split(" ");
			int count = Integer.parseInt(itemCount[1]);
			console("click " + slot(itemCount[0], count), "click 9", "tick " + (10 * count + 20));
		}
	}

	@Test
	void benchCraftsTheSelectedDecorationFromItsPools() {
		String out = openBench(103);
		assertTrue(out.contains(" decocraft:decobench (DecobenchScreenHandler), 39 slots"), out);
		int red = slot("minecraft:red_dye", 3), green = slot("minecraft:green_dye", 2), blue = slot("minecraft:blue_dye", 1);
		int raw = slot("decocraft:raw_material", 2);
		// The input takes one item every 10 ticks into the pools: a red dye is 12 red, a green 12 green, a blue 12 blue.
		out = console("click " + red, "click 9", "tick 30", "click " + green, "click 9", "tick 20", "click " + blue, "click 9",
			"tick 10", "click " + raw, "click 9", "tick 20", "menu");
		assertTrue(out.endsWith("  data 0: 36\n  data 1: 24\n  data 2: 12\n  data 3: 2\n  data 4: 0\n  data 5: 0\n  data 6: 1\n"), out);
		// The wheel scrolls the list a row; the tabs and the search narrow it; a click selects, and the screen tells the cost.
		String secondRow = out.substring(out.indexOf("slot 18: "), out.indexOf('\n', out.indexOf("slot 18: "))).substring("slot 18: ".length());
		out = console("scroll -1", "menu", "screen-click 292 75", "screen-click 292 75", "screen-click 292 75", "screen");
		assertTrue(out.contains("slot 11: " + secondRow + "\n"), out);
		assertTrue(out.contains("text \"Furniture\""), out);
		out = console("screen-click 305 76", "screen", "type chair", "click 11", "screen");
		assertTrue(out.contains("slot 11: 1 decocraft:wooden_chair\n  data 0: 36"), out);
		assertTrue(out.contains("text \"Wooden Chair\"") && out.contains("§c13§r §28§r §93§r") && out.contains("Materials: 1"), out);
		// Three chairs need 39 red: the craft stops at once and nothing comes out.
		out = console("screen-click 170 166", "screen-click 170 166", "screen-click 182 175", "tick 45", "menu");
		assertTrue(out.contains("  data 4: 0\n  data 5: 0\n  data 6: 3\n"), out);
		assertFalse(out.contains("slot 10:"), out);
		// Two chairs: after the crafting time they come out, and the pools drop by twice the cost.
		out = console("screen-click 170 183", "screen-click 182 175", "tick 45", "menu", "key escape");
		assertTrue(out.contains("slot 10: 2 decocraft:wooden_chair"), out);
		assertTrue(out.contains("  data 0: 10\n  data 1: 8\n  data 2: 6\n  data 3: 0\n"), out);
	}

	@Test
	void hopperFeedsTheBenchWhatItTakes() {
		openBench(110);
		// Black dye adds no colour: the bench's input refuses it, from the cursor as from a hopper.
		int black = slot("minecraft:black_dye", 1);
		String out = console("click " + black, "click 9", "menu", "click " + black, "key escape");
		assertTrue(out.contains("carried: 1 minecraft:black_dye\n> click"), out);
		console("/tp 107.5 -60 0.5", "sneak on", hold("minecraft:hopper", 1), "look 110 -59.5 0.5", "use", "sneak off");
		int dyes = slot("minecraft:red_dye", 3);
		out = console("block 109 -60 0", "look 109.5 -59.5 0.5", "use", "screen", "click " + (32 + dyes), "click 0", "click " + (32 + black),
			"click 1", "key escape", "tick 40", "block 110 -60 0", "block 109 -60 0");
		// Placed against the bench's side, the hopper points into it, and pushes the red dyes one by one into its input.
		assertTrue(out.contains("109, -60, 0: Block{minecraft:hopper}[facing=east]"), out);
		assertTrue(out.contains("Screen HopperScreen"), out);
		assertTrue(out.contains("color_red:36"), out);
		assertTrue(out.contains("Items:[{},{id:\"minecraft:black_dye\"},{},{},{}]"), out);
	}

	@Test
	void poolsStopAtTheirCaps() {
		openBench(114);
		// Red dye is 12 red: 21 make 252, and a 22nd would pass 256, so it waits in the input.
		String out = console("click " + slot("minecraft:red_dye", 22), "click 9", "tick 250", "block 114 -60 0", "key escape");
		assertTrue(out.contains("color_red:252") && out.contains("input:{id:\"minecraft:red_dye\"}"), out);
		// Raw material pools up to 128 (at a second bench).
		openBench(118);
		for (int i = 0; i < 2; i++) {
			console("click " + slot("decocraft:raw_material", 64), "click 9", "tick 650");
		}
		out = console("click " + slot("decocraft:raw_material", 1), "click 9", "tick 20", "block 118 -60 0", "key escape");
		assertTrue(out.contains("raw_material:128") && out.contains("input:{id:\"decocraft:raw_material\"}"), out);
	}

	@Test
	void amountStaysWithinOneToSixteenAndTheServerCraftsOnlyWhatTheListShows() {
		openBench(122);
		// With shift the amount steps by 4: 1, 5, 9, 13, 16; then down 12, 8, 4, 1.
		String out = console("sneak on", "screen-click 170 166", "screen-click 170 166", "screen-click 170 166", "screen-click 170 166",
			"menu", "screen-click 170 183", "screen-click 170 183", "screen-click 170 183", "screen-click 170 183", "menu", "sneak off");
		assertTrue(out.contains("data 6: 16\n"), out);
		assertTrue(out.contains("data 6: 1\n"), out);
		// Enough for one picket fence, but a client naming it while the list shows only chairs gets nothing crafted.
		feed("minecraft:red_dye 2", "minecraft:green_dye 1", "minecraft:blue_dye 1", "decocraft:raw_material 1");
		console("screen-click 305 76", "screen", "type chair");
		DecocraftPacketHandler.sendToServer(new CDecobenchClick(new ItemStack(ModuleBlocks.DECOBLOCKS.get("picket_fence"))));
		out = console("screen-click 182 175", "tick 45", "block 122 -60 0", "key escape");
		assertTrue(out.contains("color_red:24") && out.contains("result:{}"), out);
	}

	@Test
	void anAmountAboveWhatTheItemStacksToCraftsAndCostsOneStack() {
		openBench(126);
		// Enough for one paint brush, which stacks to one; the amount asks for two.
		feed("minecraft:red_dye 2", "minecraft:green_dye 2", "minecraft:blue_dye 5", "decocraft:raw_material 1");
		String out = console("screen-click 305 76", "screen", "type brush", "click 12", "screen-click 170 166", "screen-click 182 175", "tick 45",
			"menu", "key escape");
		assertTrue(out.contains("slot 10: 1 decocraft:paint_brush") && out.contains("  data 3: 0\n  data 4: 0\n  data 5: 0\n  data 6: 2\n"), out);
	}
}
