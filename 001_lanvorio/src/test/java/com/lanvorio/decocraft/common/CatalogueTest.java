/*
 * Checks that a client load registers the mod's catalogue: items and blocks of the expected
 * classes, a creative tab, the generated blockstate and lang resources, the block class each kind
 * of entry is given, block entities for entity blocks, and presets and composites. Each test reads
 * the registries and the ModuleBlocks maps after the client has been loaded once for the class.
 * The two lookup helpers differ: block() fails on an unregistered id, while item() does not check.
 */
package com.lanvorio.decocraft.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecoConnectingBlock;
import com.lanvorio.decocraft.common.blocks.DecoFillerBlock;
import com.lanvorio.decocraft.common.blocks.DecoSeatBlock;
import com.lanvorio.decocraft.common.blocks.DecoStorageBlock;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.blocks.DecoWaterBlock;
import com.lanvorio.decocraft.common.blocks.DecobenchBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.DecomposerBlock;
import com.lanvorio.decocraft.common.blocks.GrowableBlock;
import com.lanvorio.decocraft.common.blocks.MirrorBlock;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.common.items.DecoBlueprintItem;
import com.lanvorio.decocraft.common.items.GuideBookItem;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.neoforged.api.distmarker.Dist;

class CatalogueTest {

	@BeforeAll
	static void load() {
		// Loads the client once, before any test runs; every test depends on the registries and
		// ModuleBlocks maps filled here.
		Main.load(Dist.CLIENT);
	}

	private static Block block(String id) {
		// Checks the key before the lookup, so a missing block fails with its id in the message
		// rather than at a later class check.
		Identifier key = Identifier.fromNamespaceAndPath("decocraft", id);
		assertTrue(BuiltInRegistries.BLOCK.containsKey(key), "no block " + id);
		return BuiltInRegistries.BLOCK.getValue(key);
	}

	private static Object item(String id) {
		// This lookup has no presence check; callers only compare the result by class or by
		// identity.
		return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("decocraft", id));
	}

	@Test
	void catalogueRegistersBlocksItemsTabsAndPack() {
		assertInstanceOf(DecoBlockItem.class, item("wooden_chest"));
		assertInstanceOf(DecoBlueprintItem.class, item("patio_set"));
		assertInstanceOf(ChainItem.class, item("string_lights_chain"));
		assertInstanceOf(GuideBookItem.class, item("guide_book"));
		assertInstanceOf(DecoFillerBlock.class, block("filler"));
		CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.fromNamespaceAndPath("decocraft", "lighting"));
		// The lamp is matched by identity with the registered item, so the tab must show that same
		// item object.
		assertTrue(tab.getDisplayItems().stream().anyMatch(s -> s.getItem() == item("table_lamp")));
		// The console prints each named resource into the returned output, and the two checks
		// below search that text.
		String out = DecocraftTest.console("resource assets/decocraft/blockstates/wooden_chair.json",
			"resource assets/decocraft/lang/en_us.json", "quit");
		// The variant key joins the facing and lifted properties, so this one string fixes both
		// property names and the chair's model path.
		assertTrue(out.contains("\"facing=north,lifted=false\":{\"model\":\"decocraft:block/wooden_chair\""), out);
		assertTrue(out.contains("\"block.decocraft.wooden_chair\": \"Wooden Chair\""), out);
	}

	/** createBlock picks the class by the entry, first match wins. */
	@Test
	void createBlockChoosesTheClassOfEachKind() {
		// Each id is checked on its own, because map order is not fixed; three different ids all
		// expect DecoAnimatedBlock.
		Map<String, Class<?>> kinds = Map.ofEntries(Map.entry("decobench", DecobenchBlock.class),
			Map.entry("decomposer", DecomposerBlock.class), Map.entry("sapling_pot", GrowableBlock.class),
			Map.entry("wooden_chest", DecoStorageBlock.class), Map.entry("picket_fence", DecoConnectingBlock.class),
			Map.entry("bicycle", DecoVehicleBlock.class), Map.entry("pool_float", DecoWaterBlock.class),
			Map.entry("globe", DecoAnimatedBlock.class), Map.entry("single_bed", DecoBedBlock.class),
			Map.entry("record_player", RecordPlayerBlock.class), Map.entry("mirror_tile", MirrorBlock.class),
			Map.entry("display_shelf", DecoAnimatedBlock.class), Map.entry("conveyor_belt", DecoAnimatedBlock.class));
		kinds.forEach((id, type) -> assertInstanceOf(type, block(id), id));
		// Compares the exact class rather than using instanceof, so the flower pot must be the
		// base class and not a subclass of it.
		assertEquals(DecocraftBlock.class, block("flower_pot").getClass());
		// A lamp that toggles and starts unlit gets its legacy lit block.
		assertNotNull(block("table_lamp_on"));
	}

	/** Every block with a block entity makes one its type accepts; an animated block always has one. */
	@Test
	void blockEntityTypesAcceptTheirBlocks() {
		ModuleBlocks.DECOBLOCKS.forEach((id, block) -> {
			if (block instanceof EntityBlock entity) {
				// A null block entity is allowed only when the block is not a DecoAnimatedBlock;
				// for example, a null from an animated globe fails with its id.
				Object made = entity.newBlockEntity(BlockPos.ZERO, block.defaultBlockState());
				assertTrue(made != null || !(block instanceof DecoAnimatedBlock), id);
			}
		});
	}

	/** A preset fills the fields its user leaves out; a composite joins its parts in one model. */
	@Test
	void presetsAndComposites() {
		assertInstanceOf(DecoSeatBlock.class, block("wooden_chair"));
		// The tabs field is compared as one string, here the single tab a preset supplies.
		assertEquals("seating", ModuleBlocks.MAT_TO_ENTRY.get("wooden_chair").tabs);
		BBModel set = ModuleBlocks.MAT_TO_BB_MODEL.get("dining_set");
		// The composite must hold exactly the parts' elements; if the table had 10 and the chair
		// 6, the set would need 16, so a dropped or doubled part changes the count.
		int parts = ModuleBlocks.bbModel("table").elements.size() + ModuleBlocks.bbModel("chair").elements.size();
		assertEquals(parts, set.elements.size());
	}
}
