package com.lanvorio.decocraft.common.blocks;

import static com.lanvorio.decocraft.DecocraftTest.console;
import static com.lanvorio.decocraft.DecocraftTest.hold;
import static com.lanvorio.decocraft.DecocraftTest.level;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

/** Using decorations: scripts, timed scripts, stacking, table play and fillers, at x 200..240 of the shared world. */
class DecoUseTest {

	@BeforeAll
	static void load() {
		Main.load(Dist.CLIENT);
	}

	/** Back to where the start put the player, standing, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		console("sneak off");
		standAt(0.5, 0.5);
	}

	private static ServerPlayer player() {
		return level().getServer().getPlayerList().getPlayers().get(0);
	}

	/** The player goes to the spot with the vanilla /tp. */
	private static void standAt(double x, double z) {
		console("/tp " + x + " -60 " + z);
	}

	private static Item item(String id) {
		return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
	}

	private static int count(String id) {
		Inventory inventory = player().getInventory();
		int count = 0;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			count += inventory.getItem(slot).is(item(id)) ? inventory.getItem(slot).getCount() : 0;
		}
		return count;
	}

	/** The action that selects an empty hotbar slot. */
	private static String emptyHand() {
		for (int slot = 0; slot < 9; slot++) {
			if (player().getInventory().getItem(slot).isEmpty()) {
				return "select " + slot;
			}
		}
		throw new AssertionError("no empty hotbar slot");
	}

	/** The items lying in the cell, taken away. */
	private static int picked(BlockPos pos) {
		List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class, new AABB(pos), item -> true);
		items.forEach(ItemEntity::discard);
		return items.stream().mapToInt(item -> item.getItem().getCount()).sum();
	}

	private static JsonContainer.Give give(String item, float chance, String from, int... count) {
		JsonContainer.Give give = new JsonContainer.Give();
		give.item = item;
		give.chance = chance;
		give.from = from;
		give.count = count;
		return give;
	}

	@Test
	void doorbellRingsHandsOutItsItemsAndReturnsToIdle() {
		standAt(200.5, 0.5);
		int before = count("decocraft:raw_material");
		String out = console(hold("decocraft:doorbell", 1), "look 202.5 -60 2.5", "use", "look 202.5 -59.5 2.5", "use",
			"block 202 -60 2", "inventory", "tick 10", "block 202 -60 2");
		assertTrue(out.contains("Sound decocraft:doorbell at 202.50 -59.50 2.50 volume 1.00 pitch 1.00"), out);
		// A plain entry whose script animates plays its clip on the animated block entity, and gives its two items.
		assertTrue(out.contains("AnimatedTileEntity {anim:\"ring\""), out);
		assertEquals(before + 2, count("decocraft:raw_material"));
		// The ring plays once, half a second, then the doorbell is back to its default.
		assertFalse(out.substring(out.lastIndexOf("> block")).contains("anim:"), out);
	}

	@Test
	void cuckooClockCallsEachHourAndTicksMeanwhile() {
		standAt(200.5, 4.5);
		String out = console(hold("decocraft:cuckoo_clock", 1), "look 202.5 -60 6.5", "use");
		// Close to an hour, let that call pass first, so the clock is heard ticking before the next.
		long hour = level().getDayTime() % 1000;
		if (hour > 900) console("tick " + (1030 - hour));
		int toHour = (int) (1000 - level().getDayTime() % 1000);
		out += console("tick " + (toHour - 3), "block 202 -60 6");
		assertFalse(out.contains("Sound decocraft:cuckoo"), out);
		// Its ambient tick plays on the client while it stands near the player.
		assertTrue(out.contains("Sound decocraft:tick at 202.50 -59.50 6.50"), out);
		out = console("tick 6", "block 202 -60 6", "tick 25", "block 202 -60 6");
		assertTrue(out.contains("Sound decocraft:cuckoo at 202.50 -59.50 6.50"), out);
		assertTrue(out.contains("anim:\"cuckoo\""), out);
		assertFalse(out.substring(out.lastIndexOf("> block")).contains("anim:"), out);
	}

	@Test
	void plateRackTakesPlatesOnAndGivesTheTopOneBack() {
		standAt(206.5, 0.5);
		console(hold("decocraft:plate_rack", 1), "look 208.5 -60 2.5", "use");
		String out = console(hold("decocraft:dinner_plate", 2), "look 208.5 -59.95 2.5", "use", "use", "block 208 -60 2");
		assertTrue(out.contains("display:{display_stack_0:{anim_start:0L,item:{id:\"decocraft:dinner_plate\"},yaw:0.0f},"
			+ "display_stack_1:{anim_start:0L,item:{id:\"decocraft:dinner_plate\"},yaw:0.0f}}"), out);
		// The plates are on the rack, not placed as blocks on top of it.
		assertEquals(Blocks.AIR, level().getBlockState(new BlockPos(208, -59, 2)).getBlock());
		// With the hand emptied, a use takes the top plate back.
		out = console("use", "block 208 -60 2");
		assertTrue(out.contains("display:{display_stack_0:{anim_start:0L,item:{id:\"decocraft:dinner_plate\"},yaw:0.0f}}"), out);
		assertEquals(1, count("decocraft:dinner_plate"));
		// Taken into a hand that holds something else, the plate is heard at the rack all the same.
		out = console(hold("minecraft:stick", 1), "use");
		assertTrue(out.contains("Sound minecraft:block.stone.place at 208.50 -59.50 2.50"), out);
		console("use");
	}

	@Test
	void cardTableDealsARoundToThePlayerSeatedAtItsChair() {
		standAt(212.5, 0.5);
		console(hold("decocraft:card_table", 1), "look 212.5 -60 3.5", "use");
		standAt(212.5, 1.5);
		String out = console(hold("decocraft:wooden_chair", 1), "look 212.5 -59.1 3.5", "use", emptyHand(), "use", "tick 10", "block 212 -60 3",
			"sneak on", "sneak off");
		assertTrue(out.contains("display:{display_seat_1:{item:{id:\"decocraft:wooden_chair\"},yaw:-270.0f}"), out);
		// Seated at the chair of spot 1, the player is dealt the round the table plays.
		String uuid = player().getUUID().toString();
		assertTrue(out.contains("anim:\"deal\""), out);
		assertTrue(out.contains("table_dealt:1,table_seats:\"" + uuid + ",,\""), out);
	}

	@Test
	void usingAFillerCellUsesItsMaster() {
		standAt(218.5, 0.5);
		console(hold("decocraft:card_table", 1), "look 218.5 -60 3.5", "use");
		standAt(218.5, 1.5);
		String out = console(hold("decocraft:wooden_chair", 1), "look 219.3 -59.1 3.5", "use", "block 218 -60 3");
		assertTrue(out.contains("Looking at 219, -60, 3 up (Block{decocraft:filler}"), out);
		// The chair used on the filler is put at the table, the master.
		assertTrue(out.contains("decocraft:card_table}[facing=north,lifted=false]\n  AnimatedTileEntity {anim_start:0L,display:{display_seat_"), out);
		assertTrue(out.contains("item:{id:\"decocraft:wooden_chair\"}"), out);
	}

	@Test
	void giveHandsOutByChanceCountAndAnimation() {
		BlockPos pos = new BlockPos(224, -60, 2);
		JsonContainer.Action action = new JsonContainer.Action();
		// Never by chance, one to three each time, never while the animation named isn't playing, and an unknown item.
		action.give = List.of(give("minecraft:stone", 0f, null, 5), give("decocraft:raw_material", 1f, "any", 1, 3),
			give("minecraft:white_dye", 1f, "ring"), give("decocraft:no_such_item", 1f, null));
		int before = count("decocraft:raw_material");
		int least = 4, most = 0;
		for (int i = 0; i < 20; i++) {
			int had = count("decocraft:raw_material");
			DecocraftBlock.script(level(), pos, Blocks.AIR.defaultBlockState(), action, player());
			int got = count("decocraft:raw_material") - had;
			least = Math.min(least, got);
			most = Math.max(most, got);
		}
		assertEquals(1, least);
		assertEquals(3, most);
		assertEquals(0, count("minecraft:stone") + count("minecraft:white_dye"));
		// With no player using it, the items fall onto the block.
		action.give = List.of(give("decocraft:raw_material", 1f, null, 2));
		DecocraftBlock.script(level(), pos, Blocks.AIR.defaultBlockState(), action);
		assertEquals(2, picked(pos));
		assertTrue(count("decocraft:raw_material") > before);
		Inventory inventory = player().getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			if (inventory.getItem(slot).is(item("decocraft:raw_material"))) {
				inventory.setItem(slot, ItemStack.EMPTY);
			}
		}
	}

	@Test
	void atTimeRunsAtItsDayTimeOrEachTimeEveryFromIt() {
		BlockPos pos = new BlockPos(226, -60, 2);
		JsonContainer.Entry entry = new JsonContainer.Entry();
		entry.script.at_time = new JsonContainer.Action();
		entry.script.at_time.give = List.of(give("decocraft:raw_material", 1f, null, 1));
		AnimatedTileEntity te = new AnimatedTileEntity(pos, Blocks.AIR.defaultBlockState(), entry, null);
		te.setLevel(level());
		long day = level().getDayTime();
		int[][] cases = {
			// time, time_every, day time, items; a day time that stands still runs it once
			{6000, 0, 6000, 1}, {6000, 0, 6001, 0}, {6000, 0, 30000, 1}, {6000, 0, 30000, 0},
			{500, 1000, 2500, 1}, {500, 1000, 2000, 0}, {-1, 0, 0, 0} };
		try {
			for (int[] c : cases) {
				entry.script.time = c[0];
				entry.script.time_every = c[1];
				level().setDayTime(c[2]);
				te.tick();
				assertEquals(c[3], picked(pos), "time " + c[0] + " every " + c[1] + " at " + c[2]);
			}
		} finally {
			level().setDayTime(day);
		}
	}

	@Test
	void repeatedClipReturnsAfterItsRoundsAndAWaitingTransitionWaitsForTheEnd() {
		standAt(228.5, 0.5);
		console(hold("decocraft:cuckoo_clock", 1), "look 228.5 -60 2.5", "use");
		AnimatedTileEntity te = (AnimatedTileEntity) level().getBlockEntity(new BlockPos(228, -60, 2));
		te.play("cuckoo", new int[] { 2 }, level().getRandom());
		JsonContainer.Animation back = new JsonContainer.Animation();
		back.from = "cuckoo";
		back.to = "idle";
		back.wait = true;
		// The clip is a second long: a waiting transition is not taken before it ends.
		DecocraftBlock.scriptAnimations(level(), te.getBlockPos(), te.getBlockState(), List.of(back));
		assertEquals("cuckoo", te.getAnimationName());
		console("tick 25");
		assertEquals("cuckoo", te.getAnimationName());
		console("tick 20");
		assertNull(te.getAnimationName());
	}

	@Test
	void stackTakesOnlyItsOwnFamilyAndNoMoreThanItHolds() {
		standAt(230.5, 0.5);
		console(hold("decocraft:plate_rack", 1), "look 232.5 -60 2.5", "use");
		BlockPos pos = new BlockPos(232, -60, 2);
		ItemStack chair = new ItemStack(item("decocraft:wooden_chair"));
		assertNull(DecoStack.add(level(), pos, null, chair));
		ItemStack plates = new ItemStack(item("decocraft:dinner_plate"), 4);
		for (int i = 0; i < 3; i++) {
			assertNotNull(DecoStack.add(level(), pos, null, plates));
		}
		// Full, the rack takes no fourth plate.
		assertNull(DecoStack.add(level(), pos, null, plates));
		assertEquals(1, plates.getCount());
		assertEquals("display_stack_2", DecoStack.top(DecoStack.holder(level(), pos)));
	}

	@Test
	void linkToAMissingEntryChangesNothing() {
		standAt(236.5, 0.5);
		console(hold("decocraft:flower_pot", 1), "look 236.5 -60 2.5", "use");
		BlockPos pos = new BlockPos(236, -60, 2);
		BlockState before = level().getBlockState(pos);
		JsonContainer.Action action = new JsonContainer.Action();
		action.link = "flower_pot_blue";
		DecocraftBlock.script(level(), pos, before, action);
		assertEquals(before, level().getBlockState(pos));
	}
}
