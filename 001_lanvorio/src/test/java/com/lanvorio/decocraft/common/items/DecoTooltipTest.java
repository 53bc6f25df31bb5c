package com.lanvorio.decocraft.common.items;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;

/** A decoration's tooltip in the creative screen, and the related items Ctrl shows. */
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
}
