/*
 * Drives the shared client world through DecocraftTest.console command lists and checks the text
 * those commands print: a conveyor belt carrying the player north, a bicycle ridden, parked and
 * broken back to its item, and a pedal boat that stays a block on land. lastPosition turns printed
 * "Player at" lines into coordinates. The tests share one world and one player, so each moves the
 * player to its own x before placing anything, and the class returns the player to the start
 * afterwards.
 */
package com.lanvorio.decocraft.common.entities;

import static com.lanvorio.decocraft.DecocraftTest.hold;
import static com.lanvorio.decocraft.DecocraftTest.level;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

/** Belts and vehicles, at x 100..119 of the shared world. */
class DecoVehicleTest {

	@BeforeAll
	static void load() {
		Main.load(Dist.CLIENT);
	}

	@AfterAll
	static void backToTheStart() {
		DecocraftTest.console("tick 60", "/tp 0.5 -60 0.5");
	}

	/** The last "Player at x y z" the output printed, as {x, y, z}. */
	private static double[] lastPosition(String out) {
		// Three non-space tokens up to a comma, so "Player at 104.50 -59.60 1.90, pose ..."
		// becomes {104.5, -59.6, 1.9}; the loop keeps only the last match.
		Matcher at = Pattern.compile("Player at (\\S+) (\\S+) (\\S+),").matcher(out);
		double[] last = null;
		while (at.find()) {
			last = new double[] { Double.parseDouble(at.group(1)), Double.parseDouble(at.group(2)), Double.parseDouble(at.group(3)) };
		}
		// Stays null when the output has no such line, so a caller indexing it gets a
		// NullPointerException rather than an assertion message.
		return last;
	}

	@Test
	void aBeltCarriesThePlayer() {
		// The belt, placed facing the player, carries it north.
		String out = DecocraftTest.console("/tp 104.5 -60 0.5", hold("decocraft:conveyor_belt", 1), "look 104.5 -60 2.5", "use",
			"/tp 104.5 -59.6 2.5", "tick 10");
		// The player starts on the belt at z 2.5; below 2.2 after 10 ticks means at least 0.3 of
		// travel toward negative z.
		assertTrue(lastPosition(out)[2] < 2.2, out);
	}

	@Test
	void theBicycleIsDrivenParkedAndBroken() {
		String out = DecocraftTest.console("/tp 110.5 -60 0.5", hold("decocraft:bicycle", 1), "look 110.5 -60 3.5", "use",
			"look 110.5 -59.5 3.5", "use", "hold forward 10", "hold forward+right 10");
		assertTrue(out.contains("Tick 10: Player at"), out);
		assertTrue(out.contains("riding entity decocraft:vehicle #"), out);
		// Pedalled from rest, it speeds up tick by tick and turns.
		Matcher tick = Pattern.compile("facing (\\S+); moved (\\S+)").matcher(out);
		// firstMoved starts at -1 to mark that no tick has been read yet; the first match fills
		// both first values.
		double firstMoved = -1, lastMoved = 0, firstFacing = 0, lastFacing = 0;
		while (tick.find()) {
			lastFacing = Double.parseDouble(tick.group(1));
			lastMoved = Double.parseDouble(tick.group(2));
			if (firstMoved < 0) {
				firstFacing = lastFacing;
				firstMoved = lastMoved;
			}
		}
		assertTrue(lastMoved > firstMoved + 0.05, out);
		// Over the ten forward+right ticks the facing must change by more than 10.
		assertTrue(Math.abs(lastFacing - firstFacing) > 10, out);
		// Left alone for its park delay (60 ticks), it is its block again where it stood.
		DecoVehicleEntity vehicle = level().getEntitiesOfClass(DecoVehicleEntity.class, new AABB(100, -61, -10, 120, -50, 20)).get(0);
		// One sneaking tick dismounts; the 60 ticks that follow are the park delay.
		DecocraftTest.console("sneak on", "tick", "sneak off", "tick 60");
		assertTrue(vehicle.isRemoved());
		// Read after removal, the entity's last block position is where the parked block should
		// stand.
		BlockPos parked = vehicle.blockPosition();
		assertEquals("decocraft:bicycle", BuiltInRegistries.BLOCK.getKey(level().getBlockState(parked).getBlock()).toString());
		// Mounted again and left, a hit breaks it back to its item.
		out = DecocraftTest.console("/tp " + (parked.getX() + 0.5) + " -60 " + (parked.getZ() - 2.5), "look " + (parked.getX() + 0.5) + " -59.5 "
			+ (parked.getZ() + 0.5), "use", "sneak on", "tick", "sneak off", "/tp " + (parked.getX() + 0.5) + " -60 " + (parked.getZ() - 2.5),
			"look " + (parked.getX() + 0.5) + " -59.6 " + (parked.getZ() + 0.4), "attack");
		assertTrue(out.contains("Attacked entity decocraft:vehicle #"), out);
		assertTrue(out.contains("; it is gone\n  Dropped 1 decocraft:bicycle"), out);
	}

	@Test
	void aWaterOnlyKindIsNotMountedOnLand() {
		String out = DecocraftTest.console("/tp 116.5 -60 0.5", hold("decocraft:pedal_boat", 1), "look 116.5 -60 2.5", "use",
			"look 116.5 -59.5 2.5", "use", "block 116 -60 2");
		assertFalse(out.contains("riding"), out);
		assertTrue(out.contains("116, -60, 2: Block{decocraft:pedal_boat}"), out);
	}
}
