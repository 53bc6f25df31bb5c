/*
 * Block entity of a growable deco, an entry with structures. On the server it ages one step a
 * tick, and once GROW_TICKS have passed it grows: the block is removed and one of the entry's
 * structure templates, picked at random, is placed centred on it. The AirOnlyStructureProcessor
 * keeps the structure from overwriting anything but air and leaves. The age is saved.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.structure.AirOnlyStructureProcessor;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Grows a growable deco into one of its structures.
 */
public class GrowableTileEntity extends BlockEntity {
	/** Ticks a growable stands before it grows on its own. */
	public static final int GROW_TICKS = 2400;

	private int age;

	public GrowableTileEntity(BlockPos pos, BlockState state) {
		super(ModuleTileEntities.GROWABLE.get(), pos, state);
	}

	public static void tick(Level level, BlockPos pos, BlockState state, GrowableTileEntity be) {
		if (!(level instanceof ServerLevel server)) return;
		if (++be.age >= GROW_TICKS) {
			if (!be.grow(server)) be.age = 0;
		} else if (be.age % 20 == 0) {
			// Marked once a second, so the age is saved without dirtying the chunk every tick.
			be.setChanged();
		}
	}

	/**
	 * Replaces the block by one of the entry's structures, centred on it. A name without a
	 * namespace is a decocraft structure. Returns false, leaving the block, when there is none.
	 */
	public boolean grow(ServerLevel level) {
		JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).getPath());
		String[] structures = meta != null ? meta.structures : null;
		if (structures == null || structures.length == 0) return false;
		String name = structures[level.getRandom().nextInt(structures.length)];
		Identifier id = name.indexOf(':') >= 0 ? Identifier.tryParse(name) : Identifier.tryBuild("decocraft", name);
		Optional<StructureTemplate> template = id == null ? Optional.empty() : level.getStructureManager().get(id);
		if (template.isEmpty()) {
			Decocraft.LOGGER.warn("Growable at {} names the unknown structure {}", worldPosition, name);
			return false;
		}
		Vec3i size = template.get().getSize();
		BlockPos corner = worldPosition.offset(-size.getX() / 2, 0, -size.getZ() / 2);
		// The block goes first, so its cell counts as air for the processor.
		level.removeBlock(worldPosition, false);
		template.get().placeInWorld(level, corner, corner,
				new StructurePlaceSettings().addProcessor(AirOnlyStructureProcessor.INSTANCE),
				level.getRandom(), Block.UPDATE_ALL);
		return true;
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		this.age = input.getIntOr("age", 0);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putInt("age", this.age);
	}
}
