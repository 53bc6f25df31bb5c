/*
 * Defines a block whose state holds FACING and three offset properties. Its placement state takes
 * FACING from the use context's direction through func_176734_d and starts every offset at 2.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.properties.DecoProperty;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.item.BlockItemUseContext;
import net.minecraft.state.StateContainer;

public class DecoFakeBlock extends DecocraftBlock{

	public DecoFakeBlock(JsonContainer.Entry meta, BBModel model) {
		super(meta, model);
	}
	
	@Override
	protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
		builder
			.func_206894_a(DecoProperty.FACING)
			.func_206894_a(DecoProperty.OFFSET_X)
			.func_206894_a(DecoProperty.OFFSET_Y)
			.func_206894_a(DecoProperty.OFFSET_Z);
	}
	
	@Override
	@Nullable
	public BlockState func_196258_a(BlockItemUseContext context) {
		// The value 2 is written to all three offsets, so 2 has to be an allowed value of each
		// DecoProperty offset.
		return func_176223_P()
			.func_206870_a(DecoProperty.FACING, context.func_195992_f().func_176734_d())
			.func_206870_a(DecoProperty.OFFSET_X, 2)
			.func_206870_a(DecoProperty.OFFSET_Y, 2)
			.func_206870_a(DecoProperty.OFFSET_Z, 2);
	}
}
