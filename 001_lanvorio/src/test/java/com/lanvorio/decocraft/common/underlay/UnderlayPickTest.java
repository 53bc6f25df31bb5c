package com.lanvorio.decocraft.common.underlay;

import static com.lanvorio.decocraft.DecocraftTest.console;
import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The pick key (middle click) on an underlay, at x 150..154 of the shared world. */
class UnderlayPickTest {

	@AfterAll
	static void backToTheStart() {
		console("/tp 0.5 -60 0.5", "quit");
	}

	@Test
	void pickOnARugSelectsTheRugNotTheFloor() {
		console("/tp 150.5 -60 0.5", "quit");
		String select = hold("decocraft:rug", 2);
		int rug = Integer.parseInt(select.substring("select ".length()));
		// The wheel moves the selection off the rugs; the pick on the laid rug selects them again (the floor's dirt is not held).
		String out = console(select, "look 152.5 -60 0.5", "use", "scroll -1", "pick", "look 153.5 -60 0.5", "use", "quit");
		assertTrue(out.contains("Selected slot " + (rug + 1) % 9), out);
		assertTrue(out.contains("Holding 1 decocraft:rug in slot " + rug), out);
	}
}
