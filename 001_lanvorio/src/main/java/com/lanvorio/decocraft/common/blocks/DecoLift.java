/*
 * Raises a block by 1/16 when the underlay at its position belongs to an entry that lifts. at
 * works out the wanted LIFTED value from UnderlayManager, and correct and refresh write it to the
 * world on the server side only. offset and shape read the property back, so the model offset and
 * the shape move together. stripModelSuffix maps a lifted model path back to its base path.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Raises a block by 1/16 when the underlayer below it asks for it: the shape and the model
 * offset move up together, driven by the {@link #LIFTED} property.
 */
public final class DecoLift {
    private DecoLift() {
    }

    public static final BooleanProperty LIFTED = BooleanProperty.create("lifted");
    /**
     * One sixteenth of a block, used for both the shape shift and the model offset.
     */
    public static final double HEIGHT = 0.0625;
    public static final Vec3 OFFSET = new Vec3(0.0, HEIGHT, 0.0);
    /** Suffix of the lifted model variant's path. */
    public static final String MODEL_SUFFIX = "__l";

    /** Every entry except underlayers and above-water entries can be lifted. */
    public static boolean applies(@Nullable JsonContainer.Entry meta) {
        // A null entry never lifts.
        return meta != null && !"underlayer".equals(meta.type) && !meta.above_water;
    }

    /** Strips the lifted-variant suffix from a model path. */
    public static String stripModelSuffix(String path) {
        // Example: "table__l" becomes "table"; a path without the suffix comes back as it is.
        return path.endsWith(MODEL_SUFFIX)
                ? path.substring(0, path.length() - MODEL_SUFFIX.length())
                : path;
    }

    /** States without the property never lift. */
    public static boolean lifted(BlockState state) {
        return state.hasProperty(LIFTED) && state.getValue(LIFTED);
    }

    public static Vec3 offset(BlockState state) {
        return lifted(state) ? OFFSET : Vec3.ZERO;
    }

    public static VoxelShape shape(BlockState state, VoxelShape shape) {
        return lifted(state) ? shape.move(0.0, HEIGHT, 0.0) : shape;
    }

    /** Whether the valid underlayer at this position belongs to an entry that lifts. */
    public static boolean liftsAt(Level level, BlockPos pos) {
        UnderlayData data = UnderlayManager.get(level).getUnderlay(pos);
        // A missing or invalid underlay means no lift.
        if (data == null || !data.isValid()) return false;
        var entry = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
        // A material with no entry does not lift.
        return entry != null && entry.lifts;
    }

    /** @return {@code state} with LIFTED set from the underlayer; states without the
     *  property come back unchanged. */
    public static BlockState at(BlockState state, Level level, BlockPos pos) {
        if (state == null || !state.hasProperty(LIFTED)) return state;
        // The value is written even when false, so a block also drops back down once its lifting
        // underlay goes away.
        return state.setValue(LIFTED, liftsAt(level, pos));
    }

    /** Sets LIFTED to match the underlayer on the server.
     *  @return whether the block was changed. */
    public static boolean correct(BlockState state, Level level, BlockPos pos) {
        if (level.isClientSide() || !state.hasProperty(LIFTED)) return false;
        BlockState wanted = at(state, level, pos);
        // Block states are shared instances, so an unchanged value yields the very same object and
        // the identity check is enough to skip the write.
        if (wanted == state) return false;
        // UPDATE_ALL updates the neighbours and sends the change to clients.
        level.setBlock(pos, wanted, Block.UPDATE_ALL);
        return true;
    }

    /** Re-reads the block at {@code pos} and updates LIFTED if the underlayer changed the answer. */
    public static void refresh(Level level, BlockPos pos) {
        if (level.isClientSide()) return;
        BlockState state = level.getBlockState(pos);
        BlockState wanted = at(state, level, pos);
        // Unlike correct, the state is read from the world; states without LIFTED come back from
        // at unchanged and are never written.
        if (wanted != state) level.setBlock(pos, wanted, Block.UPDATE_ALL);
    }
}
