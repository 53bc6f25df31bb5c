/*
 * The invisible block that fills the other cells a large deco reaches into. Each filler keeps its
 * offset from its master in OFFSET_X/Y/Z (-4..4, stored as 0..8) and whether water stands in it.
 * Its shapes are the master's, moved to the filler's cell, so the deco collides and outlines as one
 * piece, and using or picking a filler uses or picks its master. DecoFootprint lays and clears fillers between beginCleanup and endCleanup; a filler taken
 * away at any other time breaks its master. The roof variant fills the cells of roof decos.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class DecoFillerBlock extends Block implements DecoWaterloggable {
	/** The filler's offset from its master per axis, plus {@link DecoFootprint#MAX_OFFSET}. */
	public static final IntegerProperty OFFSET_X = IntegerProperty.create("offset_x", 0, 2 * DecoFootprint.MAX_OFFSET);
	public static final IntegerProperty OFFSET_Y = IntegerProperty.create("offset_y", 0, 2 * DecoFootprint.MAX_OFFSET);
	public static final IntegerProperty OFFSET_Z = IntegerProperty.create("offset_z", 0, 2 * DecoFootprint.MAX_OFFSET);

	/** How deep this thread is in DecoFootprint's clean-ups, during which masters stay. */
	private static final ThreadLocal<Integer> CLEANUP = ThreadLocal.withInitial(() -> 0);

	private final boolean roof;

	public DecoFillerBlock(ResourceKey<Block> key) {
		this(key, false);
	}

	public DecoFillerBlock(ResourceKey<Block> key, boolean roof) {
		// The shapes are the master's, so no state may cache them.
		super(BlockBehaviour.Properties.of().setId(key).noOcclusion().dynamicShape());
		this.roof = roof;
		// With no master (offset 0) and dry.
		this.registerDefaultState(this.stateDefinition.any().setValue(OFFSET_X, DecoFootprint.MAX_OFFSET)
				.setValue(OFFSET_Y, DecoFootprint.MAX_OFFSET).setValue(OFFSET_Z, DecoFootprint.MAX_OFFSET).setValue(WATERLOGGED, false));
	}

	/** The filler at {@code offset} from its master, in water or not, of the roof variant or not. */
	public static BlockState stateFor(BlockPos offset, boolean water, boolean roof) {
		Block filler = roof && ModuleBlocks.ROOF_FILLER != null ? ModuleBlocks.ROOF_FILLER : ModuleBlocks.FILLER;
		return filler.defaultBlockState()
				.setValue(OFFSET_X, offset.getX() + DecoFootprint.MAX_OFFSET)
				.setValue(OFFSET_Y, offset.getY() + DecoFootprint.MAX_OFFSET)
				.setValue(OFFSET_Z, offset.getZ() + DecoFootprint.MAX_OFFSET)
				.setValue(WATERLOGGED, water);
	}

	/** The master of the filler at pos; pos itself for any other block. */
	public static BlockPos masterOf(BlockState state, BlockPos pos) {
		if (!state.hasProperty(OFFSET_X)) {
			return pos;
		}
		return pos.offset(DecoFootprint.MAX_OFFSET - state.getValue(OFFSET_X),
				DecoFootprint.MAX_OFFSET - state.getValue(OFFSET_Y), DecoFootprint.MAX_OFFSET - state.getValue(OFFSET_Z));
	}

	/** The roof filler, and decos whose entry is a roof. */
	public static boolean isRoof(@Nullable Block block) {
		if (block instanceof DecoFillerBlock filler) {
			return filler.roof;
		}
		JsonContainer.Entry entry = block instanceof DecocraftBlock deco ? deco.meta
				: block instanceof DecoAnimatedBlock animated ? animated.meta : null;
		return entry != null && entry.roof;
	}

	public static void beginCleanup() {
		CLEANUP.set(CLEANUP.get() + 1);
	}

	public static void endCleanup() {
		CLEANUP.set(CLEANUP.get() - 1);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(OFFSET_X, OFFSET_Y, OFFSET_Z, WATERLOGGED);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return master(state, level, pos, context, false);
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return master(state, level, pos, context, true);
	}

	// The master's shape seen from the filler's cell; empty without a master.
	private static VoxelShape master(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context, boolean collision) {
		BlockPos master = masterOf(state, pos);
		BlockState owner = master.equals(pos) ? null : level.getBlockState(master);
		if (owner == null || !DecoFootprint.isMaster(owner)) {
			return Shapes.empty();
		}
		VoxelShape shape = collision ? owner.getCollisionShape(level, master, context) : owner.getShape(level, master, context);
		return shape.move(master.getX() - pos.getX(), master.getY() - pos.getY(), master.getZ() - pos.getZ());
	}

	/** Using a filler uses its master, hit at the same point. */
	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		BlockPos master = masterOf(state, pos);
		return master.equals(pos) ? InteractionResult.TRY_WITH_EMPTY_HAND
				: level.getBlockState(master).useItemOn(stack, level, player, hand, atMaster(hit, master));
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		BlockPos master = masterOf(state, pos);
		return master.equals(pos) ? InteractionResult.PASS : level.getBlockState(master).useWithoutItem(level, player, atMaster(hit, master));
	}

	private static BlockHitResult atMaster(BlockHitResult hit, BlockPos master) {
		return new BlockHitResult(hit.getLocation(), hit.getDirection(), master, hit.isInside());
	}

	/** Picking a filler picks its master's item. */
	@Override
	protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
		BlockPos master = masterOf(state, pos);
		return master.equals(pos) ? ItemStack.EMPTY : level.getBlockState(master).getCloneItemStack(level, master, includeData);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	/** Outside DecoFootprint's clean-up, a filler taken away breaks its master. */
	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
		BlockPos master = masterOf(state, pos);
		if (CLEANUP.get() == 0 && !master.equals(pos) && DecoFootprint.isMaster(level.getBlockState(master))) {
			level.destroyBlock(master, true);
		}
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess tickAccess, BlockPos pos,
			Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		DecoWaterloggable.flow(state, level, tickAccess, pos);
		return state;
	}

	@Override
	protected FluidState getFluidState(BlockState state) {
		FluidState water = DecoWaterloggable.fluid(state);
		return water != null ? water : super.getFluidState(state);
	}
}
