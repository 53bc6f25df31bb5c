/*
 * Keeps a decorative block's ON_WATER flag in step with water in it or under it, and moves its
 * outline, pick shape and seat by a configured offset while that flag is set. The flag is first
 * computed at placement from the clicked spot's fluid and the block below. settle recomputes it
 * after a bucket fills or drains the block, and updateShape recomputes it when the neighbour below
 * changes. offset(state) is the one place that turns the stored offset into a facing-rotated
 * shift, so getShape and pickShape stay aligned. Static helpers read the offset from a catalog
 * entry and strip the __w suffix without needing a block instance.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Decocraft block that can be waterlogged or placed on top of water. It carries WATERLOGGED and
 * ON_WATER state properties; ON_WATER is true when the block is waterlogged or water lies below it.
 *
 * <p>When the catalog entry asks for seating the block becomes sittable. While ON_WATER, the entry's
 * {@code water_offset} shifts the shapes and the seat, rotated with the block's facing.
 */
public class DecoWaterBlock extends DecocraftBlock {
	public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
	public static final BooleanProperty ON_WATER = BooleanProperty.create("on_water");
	/**
	 * Suffix that stripModelSuffix removes, so a path like "chair__w" resolves as "chair".
	 */
	public static final String MODEL_SUFFIX = "__w";

	@Nullable
	private final DecoSeating seating;
	/** Offset in blocks applied to shapes and seat while ON_WATER, before rotation by facing. */
	private final Vec3 waterOffset;

	public DecoWaterBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> id) {
		super(meta, model, id);
		// The Block constructor has already built the state definition through
		// createBlockStateDefinition, so both water properties exist here; setting a property that
		// was never added would throw.
		registerDefaultState(defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
				.setValue(WATERLOGGED, false)
				.setValue(ON_WATER, false));
		// Left null unless the entry asks for seating; useWithoutItem checks for null before
		// seating anyone.
		this.seating = DecoSeating.wanted(meta) ? DecoSeating.load(model, meta.scale) : null;
		// Read once from the entry and kept; offset(state) and useWithoutItem both read this
		// field.
		this.waterOffset = modelOffset(meta);
	}

	/**
	 * Reads the entry's {@code water_offset} in Blockbench units (16 per block) and returns it in blocks.
	 *
	 * <p>Format:
	 * <ul>
	 *   <li>One number: vertical offset only.</li>
	 *   <li>Two numbers: {@code x, y}; z is 0.</li>
	 *   <li>Three numbers: {@code x, y, z}.</li>
	 * </ul>
	 * Missing or empty values give {@link Vec3#ZERO}.
	 */
	public static Vec3 modelOffset(@Nullable JsonContainer.Entry meta) {
		// A null entry and an absent or empty array both end in Vec3.ZERO.
		float[] o = meta != null ? meta.water_offset : null;
		if (o == null || o.length == 0) return Vec3.ZERO;
		// Divides by 16 to turn Blockbench units into blocks: [8] gives (0, 0.5, 0), [4, 8] gives
		// (0.25, 0.5, 0), and [4, 8, -16] gives (0.25, 0.5, -1.0); elements past the third are
		// ignored.
		return o.length == 1
				? new Vec3(0, o[0] / 16.0, 0)
				: new Vec3(o[0] / 16.0, o[1] / 16.0, o.length > 2 ? o[2] / 16.0 : 0);
	}

	public static boolean hasWaterOffset(@Nullable JsonContainer.Entry meta) {
		// True when any component is non-zero, so an explicit [0, 0, 0] counts as no offset.
		return !modelOffset(meta).equals(Vec3.ZERO);
	}

	/** Strip {@code __w} before resolving a model/texture resource path. */
	public static String stripModelSuffix(String path) {
		// Removes only one trailing suffix: "a__w__w" becomes "a__w", and a path without the
		// suffix comes back unchanged.
		return path.endsWith(MODEL_SUFFIX) ? path.substring(0, path.length() - MODEL_SUFFIX.length()) : path;
	}

	public Vec3 waterOffset() {
		return waterOffset;
	}

	/**
	 * Per-state shape shift: the water offset rotated by the block's facing while ON_WATER, otherwise zero.
	 */
	public Vec3 offset(BlockState state) {
		// Either condition alone gives zero, and the zero-offset check skips the rotation
		// entirely.
		if (waterOffset.equals(Vec3.ZERO) || !state.getValue(ON_WATER)) {
			return Vec3.ZERO;
		}
		// The second argument to yaw is fixed at 0 here, the same as in useWithoutItem.
		return DecoSeating.rotate(waterOffset, DecoSeating.yaw(state.getValue(BlockStateProperties.HORIZONTAL_FACING), 0));
	}

	/**
	 * Whether the block counts as on water: true when it is waterlogged or water lies directly below it.
	 */
	public static boolean onWater(LevelReader level, BlockPos pos, boolean waterlogged) {
		// Only the fluid directly below is checked; a waterlogged block below also counts if it
		// reports water as its fluid.
		return waterlogged || level.getFluidState(pos.below()).is(Fluids.WATER);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		// A crouching player, or a block with no seating, falls through to the superclass
		// behaviour.
		if (seating != null && !player.isCrouching()) {
			// the seat follows the same water offset as the shapes
			Vec3 node = state.getValue(ON_WATER) ? waterOffset : Vec3.ZERO;
			// Unlike offset(state), the seat gets the unrotated offset together with the facing
			// yaw.
			return seating.sit(level, pos, player, DecoSeating.yaw(state.getValue(BlockStateProperties.HORIZONTAL_FACING), 0), node);
		}
		return super.useWithoutItem(state, level, pos, player, hit);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// Added after the superclass properties; every state read in this class depends on both
		// properties being present.
		builder.add(WATERLOGGED, ON_WATER);
	}

	// shift the outline and pick shapes by the water offset
	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		VoxelShape base = super.getShape(state, world, pos, context);
		Vec3 offset = offset(state);
		return offset.equals(Vec3.ZERO) ? base : base.move(offset.x, offset.y, offset.z);
	}

	@Override
	public VoxelShape pickShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		// Shifted exactly like getShape so the two shapes stay aligned.
		VoxelShape base = super.pickShape(state, world, pos, context);
		Vec3 offset = offset(state);
		return offset.equals(Vec3.ZERO) ? base : base.move(offset.x, offset.y, offset.z);
	}

	// water at the spot or directly below is enough support
	@Override
	public boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
		if (world.getFluidState(pos).is(Fluids.WATER)) {
			return true;
		}
		if (world.getFluidState(pos.below()).is(Fluids.WATER)) {
			return true;
		}
		// With no water in the block or below it, survival falls back to the superclass rule.
		return super.canSurvive(state, world, pos);
	}

	@Override
	@Nullable
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		FluidState fluid = ctx.getLevel().getFluidState(ctx.getClickedPos());
		boolean waterlogged = fluid.is(Fluids.WATER);
		// Facing is set opposite to the placer's horizontal direction, so the front faces them.
		// Because onWater receives the waterlogged value, a waterlogged placement is always
		// ON_WATER.
		return defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, ctx.getHorizontalDirection().getOpposite())
				.setValue(WATERLOGGED, waterlogged)
				.setValue(ON_WATER, onWater(ctx.getLevel(), ctx.getClickedPos(), waterlogged));
	}

	// refresh ON_WATER once water has been placed into the block
	@Override
	public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
		// settle runs only when the superclass reports that water was placed.
		boolean placed = super.placeLiquid(level, pos, state, fluid);
		if (placed) {
			settle(level, pos);
		}
		return placed;
	}

	// refresh ON_WATER once water has been picked up from the block
	@Override
	public ItemStack pickupBlock(@Nullable LivingEntity entity, LevelAccessor level, BlockPos pos, BlockState state) {
		ItemStack picked = super.pickupBlock(entity, level, pos, state);
		// A non-empty stack means water was taken, so ON_WATER may need to drop.
		if (!picked.isEmpty()) {
			settle(level, pos);
		}
		return picked;
	}

	// realign ON_WATER with the current waterlogged state and the block below
	private static void settle(LevelAccessor level, BlockPos pos) {
		// The state is read again from the level because the preceding super call has just
		// replaced it.
		BlockState now = level.getBlockState(pos);
		// If the block here is no longer a DecoWaterBlock, nothing is changed.
		if (now.getBlock() instanceof DecoWaterBlock) {
			boolean onWater = onWater(level, pos, now.getValue(WATERLOGGED));
			// Writes only on a real change, so an unchanged flag triggers no block update;
			// UPDATE_ALL notifies neighbours and clients.
			if (now.getValue(ON_WATER) != onWater) {
				level.setBlock(pos, now.setValue(ON_WATER, onWater), Block.UPDATE_ALL);
			}
		}
	}

	// a waterlogged block reports still water source
	@Override
	public FluidState getFluidState(BlockState state) {
		return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader world, ScheduledTickAccess tickAccess,
			BlockPos pos, Direction dir, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		// a change below may remove support or water, so re-check survival and refresh ON_WATER
		if (dir == Direction.DOWN) {
			if (!canSurvive(state, world, pos)) {
				// Returning air removes the block once it loses all support.
				return Blocks.AIR.defaultBlockState();
			}
			// Refreshed only for changes below; a change to WATERLOGGED alone is handled by settle
			// instead.
			state = state.setValue(ON_WATER, onWater(world, pos, state.getValue(WATERLOGGED)));
		}
		return super.updateShape(state, world, tickAccess, pos, dir, neighborPos, neighborState, random);
	}
}
