package com.lanvorio.decocraft.common.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** A decoration's tooltip in the creative screen, and the related items Ctrl shows; its tooltip in the player's inventory. */
class DecoTooltipTest {

	@Test
	void creativeScreenShowsADecorationsTagsAndWithCtrlTheRelatedItems() {
		// The Fun tab, the mouse over its piano.
		String out = DecocraftTest.console("/gamemode creative", "key e", "screen-click 150 40", "mouse 166 75", "screen");
		assertTrue(out.contains("text \"Piano\" at ") && out.contains("text \"Seat, Special interaction, Plays audio\" at "), out);
		// The Crafting tab, the mouse over its Decobrush, with Ctrl held.
		out = DecocraftTest.console("screen-click 125 40", "mouse 220 75", "ctrl on", "screen", "ctrl off", "key escape", "/gamemode survival");
		assertTrue(out.contains("item 1 decocraft:flower_pot at "), out);
	}

	/** Out of creative, the inventory key opens the player's inventory: a decoration there shows its name, not the creative tags. */
	@Test
	void playersInventoryShowsTheTooltipOfTheDecorationUnderTheMouse() {
		String out = DecocraftTest.console("give decocraft:piano", "key e", "screen");
		Matcher piano = Pattern.compile("\n  item \\d+ decocraft:piano at (\\d+) (\\d+) ").matcher(out);
		assertTrue(out.contains("Screen InventoryScreen") && piano.find(), out);
		out = DecocraftTest.console("mouse " + (Integer.parseInt(piano.group(1)) + 8) + " " + (Integer.parseInt(piano.group(2)) + 8), "screen",
			"key escape");
		assertTrue(out.contains("text \"Piano\" at ") && !out.contains("Seat, Special interaction"), out);
	}

	/** The Decobrush works on the flower pot, whose red look is hidden and so stands for itself alone. */
	@Test
	void relatedItemsOfAToolAreWhatItWorksOn() {
		List<DecoTooltip.Section> sections = DecoTooltip.related(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("decocraft", "decobrush")));
		assertEquals(List.of("related.works_on"), sections.stream().map(DecoTooltip.Section::id).toList());
		assertEquals(List.of("decocraft:flower_pot"), sections.get(0).items().stream()
			.map(ItemStack::getItem).map(item -> BuiltInRegistries.ITEM.getKey(item).toString()).toList());
	}
}
