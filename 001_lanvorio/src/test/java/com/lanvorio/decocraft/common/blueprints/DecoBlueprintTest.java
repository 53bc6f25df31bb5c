package com.lanvorio.decocraft.common.blueprints;

import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;

import net.minecraft.core.BlockPos;

/** Blueprints, at x -145..-125 of the shared world. */
class DecoBlueprintTest {

	/** Back to where the start put the player, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		DecocraftTest.console("/tp 0.5 -60 0.5", "quit");
	}

	@Test
	void patioAnchorsTurnsAndBuildsForOneItem() {
		DecocraftTest.console("/tp -139.5 -60 0.5", "quit");
		String out = DecocraftTest.console(hold("decocraft:patio_set", 2), "look -139.5 -60 2.5", "use", "block -140 -60 2",
			"sneak on", "use", "sneak off", "use", "block -140 -60 1", "block -140 -60 2", "block -141 -60 2", "block -140 -60 3",
			"inventory", "quit");
		// The first use only anchors; the player looks south, and one turn lays the row north-south, each piece turned west.
		assertTrue(out.contains("[OVERLAY] Right-click to build, sneak + right-click to turn, switch items to cancel\n"), out);
		assertTrue(out.contains("-140, -60, 2: Block{minecraft:air}\n"), out);
		assertTrue(out.contains("[OVERLAY] Built\n"), out);
		assertTrue(out.contains("-140, -60, 1: Block{decocraft:wooden_chair}[facing=west,"), out);
		assertTrue(out.contains("-140, -60, 2: Block{decocraft:dining_set}[facing=west,"), out);
		// The dining set's chair reaches into the cell on the side it faces.
		assertTrue(out.contains("-141, -60, 2: Block{decocraft:filler}"), out);
		assertTrue(out.contains("-140, -60, 3: Block{decocraft:flower_pot}[facing=east,"), out);
		assertTrue(out.contains(": 1 decocraft:patio_set "), out);
	}

	/**
	 * A counter east of the anchor is in the way of the pot unturned, of the chair turned twice and of the dining set's
	 * reach turned three times; turned once, the patio misses it.
	 */
	@Test
	void cellsInTheWayTurnWithThePieces() {
		DecocraftTest.console("/tp -129.5 -60 0.5", "quit");
		String out = DecocraftTest.console(hold("decocraft:kitchen_counter", 1), "look -128.5 -60 2.5", "use", hold("decocraft:patio_set", 1),
			"look -129.5 -60 2.5", "use", "use", "sneak on", "use", "sneak off", "block -130 -60 2", "quit");
		assertTrue(out.contains("[OVERLAY] 1 block is in the way: sneak + right-click to cancel\n"), out);
		assertTrue(out.contains("[OVERLAY] Cancelled\n"), out);
		assertFalse(out.contains("[OVERLAY] Built"), out);
		assertTrue(out.contains("-130, -60, 2: Block{minecraft:air}\n"), out);
		var level = DecocraftTest.level();
		DecoBlueprint patio = DecoBlueprint.get("patio");
		BlockPos anchor = new BlockPos(-130, -60, 2);
		List<BlockPos> counter = List.of(new BlockPos(-129, -60, 2));
		assertEquals(counter, patio.check(level, anchor, 0).blocked());
		assertTrue(patio.check(level, anchor, 1).fits());
		assertEquals(counter, patio.check(level, anchor, 2).blocked());
		assertEquals(counter, patio.check(level, anchor, 3).blocked());
	}
}
