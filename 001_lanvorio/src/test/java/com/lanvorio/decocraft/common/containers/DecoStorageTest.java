package com.lanvorio.decocraft.common.containers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;

/** Storage decorations, at x 70..79 of the shared world. */
class DecoStorageTest {

	/** Back to where the start put the player, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		DecocraftTest.console("/tp 0.5 -60 0.5", "quit");
	}

	@Test
	void chestOpensItsMenuKeepsWhatIsPutInAndDropsItWhenBroken() {
		DecocraftTest.console("/tp 70.5 -60 0.5", "quit");
		DecocraftTest.console(DecocraftTest.hold("decocraft:wooden_chest", 1), "look 70.5 -60 2.5", "use", "quit");
		String chairs = DecocraftTest.hold("decocraft:wooden_chair", 3);
		// The menu stays open into the next session, as the world does when the input ends without a quit.
		String out = DecocraftTest.console(chairs, "look 70.5 -59.5 2.5", "use", "block 70 -60 2", "menu", "screen");
		// Used, the chest swaps to its open form and opens a 9 by 3 storage over the player's 36 slots.
		assertTrue(out.contains("70, -60, 2: Block{decocraft:wooden_chest_open}[facing=north,lifted=false]"), out);
		assertTrue(out.contains(" decocraft:deco_storage (DecoStorageScreenHandler), 63 slots"), out);
		assertTrue(out.contains("Screen DecoStorageScreen \"Storage\""), out);
		// The chairs go from the hotbar to the storage's first slot, and stay there when the menu is closed and opened again.
		int hotbar = 54 + Integer.parseInt(chairs.substring("select ".length()));
		out = DecocraftTest.console("click " + hotbar, "click 0", "key escape", "use", "use", "menu", "key escape", "quit");
		assertTrue(out.endsWith("  slot 0: 3 decocraft:wooden_chair\n> key escape\nNo screen open\n> quit\n"), out);
		// After a quit and a new start, it still holds them; broken, it drops itself and what it holds.
		out = DecocraftTest.console("look 70.5 -59.5 2.5", "attack", "quit");
		assertTrue(out.contains("Dropped 3 decocraft:wooden_chair at 70, -60, 2"), out);
		assertTrue(out.contains("Dropped 1 decocraft:wooden_chest at 70, -60, 2"), out);
	}
}
