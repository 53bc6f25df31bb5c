/*
 * Helpers and default overrides that let a block whose state may or may not carry WATERLOGGED take
 * in and give up water. applies decides from a catalog entry whether waterlogging is wanted.
 * placed, fluid and flow leave the state unchanged, return null or do nothing when the property is
 * missing. The default liquid overrides refuse to act for such states, so one block class can
 * serve entries both with and without water. form swaps a block for its entry's water_form when it
 * is placed in or filled with water, and for its land_form when its water is taken out.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.vehicles.VehicleKinds;
import com.lanvorio.decocraft.common.vehicles.locomotion.Locomotions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/**
 * Waterlogging support for Decocraft blocks. Every liquid operation only applies when the block state
 * actually has the WATERLOGGED property.
 */
public interface DecoWaterloggable extends SimpleWaterloggedBlock {
	BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

	static boolean applies(@Nullable JsonContainer.Entry entry) {
		// above_water overrides everything, even an explicit waterloggable flag; a null entry
		// gives false.
		if (entry == null || entry.above_water) return false;
		return entry.waterloggable || floatingVehicle(entry);
	}

	/**
	 * A vehicle whose locomotion includes water counts as waterloggable without an explicit flag.
	 */
	private static boolean floatingVehicle(JsonContainer.Entry entry) {
		if (!"vehicle".equals(entry.type)) return false;
		// The kind is resolved from the entry's vehicle and name fields, then its locomotion list
		// is searched for the water locomotion id.
		return VehicleKinds.resolve(entry.vehicle, entry.name).locomotion.contains(Locomotions.WATER.id());
	}

	static BlockState placed(@Nullable BlockState state, BlockPlaceContext context) {
		// A null state passes through as null, and a state without the property is returned
		// unchanged.
		if (state == null || !state.hasProperty(WATERLOGGED)) return state;
		FluidState fluid = context.getLevel().getFluidState(context.getClickedPos());
		// Only a water source waterlogs; any other fluid gives false. Placed in water, a block
		// with a water_form becomes that form.
		return form(state.setValue(WATERLOGGED, fluid.is(Fluids.WATER) && fluid.isSource()));
	}

	/**
	 * The form a state takes for its water: a waterlogged block whose entry names a water_form
	 * becomes that block, a dry one whose entry names a land_form becomes that block, keeping
	 * every property both have; otherwise the state itself.
	 */
	static BlockState form(BlockState state) {
		if (!(state.getBlock() instanceof DecocraftBlock block) || !state.hasProperty(WATERLOGGED)) return state;
		String id = state.getValue(WATERLOGGED) ? block.meta.water_form : block.meta.land_form;
		Block other = id == null || id.isEmpty() ? null : ModuleBlocks.DECOBLOCKS.get(id);
		if (other == null || other == block) return state;
		BlockState formed = other.defaultBlockState();
		for (Property<?> property : state.getProperties()) {
			if (formed.hasProperty(property)) formed = copy(state, formed, property);
		}
		return formed;
	}

	private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> property) {
		return to.setValue(property, from.getValue(property));
	}

	/** The block at pos takes the form its water asks for, once water went in or out. */
	private static void reform(LevelAccessor level, BlockPos pos) {
		BlockState now = level.getBlockState(pos);
		BlockState formed = form(now);
		if (formed != now) level.setBlock(pos, formed, Block.UPDATE_ALL);
	}

	@Nullable
	static FluidState fluid(BlockState state) {
		// Returns null rather than an empty fluid state when not waterlogged, so callers must
		// handle null.
		return state.hasProperty(WATERLOGGED) && state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : null;
	}

	// schedule a water tick while waterlogged so the water keeps flowing
	static void flow(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos) {
		if (state.hasProperty(WATERLOGGED) && state.getValue(WATERLOGGED)) {
			// Uses water's tick delay for this level, just as free water would.
			ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
		}
	}

	@Override
	default boolean canPlaceLiquid(@Nullable LivingEntity user, BlockGetter level, BlockPos pos,
			BlockState state, Fluid fluid) {
		// States without the property refuse any liquid; otherwise the SimpleWaterloggedBlock rule
		// decides.
		return state.hasProperty(WATERLOGGED) && SimpleWaterloggedBlock.super.canPlaceLiquid(user, level, pos, state, fluid);
	}

	@Override
	default boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
		if (!state.hasProperty(WATERLOGGED) || !SimpleWaterloggedBlock.super.placeLiquid(level, pos, state, fluid)) return false;
		reform(level, pos);
		return true;
	}

	@Override
	default ItemStack pickupBlock(@Nullable LivingEntity user, LevelAccessor level, BlockPos pos, BlockState state) {
		// Without the property, nothing is picked up and an empty stack is returned.
		ItemStack picked = state.hasProperty(WATERLOGGED)
				? SimpleWaterloggedBlock.super.pickupBlock(user, level, pos, state)
				: ItemStack.EMPTY;
		if (!picked.isEmpty()) reform(level, pos);
		return picked;
	}
}
