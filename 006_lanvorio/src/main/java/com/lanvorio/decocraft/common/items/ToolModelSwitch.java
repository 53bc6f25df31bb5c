/*
 * Lets this item act on the block it is used on. If that block is a DecocraftBlock, the use is
 * handed to the block's onToolModelSwitch; any other block gets PASS.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import net.minecraft.block.BlockState;
import net.minecraft.item.Item;
import net.minecraft.item.ItemUseContext;
import net.minecraft.util.ActionResultType;

public class ToolModelSwitch extends Item {
    public ToolModelSwitch(Properties properties) {
        super(properties);
    }

    @Override
    public ActionResultType func_195939_a(ItemUseContext context) {
        BlockState blockState = context.func_195991_k().func_180495_p(context.func_195995_a());
        if (blockState.func_177230_c() instanceof DecocraftBlock) {
            // When func_201670_d() is true, the item only reports SUCCESS. onToolModelSwitch runs
            // solely in the other case, which then returns CONSUME.
            if (context.func_195991_k().func_201670_d()) {
                return ActionResultType.SUCCESS;
            }
            DecocraftBlock block = (DecocraftBlock)blockState.func_177230_c();
            block.onToolModelSwitch(blockState, context.func_195991_k(), context.func_195995_a());
            return ActionResultType.CONSUME;
        }

        return ActionResultType.PASS;
    }
}
