/*
 * A deco block drawn and driven through an AnimatedTileEntity: rotatable, animated, composite,
 * display and belt decos, seats that move, and the vehicles. It shares DecocraftBlock's state,
 * placement, scripts and footprint, but turns its shape to the block entity's sub-rotation and
 * widens it by the items stacked on it. An item used on it is stacked onto it or, at a table, put
 * there as a chair; an empty hand plays a seated instrument, steps on or off a dance pad, takes the
 * top of the stack or a chair back, sits down at a table or on its sitting nodes, else runs on_use. The block entity's tick moves what stands on its belt.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class DecoAnimatedBlock extends Block implements EntityBlock, DecoWaterloggable {
	public final JsonContainer.Entry meta;
	public final BBModel model;
	/** The belt of a belt deco, or null. */
	@Nullable
	public final DecoBelt belt;
	@Nullable
	private final DecoSeating seating;
	/** The hit box facing north, parsed on first use. */
	private VoxelShape north;

	public DecoAnimatedBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
		// The shape follows the block entity's sub-rotation, so no state may cache it.
		super(DecocraftBlock.getProperties(meta, blockKey).dynamicShape());
		this.meta = meta;
		this.model = model;
		this.belt = meta.belt != null ? DecoBelt.load(meta, model) : null;
		this.seating = DecoSeating.wanted(meta) ? DecoSeating.load(model, meta.scale) : null;
		// The default state fixes the facing to north. Placement replaces it with the opposite of
		// the placer's direction.
		this.registerDefaultState(DecocraftBlock.defaults(this.stateDefinition.any(), meta));
		DecocraftBlock.BUILDING.remove();
	}

	/**
	 * Whether the entry's block entity has work every tick: a belt, music, a dance, a table game,
	 * or timed and seat scripts.
	 */
	public static boolean ticksFor(JsonContainer.Entry meta) {
		JsonContainer.Script s = meta.script;
		return meta.belt != null || meta.music != null || meta.dance != null || meta.table_play != null
				|| (s != null && (s.at_time != null || s.on_sit != null || s.on_stand != null || s.time_every > 0));
	}

	/** Whether any action of the script plays animations. */
	public static boolean animates(@Nullable JsonContainer.Script s) {
		if (s == null)
			return false;
		for (JsonContainer.Action action : new JsonContainer.Action[] { s.on_use, s.shift_on_use, s.added, s.removed, s.trigger,
				s.animation_start, s.animation_end, s.at_time, s.on_sit, s.on_stand, s.tool_modelswitch }) {
			if (action != null && action.animations != null && !action.animations.isEmpty())
				return true;
		}
		return s.modelswitches != null && s.modelswitches.values().stream().anyMatch(a -> a != null && a.animations != null && !a.animations.isEmpty());
	}

	/** The block entity showing the items of the deco at pos (a filler stands for its master), or null. */
	@Nullable
	public static AnimatedTileEntity displayHolder(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof DecoFillerBlock) {
			pos = DecoFillerBlock.masterOf(state, pos);
		}
		return level.getBlockEntity(pos) instanceof AnimatedTileEntity te && te.hasDisplaySlots() ? te : null;
	}

	/** The hit box facing north. */
	public VoxelShape northShape() {
		if (this.north == null) {
			this.north = DecocraftBlock.parseHitBox(this.meta, this.model)[0];
		}
		return this.north;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		DecocraftBlock.addProperties(builder, DecocraftBlock.BUILDING.get());
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		return DecocraftBlock.placed(this.defaultBlockState(), context);
	}

	/** A blueprint's quarter turns turn the facing with the piece. */
	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return DecocraftBlock.rotated(state, rotation);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		VoxelShape shape = DecoFootprint.rotated(northShape(), DecoFootprint.yaw(state, DecoFootprint.subRotation(level, pos)));
		if (this.meta.stack != null && level.getBlockEntity(pos) instanceof AnimatedTileEntity te) {
			shape = DecoStack.withStacked(te, shape);
		}
		return DecoDoor.shape(state, DecoLift.shape(state, shape));
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Only a block that ModuleBlocks listed for the animated type gets one.
		return ModuleTileEntities.ANIMATED_TE.get().isValid(state) ? new AnimatedTileEntity(pos, state) : null;
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// The block entity's tick also moves the belt.
		return type == ModuleTileEntities.ANIMATED_TE.get()
				? (tickLevel, tickPos, tickState, tickEntity) -> AnimatedTileEntity.tick(tickLevel, tickPos, tickState, (AnimatedTileEntity) tickEntity)
				: null;
	}

	/**
	 * An item used on the deco: stacked onto a holder that takes it, or a chair put at a table;
	 * else the deco is used as with an empty hand.
	 */
	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		InteractionResult result = DecoStack.add(level, pos, player, stack);
		if (result == null && meta.table_play != null && level.getBlockEntity(pos) instanceof AnimatedTileEntity te) {
			result = TablePlay.placeChair(te, player, stack);
		}
		return result != null ? result : InteractionResult.TRY_WITH_EMPTY_HAND;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The checks run in order. A sneaking player with shift_on_use runs that script.
		if (player.isCrouching() && meta.script != null && meta.script.shift_on_use != null) {
			DecocraftBlock.script(level, pos, state, meta.script.shift_on_use, player);
			return InteractionResult.SUCCESS;
		}

		// A player seated at an instrument plays its seated_use action.
		if (meta.music != null && meta.music.seated_use != null && player.getVehicle() instanceof DecoSeatEntity seat && pos.equals(seat.sourcePos())) {
			DecocraftBlock.script(level, pos, state, meta.music.seated_use, player);
			return InteractionResult.SUCCESS;
		}

		// On a dance pad the player steps on to its next song, or its dancer steps off.
		if (meta.dance != null && level.getBlockEntity(pos) instanceof AnimatedTileEntity te && te.dance() != null) {
			if (!level.isClientSide() && te.dance().click(meta.dance, level, player)) {
				te.sync();
			}
			return InteractionResult.SUCCESS;
		}

		// A riding player docks the vehicle onto a holder; else the top of a stack is taken off.
		InteractionResult stacked = DecoStack.dock(level, pos, player);
		if (stacked == null) {
			stacked = DecoStack.take(level, pos, player);
		}
		if (stacked != null) {
			return stacked;
		}

		// At a table, a sneaking player takes a chair back, a standing one sits on a free chair.
		if (meta.table_play != null && level.getBlockEntity(pos) instanceof AnimatedTileEntity te) {
			InteractionResult table = player.isCrouching() ? TablePlay.takeChair(te, player) : TablePlay.sit(te, player);
			if (table != null) {
				return table;
			}
		}

		// A standing player sits down on a seat; the nodes turn with the block and rise with its
		// lift.
		if (seating != null && !player.isCrouching()) {
			return seating.sit(level, pos, player,
					DecoSeating.yaw(state.getValue(BlockStateProperties.HORIZONTAL_FACING), DecoFootprint.subRotation(level, pos)),
					DecoLift.offset(state));
		}

		// Any other on_use case runs on_use, including a sneaking player without shift_on_use.
		if (meta.script != null && meta.script.on_use != null) {
			DecocraftBlock.script(level, pos, state, meta.script.on_use, player);
			return InteractionResult.SUCCESS;
		}

		// No script or no on_use means the interaction is not handled here.
		return InteractionResult.PASS;
	}

	/** A player stepping onto an idle dance pad starts its next song; stepping off it ends the song (DancePlayer.serverTick). */
	@Override
	public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
		if (meta.dance != null && !level.isClientSide() && entity instanceof Player player && level.getBlockEntity(pos) instanceof AnimatedTileEntity te
				&& te.dance() != null && !te.dance().playing() && te.dance().click(meta.dance, level, player)) {
			te.sync();
		}
	}

	/** Runs the script's model-switch action for the tool's key. */
	public void onToolModelSwitch(BlockState state, Level level, BlockPos pos, String switchKey) {
		// Does nothing unless meta, script and the key's action are all present.
		if (this.meta != null && this.meta.script != null) {
			DecocraftBlock.script(level, pos, state, this.meta.script.modelSwitch(switchKey));
		}
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		DecocraftBlock.placedAt(this.meta, state, level, pos, oldState);
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
		DecocraftBlock.removedAt(this.meta, state, level, pos);
	}

	/** A deco that rests on what is below it needs something solid there, as DecocraftBlock's do. */
	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		return DecocraftBlock.survives(this.meta, level, pos);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess tickAccess, BlockPos pos,
			Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		return DecocraftBlock.updated(this.meta, state, level, tickAccess, pos, direction);
	}

	/** Client: keeps the script's ambient sound going and shows its particles. */
	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		DecocraftBlock.ambience(level, pos, state, this.meta, this.model);
	}

	@Override
	protected FluidState getFluidState(BlockState state) {
		FluidState water = DecoWaterloggable.fluid(state);
		return water != null ? water : super.getFluidState(state);
	}
}
