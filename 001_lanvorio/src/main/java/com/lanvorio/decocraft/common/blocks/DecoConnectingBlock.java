/*
 * A deco that joins its neighbours: an entry with "connects". Two blocks join across a side when
 * they share a connects group; with connects_solid a sturdy face joins too, and a block above whose
 * group the entry's covered_by names covers it. The state keeps the joins in one flag per side
 * (the four horizontal sides, or all six for vertical entries), which the blockstates turn into a
 * mask model, or into the piece ConnectShapes picks, with a "piece" choice for switchable entries.
 * Entries with connect_rules keep instead the index of the rule ConnectRules chooses ("shape"),
 * and "picked" once a tool fixed it by hand. The state is worked out on placement and again each
 * time a neighbour changes. The shape follows what is drawn: the piece model turned, or the model's
 * boxes whose join conditions hold for the mask, kept per model, scale and side set.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.properties.ConnectMask;
import com.lanvorio.decocraft.common.properties.ConnectRules;
import com.lanvorio.decocraft.common.properties.ConnectShapes;
import com.lanvorio.decocraft.models.bbmodel.BBConnectCondition;
import com.lanvorio.decocraft.models.bbmodel.BBHitBox;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A deco block that connects to its neighbours.
 */
public class DecoConnectingBlock extends DecocraftBlock {
	/** A rule deco's rule was fixed by a tool and no longer follows the neighbours. */
	public static final BooleanProperty PICKED = BooleanProperty.create("picked");

	private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
	private static final Direction[] ALL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN};

	/** Per model, scale and side set: the shape of every local mask, per facing. */
	private static final Map<String, VoxelShape[][]> JOINS = new ConcurrentHashMap<>();

	/** The sides that carry a flag in the state; none for rule decos. */
	private final Direction[] sides;
	@Nullable
	private final IntegerProperty piece;
	@Nullable
	private final IntegerProperty shape;
	private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();
	private VoxelShape ownCell;

	protected DecoConnectingBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
		super(meta, model, blockKey);
		this.sides = ConnectRules.has(meta) ? new Direction[0] : sidesOf(meta);
		this.piece = (IntegerProperty) this.stateDefinition.getProperty("piece");
		this.shape = (IntegerProperty) this.stateDefinition.getProperty("shape");
		// Alone: no side joined, the automatic piece and the first rule.
		BlockState state = this.defaultBlockState();
		for (Direction side : sides) state = state.setValue(flag(side), false);
		if (piece != null) state = state.setValue(piece, 0);
		if (shape != null) state = state.setValue(shape, 0).setValue(PICKED, false);
		this.registerDefaultState(state);
	}

	public static boolean isConnecting(@Nullable JsonContainer.Entry entry) {
		return entry != null && entry.connects != null && !entry.connects.isBlank();
	}

	public static DecoConnectingBlock create(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
		return new DecoConnectingBlock(meta, model, blockKey);
	}

	/** Whether the entry joins up and down too: connects_sides other than "horizontal", or covered pieces. */
	public static boolean isVertical(JsonContainer.Entry entry) {
		return entry.connects_sides != null && !"horizontal".equalsIgnoreCase(entry.connects_sides.trim())
				|| ConnectShapes.covers(entry);
	}

	/** The sides the entry joins on, in mask bit order. */
	public static Direction[] sidesOf(JsonContainer.Entry entry) {
		return isVertical(entry) ? ALL.clone() : HORIZONTAL.clone();
	}

	/** The number of world masks: 16 for the horizontal sides, 64 for all six. */
	public static int maskCount(JsonContainer.Entry entry) {
		return isVertical(entry) ? ConnectMask.ALL_COUNT : ConnectMask.HORIZONTAL_COUNT;
	}

	/** Works out the join shapes of every mask ahead of use. */
	public static void prewarm(JsonContainer.Entry entry, BBModel model) {
		joins(entry, model);
	}

	private static BooleanProperty flag(Direction side) {
		return switch (side) {
			case NORTH -> BlockStateProperties.NORTH;
			case EAST -> BlockStateProperties.EAST;
			case SOUTH -> BlockStateProperties.SOUTH;
			case WEST -> BlockStateProperties.WEST;
			case UP -> BlockStateProperties.UP;
			case DOWN -> BlockStateProperties.DOWN;
		};
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		JsonContainer.Entry meta = BUILDING.get();
		if (ConnectRules.has(meta)) {
			builder.add(IntegerProperty.create("shape", 0, Math.max(1, ConnectRules.count(meta) - 1)), PICKED);
			return;
		}
		for (Direction side : sidesOf(meta)) builder.add(flag(side));
		if (ConnectShapes.switchable(meta)) builder.add(IntegerProperty.create("piece", 0, ConnectShapes.choices(meta) - 1));
	}

	/** The joined sides in world directions. */
	public int worldMask(BlockState state) {
		int mask = 0;
		for (Direction side : sides) {
			if (state.getValue(flag(side))) mask |= ConnectMask.bit(side);
		}
		return mask;
	}

	/** The joined sides in the model's own frame, which picks the mask model. */
	public int localMask(BlockState state) {
		return ConnectMask.toLocal(worldMask(state), state.getValue(BlockStateProperties.HORIZONTAL_FACING));
	}

	/** The chosen piece: 0 automatic, k the k-th piece. */
	public int pieceOf(BlockState state) {
		return piece != null ? state.getValue(piece) : 0;
	}

	/** The chosen rule of a rule deco. */
	public int shapeOf(BlockState state) {
		return shape != null ? state.getValue(shape) : 0;
	}

	/** The hit box facing north, kept within the block's own cell. */
	public VoxelShape ownCellNorth() {
		if (ownCell == null) {
			ownCell = Shapes.join(getShape()[0], Shapes.block(), BooleanOp.AND);
		}
		return ownCell;
	}

	// ---------------------------------------------------------------- joining

	/** The state with its joins worked out from the neighbours; a rule picked by hand stays. */
	private BlockState connect(BlockState state, BlockGetter level, BlockPos pos) {
		int joined = 0;
		int solid = 0;
		for (Direction d : ALL) {
			BlockPos at = pos.relative(d);
			BlockState neighbour = level.getBlockState(at);
			if (joins(neighbour, level, at, d)) {
				joined |= ConnectMask.bit(d);
			} else if (!neighbour.isAir()) {
				solid |= ConnectMask.bit(d);
			}
		}
		if (shape != null) {
			return state.getValue(PICKED) ? state : state.setValue(shape, ConnectRules.choose(meta, joined, solid));
		}
		for (Direction side : sides) state = state.setValue(flag(side), (joined & ConnectMask.bit(side)) != 0);
		return state;
	}

	/** Whether the neighbour on side {@code d} joins this block. */
	private boolean joins(BlockState neighbour, BlockGetter level, BlockPos at, Direction d) {
		JsonContainer.Entry other = neighbour.getBlock() instanceof DecoConnectingBlock c ? c.meta : null;
		if (other != null && (shares(meta.connects, other.connects)
				|| d == Direction.UP && ConnectShapes.coveredBy(meta, other.connects))) {
			return true;
		}
		return meta.connects_solid && neighbour.isFaceSturdy(level, at, d.getOpposite());
	}

	/** Whether two comma-separated group lists name a group in common. */
	private static boolean shares(String a, String b) {
		for (String x : a.split(",")) {
			for (String y : b.split(",")) {
				if (x.trim().equals(y.trim())) return true;
			}
		}
		return false;
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		BlockState state = super.getStateForPlacement(ctx);
		return state == null ? null : connect(state, ctx.getLevel(), ctx.getClickedPos());
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess tickAccess, BlockPos pos,
			Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		return connect(super.updateShape(state, level, tickAccess, pos, direction, neighborPos, neighborState, random), level, pos);
	}

	/**
	 * The entry's connect switch steps the piece of a shape deco (back to automatic after the
	 * last), or the rule of a rule deco, which then stays picked until the last rule hands it back
	 * to the neighbours. Any other key runs the script's model switch.
	 */
	@Override
	public void onToolModelSwitch(BlockState state, Level level, BlockPos pos, String switchKey) {
		if (meta.connect_switch == null || !meta.connect_switch.equals(switchKey) || piece == null && shape == null) {
			super.onToolModelSwitch(state, level, pos, switchKey);
			return;
		}
		BlockState next;
		if (piece != null) {
			next = state.cycle(piece);
		} else if (!state.getValue(PICKED)) {
			next = state.setValue(PICKED, true).cycle(shape);
		} else if (state.getValue(shape) >= ConnectRules.count(meta) - 1) {
			next = connect(state.setValue(PICKED, false), level, pos);
		} else {
			next = state.cycle(shape);
		}
		level.setBlock(pos, next, Block.UPDATE_ALL);
	}

	// ---------------------------------------------------------------- shapes

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		return shapeFor(state);
	}

	@Override
	public VoxelShape pickShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		return shapeFor(state);
	}

	/** The piece model's box turned as drawn, else the boxes of the model shown for the mask. */
	private VoxelShape shapeFor(BlockState state) {
		return shapes.computeIfAbsent(state, s -> {
			Direction facing = s.getValue(BlockStateProperties.HORIZONTAL_FACING);
			String name = null;
			int steps = 0;
			if (ConnectRules.has(meta)) {
				name = ConnectRules.modelOf(meta, shapeOf(s));
				steps = ConnectMask.facingSteps(facing) + ConnectRules.turnOf(meta, shapeOf(s));
			} else if (ConnectShapes.has(meta)) {
				ConnectShapes.Pick pick = ConnectShapes.pick(meta, worldMask(s), facing, pieceOf(s));
				name = pick == null ? null : ConnectShapes.modelOfCode(meta, pick.code());
				steps = pick == null ? 0 : pick.steps();
			}
			BBModel pieceModel = name == null ? null : ModuleBlocks.bbModel(name);
			if (pieceModel != null) {
				VoxelShape[] boxes = BBHitBox.parsePick(scale(meta), pieceModel);
				// Quarter steps turn the same way as yaw: step 0 faces north (yaw 180), step 1 east
				// (yaw 270).
				return boxes == null ? Shapes.block() : DecoFootprint.rotated(boxes[0], steps * 90 + 180);
			}
			VoxelShape[] byFacing = joins(meta, model)[localMask(s)];
			return byFacing[Math.min(facingIndex(facing), byFacing.length - 1)];
		});
	}

	private static float scale(JsonContainer.Entry entry) {
		return entry.scale != 0 ? entry.scale : 1f;
	}

	/**
	 * The shapes of every local mask, per facing: the boxes of the elements whose join conditions
	 * the mask meets, or the hit box for all masks when the model has no such conditions.
	 */
	private static VoxelShape[][] joins(JsonContainer.Entry meta, BBModel model) {
		return JOINS.computeIfAbsent(meta.model + "_" + meta.scale + "_" + isVertical(meta), key -> {
			VoxelShape[][] out = new VoxelShape[maskCount(meta)][];
			boolean conditional = meta.shape == null && model != null && BBConnectCondition.isConditional(model);
			for (int mask = 0; mask < out.length; mask++) {
				out[mask] = conditional ? shown(meta, model, mask) : DecocraftBlock.parseHitBox(meta, model);
			}
			return out;
		});
	}

	/** The boxes of the model with only the elements shown under the mask, per facing. */
	private static VoxelShape[] shown(JsonContainer.Entry meta, BBModel model, int mask) {
		BBModel part = new BBModel();
		part.elements = new ArrayList<>();
		for (BBModelParts.ElementBase e : model.elements) {
			if (!(e instanceof BBModelParts.Element) || BBConnectCondition.visible(e, mask)) part.elements.add(e);
		}
		VoxelShape[] boxes = BBHitBox.parsePick(scale(meta), part);
		return boxes != null ? boxes : DecocraftBlock.parseHitBox(meta, model);
	}
}
