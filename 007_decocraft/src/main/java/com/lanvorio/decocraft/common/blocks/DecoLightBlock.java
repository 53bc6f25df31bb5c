/*
 * Block variant whose JSON entry and model pass straight to DecocraftBlock. It adds FACING and LIT
 * to its state, fills both when placed, and handles use without changing state.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.BlockItemUseContext;
import net.minecraft.state.Property;
import net.minecraft.state.StateContainer;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.world.World;

public class DecoLightBlock extends DecocraftBlock {
    public DecoLightBlock(JsonContainer.Entry meta, BBModel model) {
        super(meta, model);
    }

    @Override
    protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
        // Each property is added in its own call, and every state of this block carries both.
        builder.func_206894_a(new Property[]{DecoProperty.FACING});
        builder.func_206894_a(new Property[]{DecoProperty.LIT});
    }

    @Override
    @Nullable
    public BlockState func_196258_a(BlockItemUseContext context) {
        // Starting from the default state, FACING is the context's direction passed through
        // func_176734_d, and LIT is always false.
        return this.func_176223_P()
                .func_206870_a(DecoProperty.FACING, context.func_195992_f().func_176734_d())
                .func_206870_a(DecoProperty.LIT, false);
    }

    public ActionResultType func_225533_a_(BlockState blockState, World world, BlockPos blockPos, PlayerEntity playerEntity, Hand hand, BlockRayTraceResult blockRayTraceResult) {
        // Block state is left as is, so LIT keeps its placed value; the result depends only on
        // world.field_72995_K.
        return ActionResultType.func_233537_a_(world.field_72995_K);
    }
}
