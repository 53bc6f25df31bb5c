package com.lanvorio.decocraft.common.tileentities;

import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;

/** Growable decorations, at x 120..129, z 120 of the shared world. */
class GrowableTest {

	/** Back to where the start put the player, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		DecocraftTest.console("/tp 0.5 -60 0.5", "quit");
	}

	@Test
	void saplingPotGrowsIntoItsStructure() {
		DecocraftTest.console("/tp 120.5 -60 122.5", "quit");
		String out = DecocraftTest.console(hold("decocraft:sapling_pot", 1), "look 120.5 -60 120.5", "use", "tick 2400",
			"block 120 -60 120", "block 120 -59 120", "block 119 -59 120", "block 121 -59 120", "block 120 -59 119",
			"block 120 -59 121", "block 120 -58 120", "quit");
		// small_tree, from the mod's data pack: a trunk of two logs in the pot's place, leaves around and on top.
		assertTrue(out.contains("120, -60, 120: Block{minecraft:oak_log}\n"), out);
		assertTrue(out.contains("120, -59, 120: Block{minecraft:oak_log}\n"), out);
		for (String leaves : new String[] {"119, -59, 120", "121, -59, 120", "120, -59, 119", "120, -59, 121", "120, -58, 120"}) {
			assertTrue(out.contains(leaves + ": Block{minecraft:oak_leaves}\n"), out);
		}
	}

	/** A structure goes only into air and leaves: what else stands in its way stays. */
	@Test
	void growthKeepsFilledCellsAndReplacesLeaves() {
		DecocraftTest.console("/tp 126.5 -60 123.5", "quit");
		DecocraftTest.console(hold("decocraft:kitchen_counter", 2), "look 127.5 -60 120.5", "use", "look 127.6 -59 120.5", "use", "quit");
		String out = DecocraftTest.console(hold("decocraft:sapling_pot", 2), "look 126.5 -60 120.5", "use", "tick 2400",
			"block 127 -59 120", "block 125 -59 120",
			// A second pot under a leaf of the first: its trunk takes the leaf's place, its leaves leave the first trunk.
			"look 125.5 -60 120.5", "use", "tick 2400", "block 125 -59 120", "block 126 -59 120", "block 124 -59 120", "quit");
		assertTrue(out.contains("127, -59, 120: Block{decocraft:kitchen_counter}"), out);
		assertTrue(out.contains("125, -59, 120: Block{minecraft:oak_leaves}\n"), out);
		assertTrue(out.contains("125, -59, 120: Block{minecraft:oak_log}\n"), out);
		assertTrue(out.contains("126, -59, 120: Block{minecraft:oak_log}\n"), out);
		assertTrue(out.contains("124, -59, 120: Block{minecraft:oak_leaves}\n"), out);
	}
}
