package com.lanvorio.decocraft.common.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** A decoration's tooltip in the creative screen, and the related items Ctrl shows. */
class DecoTooltipTest {
	private static final int KEY_LEFT_CONTROL = 341;

	@Test
	void creativeScreenShowsADecorationsTagsAndWithCtrlTheRelatedItems() {
		// The Fun tab, the mouse over its piano.
		DecocraftTest.console("/gamemode creative", "key e", "screen-click 150 40");
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.mouseHandler.onMove(166, 75);
		String out = DecocraftTest.console("screen");
		assertTrue(out.contains("text \"Piano\" at ") && out.contains("text \"Seat, Special interaction, Plays audio\" at "), out);
		// The Crafting tab, the mouse over its Decobrush, with Ctrl held.
		DecocraftTest.console("screen-click 125 40");
		minecraft.mouseHandler.onMove(220, 75);
		minecraft.keyboardHandler.keyPress(new KeyEvent(KEY_LEFT_CONTROL, 0, 0), true);
		try {
			out = DecocraftTest.console("screen");
		} finally {
			minecraft.keyboardHandler.keyPress(new KeyEvent(KEY_LEFT_CONTROL, 0, 0), false);
			DecocraftTest.console("key escape", "/gamemode survival");
		}
		assertTrue(out.contains("item 1 decocraft:flower_pot at "), out);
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
