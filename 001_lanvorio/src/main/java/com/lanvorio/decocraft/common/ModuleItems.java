/*
 * Registers the mod's items straight into the built-in item registry when initialize runs, so it
 * must run while that registry still accepts entries. The material item is registered first. Then
 * DecoBenches adds raw materials. Then the brush is taken from DecoBenches' tool map or registered
 * as a default, DecoBenches' tools follow, and the guide book comes last.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.items.GuideBookItem;
import com.lanvorio.decocraft.common.items.ToolModelSwitch;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

// All item registration data lives here
public class ModuleItems {

	/**
	 * After initialize, this and RAW_MATERIAL point to the same item, the one under the
	 * "raw_material" id.
	 */
	public static Item OUTPUT_MATERIAL;
	public static Item RAW_MATERIAL;
	public static Item DECOBRUSH;
	public static Item GUIDE_BOOK;

	public static void initialize() {
		// Register raw_material item first, reusing it if already registered
		Identifier outputMaterialId = Identifier.fromNamespaceAndPath("decocraft", "raw_material");
		// If the id is already present, the existing item is reused rather than registered again,
		// since a second registration under one id would fail.
		if (BuiltInRegistries.ITEM.containsKey(outputMaterialId)) {
			OUTPUT_MATERIAL = BuiltInRegistries.ITEM.getValue(outputMaterialId);
		} else {
			OUTPUT_MATERIAL = Registry.register(BuiltInRegistries.ITEM, outputMaterialId,
				new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, outputMaterialId))));
		}
		RAW_MATERIAL = OUTPUT_MATERIAL;

		// Register raw materials
		DecoBenches.registerRawMaterials();

		// Register tools (decobrush)
		Identifier toolItemId = Identifier.fromNamespaceAndPath("decocraft", "decobrush");
		// The map lookup happens before registerTools runs; a null result means no entry under
		// "decobrush", and a default ToolModelSwitch is registered under that id.
		DECOBRUSH = DecoBenches.BLOCK_TOOL_ITEMS.get("decobrush");
		if (DECOBRUSH == null) {
			// Default decobrush if not defined elsewhere
			DECOBRUSH = Registry.register(BuiltInRegistries.ITEM, toolItemId,
				new ToolModelSwitch(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, toolItemId))));
		}
		DecoBenches.registerTools();

		// Register guide book
		Identifier guideBookId = Identifier.fromNamespaceAndPath("decocraft", "guide_book");
		// stacksTo(1) keeps the guide book from stacking.
		GUIDE_BOOK = Registry.register(BuiltInRegistries.ITEM, guideBookId,
			new GuideBookItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, guideBookId))));
	}
}
