/*
 * Works out whether a door deco should be mirrored, and mirrors its shape to match. latch finds
 * the side a door closes towards from its hinge setting, the mirrored flag and the facing. at
 * compares the latches of this door and its two neighbours to recompute MIRRORED. shape reflects
 * the door's boxes within the block for mirrored states, caching each result per shape and axis.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.properties.ConnectMask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Door decos that pair up into double doors. {@link #MIRRORED} marks a door
 * whose hinge and latch are swapped so that it meets its neighbour; its shape
 * is mirrored accordingly, and its model name carries {@link #MODEL_SUFFIX}.
 */
public final class DecoDoor {

    /** The suffix of a mirrored model's name. */
    public static final String MODEL_SUFFIX = "__m";

    /** Set when the door is mirrored. */
    public static final BooleanProperty MIRRORED = BooleanProperty.create("mirrored");

    // Flipping a shape is pure recomputation over immutable shapes: cache it.
    private static final Map<VoxelShape, VoxelShape> FLIPPED_X = new ConcurrentHashMap<>();
    /**
     * There is one cache per flip axis, since the same shape flips differently along x and along
     * z.
     */
    private static final Map<VoxelShape, VoxelShape> FLIPPED_Z = new ConcurrentHashMap<>();

    private DecoDoor() {
    }

    /** True when the deco declares a door. */
    public static boolean applies(@Nullable JsonContainer.Entry entry) {
        return entry != null && entry.door != null;
    }

    /**
     * States without the property count as not mirrored.
     */
    public static boolean mirrored(BlockState state) {
        return state.hasProperty(MIRRORED) && state.getValue(MIRRORED);
    }

    /** Strips the mirrored suffix from a model name. */
    public static String stripModelSuffix(String name) {
        // Only one trailing suffix is removed; a name without it comes back unchanged.
        return name.endsWith(MODEL_SUFFIX) ? name.substring(0, name.length() - MODEL_SUFFIX.length()) : name;
    }

    /** The side the door latches to, or null for anything that isn't a door. */
    @Nullable
    static Direction latch(BlockState state) {
        if (!(state.getBlock() instanceof DecocraftBlock block) || !applies(block.meta)
                || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return null;
        }
        // Any door value other than right means a left hinge.
        boolean hingeLeft = !"right".equals(block.meta.door);
        // Mirroring swaps the latch: a left-hinged door latches EAST before turning, or WEST when
        // mirrored; a right-hinged door does the reverse.
        Direction side = (hingeLeft != mirrored(state)) ? Direction.EAST : Direction.WEST;
        // Turn with the block's facing.
        int steps = ConnectMask.facingSteps(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
        // Each step is a quarter turn clockwise, repeated as many times as facingSteps gives for
        // the facing.
        for (int i = 0; i < steps; i++) {
            side = side.getClockWise();
        }
        return side;
    }

    /**
     * Recomputes MIRRORED from the neighbours: when a door with the same facing
     * beside this one latches towards it, the two form a double door and this
     * one is mirrored if that neighbour sits on its hinge side.
     */
    public static BlockState at(BlockState state, BlockGetter level, BlockPos pos) {
        if (!state.hasProperty(MIRRORED)) return state;
        // MIRRORED is cleared first so latch is computed for the unmirrored door, and so the
        // result stays false when no partner is found.
        state = state.setValue(MIRRORED, false);
        Direction latch = latch(state);
        if (latch == null) return state;
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // The latch side is tried before the hinge side, so when both neighbours qualify the door
        // stays unmirrored.
        for (Direction side : new Direction[] {latch, latch.getOpposite()}) {
            BlockState other = level.getBlockState(pos.relative(side));
            if (!other.hasProperty(MIRRORED) || !other.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) continue;
            if (other.getValue(BlockStateProperties.HORIZONTAL_FACING) != facing) continue;
            // The neighbour must latch back towards this block. Example: this door latches EAST
            // and the neighbour to the WEST also latches EAST; side is WEST, so latch != side and
            // this door becomes mirrored.
            if (latch(other) == side.getOpposite()) {
                return state.setValue(MIRRORED, latch != side);
            }
        }
        return state;
    }

    /**
     * The shape flipped across the door's width when the door is mirrored,
     * otherwise the shape unchanged.
     */
    public static VoxelShape shape(BlockState state, VoxelShape shape) {
        if (!mirrored(state) || shape.isEmpty() || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return shape;
        }
        // A door facing north or south spans x and is flipped across x; one facing east or west is
        // flipped across z.
        boolean alongX = state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis() == Direction.Axis.Z;
        return (alongX ? FLIPPED_X : FLIPPED_Z).computeIfAbsent(shape, s -> flipped(s, alongX));
    }

    private static VoxelShape flipped(VoxelShape shape, boolean alongX) {
        VoxelShape out = Shapes.empty();
        for (AABB b : shape.toAabbs()) {
            // Each box is reflected within the unit block, so x from 0 to 0.1875 becomes 0.8125 to
            // 1; y is untouched.
            AABB f = alongX
                    ? new AABB(1.0 - b.maxX, b.minY, b.minZ, 1.0 - b.minX, b.maxY, b.maxZ)
                    : new AABB(b.minX, b.minY, 1.0 - b.maxZ, b.maxX, b.maxY, 1.0 - b.minZ);
            out = Shapes.or(out, Shapes.create(f));
        }
        // The reflected boxes are unioned and then optimized into one shape.
        return out.optimize();
    }
}
