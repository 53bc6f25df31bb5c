/*
 * Registers the mod's block entity types. Each is built by a supplier that runs at registration
 * time and reads a block array from ModuleBlocks, so those arrays must be filled before then. All
 * types go through one helper that turns a null or empty array into an empty valid-block set, with
 * a warning, instead of failing. The storage type also picks its size from the block's metadata
 * when an entity is created, falling back to fixed numbers.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.blocks.DecoStorageBlock;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecoStorageTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;
import com.lanvorio.decocraft.common.tileentities.GrowableTileEntity;
import com.lanvorio.decocraft.common.tileentities.MirrorTileEntity;
import com.lanvorio.decocraft.common.tileentities.RecordPlayerTileEntity;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;

// All tile entity (block entity) registration data lives here

public class ModuleTileEntities {

	/**
	 * Helper: build a BlockEntityType from a factory and its blocks.
	 * Tolerates null/empty Block array by logging and registering with an empty block list.
	 */
	private static <T extends BlockEntity> BlockEntityType<T> safeBlockEntityType(
			BlockEntityType.BlockEntitySupplier<T> factory, Block[] blocks, String typeName) {
		// A null or empty array gives a type with no valid blocks; registration still succeeds,
		// but no block is listed as valid for it.
		if (blocks == null || blocks.length == 0) {
			Decocraft.LOGGER.warn("BlockEntityType '{}' has no valid blocks - registering with empty set", typeName);
			return new BlockEntityType<T>(factory, Set.of());
		}
		// Set.of throws if the array contains a null element or the same block twice, so each
		// ModuleBlocks array must hold distinct, non-null blocks.
		return new BlockEntityType<T>(factory, Set.of(blocks));
	}

	// DecocraftTileEntity - used for script-based blocks via flipbook
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DecocraftTileEntity>> DECOCRAFT =
		Decocraft.BLOCK_ENTITY_TYPES.register("decocraft", () -> 
			safeBlockEntityType(DecocraftTileEntity::new, 
				ModuleBlocks.SCRIPT_FLIPBOOK_TE_NEEDED, "decocraft"));

	/**
	 * The ModuleBlocks array is read when this supplier runs, not when the class loads, so its
	 * contents at registration time decide the valid blocks.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnimatedTileEntity>> ANIMATED_TE =
		Decocraft.BLOCK_ENTITY_TYPES.register("animated", () -> 
			safeBlockEntityType(AnimatedTileEntity::new, ModuleBlocks.ANIMATED_TE_NEEDED, "animated"));

	// DecoStorageTileEntity - needs a factory to read storage params from the block instance at creation time
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DecoStorageTileEntity>> DECO_STORAGE =
		Decocraft.BLOCK_ENTITY_TYPES.register("deco_storage", () -> 
			safeBlockEntityType((pos, state) -> {
				// This factory runs per block entity creation, so the size comes from whichever
				// storage block sits at that position.
				if (state.getBlock() instanceof DecoStorageBlock storageBlock) {
					// Every link of the meta chain is null-checked, and only an array of exactly
					// two values is used; for example [9, 3] passes 9 and 3 in that order.
					if (storageBlock.meta != null && storageBlock.meta.script != null && storageBlock.meta.script.on_use != null
							&& storageBlock.meta.script.on_use.storage != null && storageBlock.meta.script.on_use.storage.length == 2) {
						return new DecoStorageTileEntity(pos, state, storageBlock.meta.script.on_use.storage[0], storageBlock.meta.script.on_use.storage[1]);
					}
				}
				// A block of another class, any missing link, or a storage array of length other
				// than two, such as [4] or [4, 4, 4], all give 3 and 7.
				return new DecoStorageTileEntity(pos, state, 3, 7);
			}, ModuleBlocks.STORAGE_TE_NEEDED, "deco_storage"));

	/**
	 * The remaining types pass constructor references straight through, each with its own
	 * ModuleBlocks array and a type name used only in the warning.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DecobenchTileEntity>> DECOBENCH =
		Decocraft.BLOCK_ENTITY_TYPES.register("decobench", () -> 
			safeBlockEntityType(DecobenchTileEntity::new, ModuleBlocks.DECOBENCH_TE_NEEDED, "decobench"));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DecomposerTileEntity>> DECOMPOSER =
		Decocraft.BLOCK_ENTITY_TYPES.register("decomposer", () -> 
			safeBlockEntityType(DecomposerTileEntity::new, ModuleBlocks.DECOMPOSER_TE_NEEDED, "decomposer"));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GrowableTileEntity>> GROWABLE =
		Decocraft.BLOCK_ENTITY_TYPES.register("growable", () -> 
			safeBlockEntityType(GrowableTileEntity::new, ModuleBlocks.GROWABLE_TE_NEEDED, "growable"));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RecordPlayerTileEntity>> JUKEBOX_TE =
		Decocraft.BLOCK_ENTITY_TYPES.register("jukebox", () -> 
			safeBlockEntityType(RecordPlayerTileEntity::new, ModuleBlocks.JUKEBOX_TE_NEEDED, "jukebox"));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MirrorTileEntity>> MIRROR =
		Decocraft.BLOCK_ENTITY_TYPES.register("mirror", () -> 
			safeBlockEntityType(MirrorTileEntity::new, ModuleBlocks.MIRROR_TE_NEEDED, "mirror"));

	/**
	 * Empty body; calling it forces class loading, which creates the static holders above.
	 */
	public static void initialize() {
	}

}
