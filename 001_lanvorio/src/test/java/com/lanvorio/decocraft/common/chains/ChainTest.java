package com.lanvorio.decocraft.common.chains;

import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;
import com.lanvorio.decocraft.client.ChainEntityRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Chains, at x -165..-145 of the shared world. */
class ChainTest {

	/** Back to where the start put the player, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		DecocraftTest.console("/tp 0.5 -60 0.5", "quit");
	}

	/** Two clicks hang a lit chain; it is there after a quit, the player aims at it and breaks it, and gets the item back. */
	@Test
	void twoClicksHangALitChain() {
		String out = DecocraftTest.console("/tp -159.5 -60 0.5", hold("decocraft:string_lights_chain", 1), "look -157.5 -60 0.5", "use",
			"look -161.5 -60 0.5", "use", "inventory", "block -158 -60 0", "block -159 -60 0", "block -160 -60 0", "block -161 -60 0",
			"block -162 -60 0", "look -160.5 -59.95 0.5", "quit");
		assertTrue(out.contains("[OVERLAY] Chain start set"), out);
		assertTrue(out.contains("[OVERLAY] Chain connected!\n"), out);
		assertFalse(out.contains("decocraft:string_lights_chain ("), out);
		// Light blocks of the type's lighting hang along the curve, laid flat on the floor.
		for (int x = -162; x <= -158; x++) {
			assertTrue(out.contains(x + ", -60, 0: Block{minecraft:light}[level=10,"), out);
		}
		// The chain stands where the first click snapped to: the middle of the top face, a little above it.
		String chain = "entity decocraft:chain_connection #";
		assertTrue(out.contains("Looking at " + chain), out);
		assertTrue(out.contains(" at -157.50 -59.95 0.50 "), out);
		// The world the quit saved has it again; the client aims only at the chains of the level it is in now.
		out = DecocraftTest.console("look -160.5 -59.95 0.5", "attack", "block -160 -60 0", "block -162 -60 0", "tick 20", "inventory");
		assertTrue(ChainEntityRegistry.all().stream().allMatch(c -> c.level() == Minecraft.getInstance().level), out);
		assertTrue(out.contains("Looking at " + chain), out);
		assertTrue(out.contains("Attacked " + chain), out);
		assertTrue(out.contains("; it is gone\n  Dropped 1 decocraft:string_lights_chain at "), out);
		assertTrue(out.contains("-160, -60, 0: Block{minecraft:air}\n"), out);
		assertTrue(out.contains("-162, -60, 0: Block{minecraft:air}\n"), out);
		assertTrue(out.contains(": 1 decocraft:string_lights_chain "), out);
	}

	/**
	 * A chain clicked onto another anchors on its curve; breaking that one breaks the chain hanging from it, with its
	 * item and lights, and leaves one that only shares its end.
	 */
	@Test
	void breakingAChainBreaksTheChainsHangingFromIt() {
		String out = DecocraftTest.console("/tp -159.5 -60 10.5", hold("decocraft:string_lights_chain", 3), "look -157.5 -60 10.5", "use",
			"look -161.5 -60 10.5", "use", "look -159 -59.95 10.5", "use", "look -158.5 -60 12.5", "use", "look -161.5 -60 10.5", "use",
			"look -161.5 -60 12.5", "use", "block -159 -60 12", "look -160.5 -59.95 10.5", "attack", "block -159 -60 12",
			"look -161.5 -59.95 11.5");
		assertEquals(3, Pattern.compile("Chain connected!").matcher(out).results().count(), out);
		assertTrue(out.contains("-159, -60, 12: Block{minecraft:light}"), out);
		assertEquals(2, Pattern.compile("Dropped 1 decocraft:string_lights_chain").matcher(out).results().count(), out);
		assertTrue(out.contains("-159, -60, 12: Block{minecraft:air}"), out);
		// The chain from the broken one's end to the side is still there.
		assertTrue(Pattern.compile("Looking at entity decocraft:chain_connection #\\d+ at -161.50 -59.95 10.50 ").matcher(out).find(), out);
	}

	@Test
	void theFirstClickIsForgottenWhenThePlayerLeaves() {
		DecocraftTest.console("/tp -154.5 -60 0.5", hold("decocraft:string_lights_chain", 1), "look -153.5 -60 0.5", "use", "quit");
		String out = DecocraftTest.console("look -155.5 -60 0.5", "use", "look -150 -50 0.5", "use", "quit");
		// The click after the new start is a first click again: it connects nothing, and the next one, at air, cancels it.
		assertFalse(out.contains("Chain connected"), out);
		assertTrue(out.contains("[OVERLAY] Chain cancelled\n"), out);
	}

	/** A click snaps to the nearest of nine dots before the face; a click on a chain, to the nearest dot along it. */
	@Test
	void anchorsSnapToTheNearestDot() {
		BlockPos pos = new BlockPos(10, 0, 20);
		// On a side face the dots run upright and across, 0.05 out.
		assertEquals(new Vec3(11, 1, 19.95), rounded(ChainAnchors.snapToFace(pos, Direction.NORTH, new Vec3(10.9, 0.8, 20))));
		assertEquals(new Vec3(11.05, 0.5, 20), rounded(ChainAnchors.snapToFace(pos, Direction.EAST, new Vec3(11, 0.6, 20.2))));
		assertEquals(new Vec3(10.5, 1.05, 21), rounded(ChainAnchors.snapToFace(pos, Direction.UP, new Vec3(10.6, 1, 20.9))));
		// Along a straight chain 1.2 long: its ends and the dot at 0.5; one at 1.0 would be nearer the end than 0.25.
		List<Vec3> line = List.of(new Vec3(0, 0, 0), new Vec3(0.6, 0, 0), new Vec3(1.2, 0, 0));
		assertEquals(List.of(new Vec3(0, 0, 0), new Vec3(0.5, 0, 0), new Vec3(1.2, 0, 0)),
			ChainAnchors.curveAnchors(line).stream().map(ChainTest::rounded).toList());
		assertEquals(new Vec3(1.2, 0, 0), ChainAnchors.snapToCurve(line, new Vec3(0.9, 0.1, 0)));
	}

	/** Only what a player collides with stops a wire; a refused second click forgets the first and spends nothing. */
	@Test
	void aWireThroughACollidingBlockIsRefused() {
		DecocraftTest.console("/tp -149.5 -60 0.5", "quit");
		DecocraftTest.console(hold("decocraft:hanging_vines", 1), "look -149.5 -60 4.5", "use", hold("decocraft:kitchen_counter", 1),
			"look -149.5 -60 2.5", "use", "quit");
		String out = DecocraftTest.console(hold("decocraft:string_lights_chain", 1), "look -151.5 -60 2.5", "use", "look -147.5 -60 2.5",
			"use", "look -147.5 -60 2.5", "use", "look -149.5 -50 0.5", "use", "inventory", "quit");
		assertTrue(out.contains("[OVERLAY] Wire would pass through blocks!\n"), out);
		assertTrue(out.contains("[OVERLAY] Chain cancelled\n"), out);
		assertTrue(out.contains(": 1 decocraft:string_lights_chain "), out);
		// Through the passable vines it goes.
		out = DecocraftTest.console("/tp -149.5 -60 6.5", "look -151.5 -60 4.5", "use", "look -147.5 -60 4.5", "use", "quit");
		assertTrue(out.contains("[OVERLAY] Chain connected!\n"), out);
	}

	private static Vec3 rounded(Vec3 v) {
		return new Vec3(Math.round(v.x * 100) / 100.0, Math.round(v.y * 100) / 100.0, Math.round(v.z * 100) / 100.0);
	}
}
