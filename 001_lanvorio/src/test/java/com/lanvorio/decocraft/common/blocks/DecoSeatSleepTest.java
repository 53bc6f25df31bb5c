package com.lanvorio.decocraft.common.blocks;

import static com.lanvorio.decocraft.DecocraftTest.hold;
import static com.lanvorio.decocraft.DecocraftTest.level;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.entities.DecoSleepEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

/** Seats, beds, naps and the entities the client is sent, at x 80..99 of the shared world. */
class DecoSeatSleepTest {

	@BeforeAll
	static void load() {
		Main.load(Dist.CLIENT);
	}

	/** Back to where the start put the player, able to board again, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		DecocraftTest.console("tick 60", "/tp 0.5 -60 0.5");
	}

	/** The player stands at the spot, by night or by day (waiting for the night at 14000 or the day at 1000). */
	private static void standAt(double x, double z, boolean night) {
		DecocraftTest.console("/tp " + x + " -60 " + z);
		if (level().isBrightOutside() == night) {
			DecocraftTest.console("tick " + Math.floorMod((night ? 14000 : 1000) - level().getDayTime(), 24000L));
		}
	}

	@Test
	void sittingRidesTheSeatOnTheClientAndStandingTakesTheFirstFreeSpot() {
		standAt(82.5, 0.5, false);
		String out = DecocraftTest.console(hold("decocraft:wooden_chair", 1), "look 82.5 -60 2.5", "use", "look 82.5 -59.5 2.5", "use");
		assertTrue(out.contains("Player at 82.50 -59.50 2.50, pose STANDING, riding entity decocraft:seat"), out);
		// The client's copy of the seat knows its chair through the synched values.
		DecoSeatEntity seat = assertInstanceOf(DecoSeatEntity.class, Minecraft.getInstance().player.getVehicle());
		assertEquals(new BlockPos(82, -60, 2), seat.sourcePos());
		// Its one node is taken: using the chair again seats no one else.
		out = DecocraftTest.console("use");
		assertTrue(out.contains("riding entity decocraft:seat #" + seat.getId() + " "), out);
		assertEquals(1, level().getEntitiesOfClass(DecoSeatEntity.class, new AABB(82, -61, 2, 83, -58, 3)).size());
		out = DecocraftTest.console("sneak on", "tick", "sneak off");
		// Standing, the player gets off past the chair's east side, one block up.
		assertTrue(out.contains("Player at 83.50 -59.00 2.50, pose CROUCHING\n"), out);
		assertTrue(Minecraft.getInstance().level.getEntitiesOfClass(DecoSeatEntity.class, new AABB(82, -61, 2, 83, -58, 3)).isEmpty());
	}

	@Test
	void aSitterTakesTheFreeNodeNearestToIt() {
		standAt(86.3, 0.5, false);
		String out = DecocraftTest.console("tick 60", hold("decocraft:garden_bench", 1), "look 86.5 -60 2.5", "use", "look 86.5 -59.5 2.5",
			"use", "look 86.6 -59.5 2.3", "use", "sneak on", "tick", "sneak off");
		// The bench's two nodes lie a quarter block either side of its centre: the west one is nearer.
		assertTrue(out.contains("Player at 86.25 -59.50 2.50, pose STANDING, riding entity decocraft:seat"), out);
		// Sitting on it, the player's own seat takes the west node, so using the bench again moves it east.
		assertTrue(out.contains("Player at 86.75 -59.50 2.50, pose STANDING, riding entity decocraft:seat"), out);
	}

	@Test
	void sleepingAtNightSkipsTheNightAndWakingReturnsWhereThePlayerGotIn() {
		standAt(90.2, 0.7, true);
		String out = DecocraftTest.console(hold("decocraft:single_bed", 1), "look 90.5 -60 2.5", "use", "look 90.5 -59.5 2.5", "use");
		assertTrue(out.contains("pose SLEEPING, sleeping at 90, -60, 2"), out);
		long night = level().getDayTime();
		out = DecocraftTest.console("tick 100");
		// Every player slept long enough: the morning comes, and the player is back on its spot.
		assertTrue(level().getDayTime() > night && level().getDayTime() % 24000 < 100, out);
		assertTrue(out.contains("Player at 90.20 -60.00 0.70, pose STANDING\n"), out);
	}

	@Test
	void nappingByDayLeavesTheTimeAndEndsWithSneak() {
		standAt(94.5, 0.5, false);
		String out = DecocraftTest.console(hold("decocraft:single_bed", 1), "look 94.5 -60 2.5", "use", "look 94.5 -59.5 2.5", "use");
		long napped = level().getDayTime();
		out += DecocraftTest.console("tick 120", "screen");
		// The nap's spot reached the client: the nap keeps the bed screen closed, and the day goes on.
		assertTrue(DecoSleepEntity.isNapping(Minecraft.getInstance().player));
		assertTrue(out.contains("pose SLEEPING, sleeping at 94, -60, 2\n> screen\nNo screen open"), out);
		assertEquals(napped + 120, level().getDayTime());
		out = DecocraftTest.console("sneak on", "tick 2", "sneak off");
		assertTrue(out.contains("Player at 94.50 -60.00 0.50, pose CROUCHING\n"), out);
		assertFalse(Minecraft.getInstance().player.isSleeping());
		assertTrue(Minecraft.getInstance().level.getEntitiesOfClass(DecoSleepEntity.class, new AABB(94, -61, 2, 95, -58, 3)).isEmpty());
	}

	@Test
	void lookAimsAtAnEntityTheClientWasSent() {
		standAt(98, 1.5, false);
		String out = DecocraftTest.console(hold("decocraft:kitchen_counter", 2), "look 96.5 -60 3.5", "use", "look 99.5 -60 3.5", "use",
			hold("decocraft:string_lights_chain", 1), "look 97.0 -59.3 3.5", "use", "look 99.0 -59.3 3.5", "use", "tick",
			"look 98 -59.5 3.5");
		// The chain hangs where its synched ends say; the crosshair finds it on the client.
		assertTrue(out.contains("Looking at entity decocraft:chain_connection #"), out);
		// Broken, it leaves the client's level too.
		out = DecocraftTest.console("attack", "tick", "look 98 -59.5 3.5");
		assertFalse(out.lastIndexOf("Looking at entity") > 0, out);
	}
}
