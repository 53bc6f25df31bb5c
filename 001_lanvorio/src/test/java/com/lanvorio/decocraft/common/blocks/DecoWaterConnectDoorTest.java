package com.lanvorio.decocraft.common.blocks;

import static com.lanvorio.decocraft.DecocraftTest.hold;
import static com.lanvorio.decocraft.DecocraftTest.level;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.properties.ConnectMask;
import com.lanvorio.decocraft.common.properties.ConnectRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;

/** Water, connecting decorations, doors, lifts, lamps, passable and resting decorations, at x -60..-20 of the shared world. */
class DecoWaterConnectDoorTest {

	@BeforeAll
	static void load() {
		Main.load(Dist.CLIENT);
	}

	/** Back to where the start put the player, standing, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		DecocraftTest.console("sneak off", "quit");
		standAt(0.5, 0.5);
	}

	/** The player goes to the spot with the vanilla /tp. */
	private static void standAt(double x, double z) {
		DecocraftTest.console("/tp " + x + " -60 " + z, "quit");
	}

	private static BlockState state(int x, int y, int z) {
		return level().getBlockState(new BlockPos(x, y, z));
	}

	@Test
	void waterFromABucketWaterlogsAndSwapsTheWaterAndLandForms() {
		standAt(-50.5, 0.5);
		String out = DecocraftTest.console(hold("minecraft:water_bucket", 1), "look -48.5 -60 0.5", "use", "quit");
		out += DecocraftTest.console(hold("minecraft:water_bucket", 1), "look -48.5 -60 -0.5", "use", "block -49 -60 0",
			// Placed in water, the bench takes its water form and the float its water state.
			hold("decocraft:garden_bench", 1), "look -48.5 -60 0.5", "use", "block -49 -60 0",
			hold("decocraft:pool_float", 2), "look -47.5 -60 -1.5", "use", "block -48 -60 -2",
			"look -48.5 -60 -0.5", "use", "block -49 -60 -1", "quit");
		assertTrue(out.contains("-49, -60, 0: Block{minecraft:water}[level=0]"), out);
		assertTrue(out.contains("-49, -60, 0: Block{decocraft:garden_bench_water}[facing=west,lifted=false,waterlogged=true]"), out);
		assertTrue(out.contains("-49, -60, -1: Block{decocraft:pool_float}[facing=west,on_water=true,waterlogged=true]"), out);
		assertTrue(out.contains("-48, -60, -2: Block{decocraft:pool_float}[facing=west,on_water=false,waterlogged=false]"), out);
		// On water the float sinks by its water_offset, 2/16.
		BlockPos wet = new BlockPos(-49, -60, -1);
		BlockPos dry = new BlockPos(-48, -60, -2);
		assertEquals(state(-48, -60, -2).getShape(level(), dry).bounds().minY - 0.125,
			state(-49, -60, -1).getShape(level(), wet).bounds().minY, 1e-9);
		// A bucket takes the water out of the bench, which turns back to its land form; poured back, it is wet again.
		out = DecocraftTest.console(hold("minecraft:bucket", 0), "sneak on", "look -48.5 -59.8 0.5", "use", "block -49 -60 0",
			"inventory", "use", "block -49 -60 0", "sneak off", "quit");
		assertTrue(out.contains("Looking at -49, -60, 0 west (Block{decocraft:garden_bench_water}"), out);
		assertTrue(out.contains("-49, -60, 0: Block{decocraft:garden_bench}[facing=west,lifted=false,waterlogged=false]"), out);
		assertTrue(out.contains(": 1 minecraft:water_bucket "), out);
		assertTrue(out.endsWith("-49, -60, 0: Block{decocraft:garden_bench_water}[facing=west,lifted=false,waterlogged=true]\n> sneak off\nSneaking false\n> quit\n"), out);
	}

	@Test
	void connectingDecorationsFollowTheirNeighboursAndTheBrushPicksARule() {
		standAt(-40.5, 0.5);
		String out = DecocraftTest.console(hold("decocraft:picket_fence", 2), "look -38.5 -60 0.5", "use", "block -39 -60 0",
			"look -38.5 -60 1.5", "use", "block -39 -60 0", "block -39 -60 1", "quit");
		assertTrue(out.contains("-39, -60, 0: Block{decocraft:picket_fence}[east=false,facing=west,lifted=false,north=false,south=false,west=false]"), out);
		assertTrue(out.contains("-39, -60, 0: Block{decocraft:picket_fence}[east=false,facing=west,lifted=false,north=false,south=true,west=false]"), out);
		assertTrue(out.contains("-39, -60, 1: Block{decocraft:picket_fence}[east=false,facing=west,lifted=false,north=true,south=false,west=false]"), out);
		// The fence shows its rail towards the joined side only.
		assertTrue(state(-39, -60, 0).getShape(level(), new BlockPos(-39, -60, 0)).bounds().maxZ == 1.0);
		out = DecocraftTest.console("look -38.5 -59.5 1.5", "attack", "block -39 -60 0", "quit");
		assertTrue(out.contains("-39, -60, 0: Block{decocraft:picket_fence}[east=false,facing=west,lifted=false,north=false,south=false,west=false]"), out);
		// Counters: the one between two others joins east and west and takes the middle rule (0).
		out = DecocraftTest.console(hold("decocraft:kitchen_counter", 3), "look -40.5 -60 3.5", "use", "look -38.5 -60 3.5", "use",
			"look -39.5 -60 3.5", "use", "block -41 -60 3", "block -40 -60 3", "block -39 -60 3", "quit");
		assertTrue(out.contains("-41, -60, 3: Block{decocraft:kitchen_counter}[facing=north,lifted=false,picked=false,shape=1]"), out);
		assertTrue(out.contains("-40, -60, 3: Block{decocraft:kitchen_counter}[facing=north,lifted=false,picked=false,shape=0]"), out);
		assertTrue(out.contains("-39, -60, 3: Block{decocraft:kitchen_counter}[facing=north,lifted=false,picked=false,shape=1]"), out);
		// Its connect_switch is the decobrush's: a stroke picks the next rule by hand, and a picked rule stays when a neighbour goes.
		out = DecocraftTest.console(hold("decocraft:decobrush", 1), "look -39.5 -59.5 3.0", "use", "block -40 -60 3",
			"look -38.5 -59.5 3.0", "attack", "block -40 -60 3", "look -39.5 -59.5 3.0", "use", "block -40 -60 3", "quit");
		assertTrue(out.contains("-40, -60, 3: Block{decocraft:kitchen_counter}[facing=north,lifted=false,picked=true,shape=1]"), out);
		assertTrue(out.contains("Broke -39, -60, 3"), out);
		// After the last rule the neighbours choose again: east is gone, so the plain counter.
		assertTrue(out.endsWith("-40, -60, 3: Block{decocraft:kitchen_counter}[facing=north,lifted=false,picked=false,shape=1]\n> quit\n"), out);
	}

	@Test
	void doorsPairMirroredAndOpenAndClose() {
		standAt(-30.5, 0.5);
		String out = DecocraftTest.console(hold("decocraft:wooden_door", 2), "look -28.5 -60 0.5", "use", "block -29 -60 0",
			"look -28.5 -60 1.5", "use", "block -29 -60 0", "block -29 -60 1",
			"look -28.5 -59.5 0.5", "use", "block -29 -60 0", "look -28.9 -59.5 0.1", "use", "block -29 -60 0", "quit");
		// Alone a door is plain; beside a door latching towards it, it turns to meet it.
		assertTrue(out.contains("-29, -60, 0: Block{decocraft:wooden_door}[facing=west,lifted=false,mirrored=false]"), out);
		assertTrue(out.contains("-29, -60, 0: Block{decocraft:wooden_door}[facing=west,lifted=false,mirrored=true]"), out);
		assertTrue(out.contains("-29, -60, 1: Block{decocraft:wooden_door}[facing=west,lifted=false,mirrored=false]"), out);
		// Used, it links to its open form and back, keeping its pairing; the open leaf swings to its hinge side.
		assertTrue(out.contains("-29, -60, 0: Block{decocraft:wooden_door_open}[facing=west,lifted=false,mirrored=true]"), out);
		assertTrue(out.contains("Looking at -29, -60, 0 west (Block{decocraft:wooden_door_open}"), out);
		assertTrue(out.endsWith("-29, -60, 0: Block{decocraft:wooden_door}[facing=west,lifted=false,mirrored=true]\n  DecocraftTileEntity {counter:-1,particleTimer:0}\n> quit\n"), out);
		// Each link plays its script's sound, sent by the server at the end of the tick.
		List<String> played = Minecraft.getInstance().getSoundManager().getPlayedSounds().stream().map(Object::toString).toList();
		assertTrue(played.contains("Sound minecraft:block.wooden_door.open at -28.50 -59.50 0.50 volume 1.00 pitch 1.00"), played.toString());
		assertTrue(played.contains("Sound minecraft:block.wooden_door.close at -28.50 -59.50 0.50 volume 1.00 pitch 1.00"), played.toString());
	}

	@Test
	void lampsStartUnlitAndToggleAndARugLiftsWhatStandsOnIt() {
		standAt(-30.5, 5.5);
		String out = DecocraftTest.console(hold("decocraft:table_lamp", 1), "look -28.5 -60 5.5", "use", "block -29 -60 5",
			"look -28.5 -59.8 5.5", "use", "block -29 -60 5", "quit");
		assertTrue(out.contains("-29, -60, 5: Block{decocraft:table_lamp}[facing=west,lifted=false,lit=false]"), out);
		assertTrue(out.contains("-29, -60, 5: Block{decocraft:table_lamp}[facing=west,lifted=false,lit=true]"), out);
		assertEquals(15, state(-29, -60, 5).getLightEmission());
		assertTrue(ModuleBlocks.DECOBLOCKS.containsKey("table_lamp_on"));
		// A rug lies under the cell as an underlay; a chair placed there stands 1/16 higher.
		out = DecocraftTest.console(hold("decocraft:rug", 1), "look -28.5 -60 6.5", "use", "block -29 -60 6",
			hold("decocraft:wooden_chair", 1), "use", "block -29 -60 6", "quit");
		assertTrue(out.contains("-29, -60, 6: Block{minecraft:air}"), out);
		assertTrue(out.contains("-29, -60, 6: Block{decocraft:wooden_chair}[facing=west,lifted=true]"), out);
		assertEquals(DecoLift.HEIGHT, state(-29, -60, 6).getShape(level(), new BlockPos(-29, -60, 6)).bounds().minY, 1e-9);
	}

	@Test
	void passableDecorationsGoWhereThePlayerStandsAndACandleRestsOnWhatIsBelow() {
		standAt(-24.5, 0.5);
		// A chair can't go in the player's own cell; hanging vines, with no collision, can.
		String out = DecocraftTest.console(hold("decocraft:wooden_chair", 1), "look -24.5 -60 0.5", "use", "block -25 -60 0",
			hold("decocraft:hanging_vines", 1), "use", "block -25 -60 0", "quit");
		assertTrue(out.contains("-25, -60, 0: Block{minecraft:air}"), out);
		assertTrue(out.contains("-25, -60, 0: Block{decocraft:hanging_vines}[facing="), out);
		// A candle on a counter goes when the counter goes; against the side of a block in the air it is refused.
		out = DecocraftTest.console(hold("decocraft:kitchen_counter", 3), "look -22.5 -60 0.5", "use",
			"look -22.5 -60 2.5", "use", "look -22.5 -59.125 2.5", "use",
			hold("decocraft:candle", 2), "look -22.5 -59.125 0.5", "use", "block -23 -59 0",
			"look -23.0 -58.5 2.5", "use", "block -24 -59 2",
			"look -23.0 -59.5 0.5", "attack", "block -23 -59 0", "quit");
		assertTrue(out.contains("-23, -59, 0: Block{decocraft:candle}[facing=west,lifted=false]"), out);
		assertTrue(out.contains("Looking at -23, -59, 2 west (Block{decocraft:kitchen_counter}"), out);
		assertTrue(out.contains("-24, -59, 2: Block{minecraft:air}"), out);
		assertTrue(out.contains("Broke -23, -60, 0"), out);
		assertTrue(out.contains("  Dropped 1 decocraft:candle at -23, -59, 0"), out);
		assertTrue(out.endsWith("-23, -59, 0: Block{minecraft:air}\n> quit\n"), out);
	}

	/** The counter's rules: the middle piece needs both east and west joined, anything else takes the plain counter. */
	@Test
	void counterRuleFollowsTheJoinedSides() {
		JsonContainer.Entry counter = ((DecocraftBlock) ModuleBlocks.DECOBLOCKS.get("kitchen_counter")).meta;
		int east = ConnectMask.EAST;
		int west = ConnectMask.WEST;
		assertEquals(0, ConnectRules.choose(counter, east | west, 0));
		assertEquals(0, ConnectRules.choose(counter, east | west | ConnectMask.NORTH, ConnectMask.SOUTH));
		assertEquals(1, ConnectRules.choose(counter, east, west));
		assertEquals(1, ConnectRules.choose(counter, ConnectMask.NORTH | ConnectMask.SOUTH, 0));
		assertEquals(1, ConnectRules.choose(counter, 0, 0));
		assertEquals("counter_middle", ConnectRules.modelOf(counter, 0));
		assertEquals("counter", ConnectRules.modelOf(counter, 1));
	}
}
