/*
 * Defines a decorative block that acts as a bed, with FACING, BED and the BedBlock field_176471_b
 * property in its state. Placement sets the starting values of those three properties. Using the
 * block asks the player to sleep at the clicked position on the side where field_72995_K is false,
 * and shows any failure message. isBed makes every state of the block count as a bed.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.properties.DecoProperty;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import javax.annotation.Nullable;

import net.minecraft.block.BedBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.BlockItemUseContext;
import net.minecraft.state.StateContainer;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.World;

public class DecoBedBlock extends DecocraftBlock {

	public DecoBedBlock(JsonContainer.Entry meta, BBModel model) {
		super(meta, model);
	}
	
	/**
	 * Registers the three properties that func_196258_a below sets; a property left out here could
	 * not be set on any state.
	 */
	@Override
	protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
		builder.func_206894_a(DecoProperty.FACING)
			.func_206894_a(DecoProperty.BED)
			.func_206894_a(BedBlock.field_176471_b);
	}
	
	@Override
	@Nullable
	public BlockState func_196258_a(BlockItemUseContext context) {
		return func_176223_P()
			.func_206870_a(DecoProperty.FACING, context.func_195992_f().func_176734_d())
			.func_206870_a(DecoProperty.BED, 0)
			.func_206870_a(BedBlock.field_176471_b, false);
	}
	
	@Override
	public ActionResultType func_225533_a_(BlockState blockState, World world, BlockPos blockPos, PlayerEntity playerEntity, Hand hand, BlockRayTraceResult blockRayTraceResult) {
        // Returns CONSUME at once when field_72995_K is set, so the sleep attempt and its message
        // run only where the flag is false.
        if (world.field_72995_K) {
            return ActionResultType.CONSUME;
        }
        // Show the reason why the player could not go to sleep
        playerEntity.func_213819_a(blockPos).ifLeft((sleepResult) -> {
            if (sleepResult != null) {
               playerEntity.func_146105_b(sleepResult.func_221259_a(), true);
            }
        });
        return ActionResultType.SUCCESS;
	}
	
    /**
     * Returns true for every state, position and entity, including a null entity.
     */
    public boolean isBed(BlockState state, IBlockReader world, BlockPos pos, @Nullable Entity player) {
        return true;
    }
}
