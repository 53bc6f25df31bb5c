package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Breaking decorations in survival: what their generated loot tables drop. Cells beside the player at x = -1. */
class DecoDropsTest {

	private static final Pattern INVENTORY_LINE = Pattern.compile("^[* ] (\\d+): (\\d+) (\\S+) ", Pattern.MULTILINE);

	/** The slot holding the item, as the inventory lists it. */
	private static int slotOf(String inventory, String item) {
		for (Matcher m = INVENTORY_LINE.matcher(inventory); m.find();) {
			if (m.group(3).equals(item)) {
				return Integer.parseInt(m.group(1));
			}
		}
		throw new AssertionError("no " + item + " in " + inventory);
	}

	/** Gives the item and places it on the floor cell (x, -60, z). */
	private static String place(String item, int x, int z) {
		String inventory = DecocraftTest.console("give " + item, "inventory", "quit");
		return DecocraftTest.console("select " + slotOf(inventory, item), "look " + (x + .5) + " -60 " + (z + .5), "use",
			"block " + x + " -60 " + z, "quit");
	}

	@Test
	void aDecorationBrokenInSurvivalDropsItsItem() {
		String placed = place("decocraft:wooden_chair", -1, -1);
		assertTrue(placed.contains("-1, -60, -1: Block{decocraft:wooden_chair}"), placed);

		String out = DecocraftTest.console("look -0.5 -59.7 -0.5", "attack", "block -1 -60 -1", "quit");
		assertTrue(out.contains("Broke -1, -60, -1 (Block{decocraft:wooden_chair}"), out);
		assertTrue(out.contains("Dropped 1 decocraft:wooden_chair at -1, -60, -1"), out);
		assertTrue(out.contains("-1, -60, -1: Block{minecraft:air}"), out);
	}

	/** An opened door stands as its hidden wooden_door_open, whose table gives the closed door's item. */
	@Test
	void anOpenedDoorDropsTheDoorItsHiddenVariantStandsFor() {
		String placed = place("decocraft:wooden_door", -1, 1);
		assertTrue(placed.contains("-1, -60, 1: Block{decocraft:wooden_door}"), placed);

		String out = DecocraftTest.console("look -0.5 -59.5 1.5", "use", "block -1 -60 1", "attack", "quit");
		assertTrue(out.contains("-1, -60, 1: Block{decocraft:wooden_door_open}"), out);
		assertTrue(out.contains("Broke -1, -60, 1 (Block{decocraft:wooden_door_open}"), out);
		assertTrue(out.contains("Dropped 1 decocraft:wooden_door at -1, -60, 1"), out);
	}

	/** A hidden or water form gets no item of its own. */
	@Test
	void hiddenAndWaterFormsDropTheirBaseOrLandItem() {
		assertFalse(BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("decocraft", "table_lamp_on")));
		String out = DecocraftTest.console("resource data/decocraft/loot_table/blocks/table_lamp_on.json",
			"resource data/decocraft/loot_table/blocks/garden_bench_water.json",
			"resource data/decocraft/loot_table/blocks/flower_pot_red.json", "quit");
		assertTrue(out.contains("\"name\":\"decocraft:table_lamp\"}]"), out);
		assertTrue(out.contains("\"name\":\"decocraft:garden_bench\"}]"), out);
		assertTrue(out.contains("\"name\":\"decocraft:flower_pot\"}]"), out);
	}
}
