package com.lanvorio.decocraft.common.blocks;

import static com.lanvorio.decocraft.DecocraftTest.hold;
import static com.lanvorio.decocraft.DecocraftTest.level;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;

/** Placing decorations and their footprints, at x 40..69 of the shared world. */
class DecoPlacingTest {

	@BeforeAll
	static void load() {
		Main.load(Dist.CLIENT);
	}

	/** Back to where the start put the player, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		standAt(0.5, 0.5);
	}

	/** The player goes to the spot with the vanilla /tp. */
	private static void standAt(double x, double z) {
		DecocraftTest.console("/tp " + x + " -60 " + z, "quit");
	}

	private static boolean contains(VoxelShape shape, double x, double y, double z) {
		return shape.toAabbs().stream().anyMatch(box -> box.contains(x, y, z));
	}

	@Test
	void placedDecorationFacesThePlayerWithItsModelsShapesAndPlaceSound() {
		standAt(45.5, 0.5);
		String out = DecocraftTest.console(hold("decocraft:single_bed", 1), "look 45.5 -60 2.5", "use", "block 45 -60 2",
			"look 45.5 -59.4 2.2", "quit");
		// The client plays the place sound for its own player, as it places the block ahead of the server.
		List<SoundEngine.PlayedSound> played = Minecraft.getInstance().getSoundManager().getPlayedSounds();
		assertEquals("Sound minecraft:block.stone.place at 45.50 -59.50 2.50 volume 1.00 pitch 0.80", played.get(played.size() - 1).toString());
		// The player stands north of it: the bed faces north, its headboard on the far side.
		assertTrue(out.contains("45, -60, 2: Block{decocraft:single_bed}[facing=north,lifted=false]"), out);
		// The crosshair aims at the pick shape: above the foot of the mattress it passes the hit box and lands on the mattress.
		assertTrue(out.contains("Looking at 45, -60, 2 up (Block{decocraft:single_bed}"), out);
		BlockPos pos = new BlockPos(45, -60, 2);
		BlockState state = level().getBlockState(pos);
		DecocraftBlock bed = (DecocraftBlock) state.getBlock();
		// Hit box: the model's bounds; pick: its mattress and headboard, 12/16 high at the headboard only.
		assertEquals(List.of(new AABB(0, 0, 0, 1, 0.75, 1)), state.getShape(level(), pos).toAabbs());
		VoxelShape pick = bed.pickShape(state, level(), pos, CollisionContext.empty());
		assertTrue(contains(pick, 0.5, 0.6, 0.95) && !contains(pick, 0.5, 0.6, 0.1), pick.toString());
		// Turned to the east, the headboard is on the west side.
		VoxelShape east = bed.pickShape(state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), level(), pos, CollisionContext.empty());
		assertTrue(contains(east, 0.05, 0.6, 0.5) && !contains(east, 0.95, 0.6, 0.5), east.toString());
	}

	/** A roof whose filler was saved as a plain filler (as an older save holds it) gets its roof filler back when its chunk loads again. */
	@Test
	void chunkLoadRepaintsTheFillersOfARoof() {
		standAt(65.5, 0.5);
		DecocraftTest.console(hold("decocraft:roof_slope", 1), "look 65.5 -60 3.5", "use", "quit");
		BlockPos filler = new BlockPos(64, -60, 3);
		BlockState roofFiller = level().getBlockState(filler);
		assertEquals(ModuleBlocks.ROOF_FILLER, roofFiller.getBlock());
		BlockState plain = ModuleBlocks.FILLER.defaultBlockState();
		for (var property : plain.getProperties()) {
			plain = copy(plain, roofFiller, property);
		}
		level().getChunkAt(filler).setBlockState(filler, plain, 0);
		// Far off, the chunk unloads on both sides, saved with the plain filler; back again, it loads from its save.
		DecocraftTest.console("/tp 1000.5 -60 0.5", "tick");
		assertFalse(level().getChunkSource().hasChunk(4, 0));
		assertFalse(Minecraft.getInstance().level.getChunkSource().hasChunk(4, 0));
		DecocraftTest.console("/tp 65.5 -60 0.5", "tick");
		assertEquals(roofFiller, level().getBlockState(filler));
	}

	private static <T extends Comparable<T>> BlockState copy(BlockState to, BlockState from, Property<T> property) {
		return to.setValue(property, from.getValue(property));
	}

	/** A mirror tile is no underlay but a block of its own, with the block entity its renderer draws. */
	@Test
	void mirrorTilePlacesItsMirrorBlock() {
		standAt(45.5, 6.5);
		String out = DecocraftTest.console(hold("decocraft:mirror_tile", 1), "look 45.5 -60 8.5", "use", "block 45 -60 8", "quit");
		assertTrue(out.contains("45, -60, 8: Block{decocraft:mirror_tile}[facing=north]\n  MirrorTileEntity {}"), out);
		assertInstanceOf(MirrorBlock.class, level().getBlockState(new BlockPos(45, -60, 8)).getBlock());
		assertFalse(UnderlayManager.get(level()).hasUnderlay(new BlockPos(45, -60, 8)));
	}

	@Test
	void largeDecorationLaysFillersIsRefusedWhereACellIsTakenAndGoesWithItsFillers() {
		standAt(55.5, 0.5);
		String out = DecocraftTest.console(hold("decocraft:roof_slope", 2), "look 55.5 -60 3.5", "use",
			"block 54 -60 3", "block 55 -60 3", "block 56 -60 3",
			// A second roof at 57 would need cell 56, which the first one's filler holds.
			"look 57.5 -60 3.5", "use", "block 57 -60 3", "inventory", "quit");
		assertTrue(out.contains("54, -60, 3: Block{decocraft:roof_filler}[offset_x=3,offset_y=4,offset_z=4,waterlogged=false]"), out);
		assertTrue(out.contains("55, -60, 3: Block{decocraft:roof_slope}[facing=north,lifted=false]"), out);
		assertTrue(out.contains("56, -60, 3: Block{decocraft:roof_filler}[offset_x=5,offset_y=4,offset_z=4,waterlogged=false]"), out);
		assertTrue(out.contains("57, -60, 3: Block{minecraft:air}"), out);
		assertTrue(out.contains(": 1 decocraft:roof_slope "), out);
		// Breaking a filler breaks its master, which takes its other filler with it.
		out = DecocraftTest.console("look 54.7 -59.8 3.5", "attack", "block 54 -60 3", "block 55 -60 3", "block 56 -60 3", "quit");
		assertTrue(out.contains("Looking at 54, -60, 3 north (Block{decocraft:roof_filler}"), out);
		for (int x = 54; x <= 56; x++) {
			assertTrue(out.contains(x + ", -60, 3: Block{minecraft:air}"), out);
		}
	}

	/** The cells a shape reaches into turn with the facing: the roof spans east-west facing north or south. */
	@Test
	void footprintCellsTurnWithTheFacing() {
		Map<Direction, List<BlockPos>> roof = Map.of(
			Direction.NORTH, List.of(new BlockPos(-1, 0, 0), new BlockPos(1, 0, 0)),
			Direction.SOUTH, List.of(new BlockPos(-1, 0, 0), new BlockPos(1, 0, 0)),
			Direction.EAST, List.of(new BlockPos(0, 0, -1), new BlockPos(0, 0, 1)),
			Direction.WEST, List.of(new BlockPos(0, 0, -1), new BlockPos(0, 0, 1)));
		// The dining set's chair sits on the side it faces.
		Map<Direction, List<BlockPos>> dining = Map.of(
			Direction.NORTH, List.of(new BlockPos(0, 0, -1)), Direction.SOUTH, List.of(new BlockPos(0, 0, 1)),
			Direction.EAST, List.of(new BlockPos(1, 0, 0)), Direction.WEST, List.of(new BlockPos(-1, 0, 0)));
		BlockPos pos = new BlockPos(65, -60, 10);
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			assertEquals(roof.get(facing), cells("roof_slope", facing, pos), "roof facing " + facing);
			assertEquals(dining.get(facing), cells("dining_set", facing, pos), "dining set facing " + facing);
		}
		assertFalse(DecoFootprint.multiCell(((DecocraftBlock) ModuleBlocks.DECOBLOCKS.get("single_bed")).getShape()[0]));
	}

	private static List<BlockPos> cells(String id, Direction facing, BlockPos pos) {
		BlockState state = ModuleBlocks.DECOBLOCKS.get(id).defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
		return DecoFootprint.cells(state.getShape(level(), pos));
	}
}
