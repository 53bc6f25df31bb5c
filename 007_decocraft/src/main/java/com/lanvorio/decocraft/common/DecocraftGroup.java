/*
 * Item group named by its constructor label; its single override returns a new one-item stack of
 * Blocks.field_150346_d on every call.
 */
package com.lanvorio.decocraft.common;

import net.minecraft.block.Blocks;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;

public class DecocraftGroup extends ItemGroup {

    public DecocraftGroup(String label) {
        super(label);
    }

    public ItemStack func_78016_d() {
        return new ItemStack(Blocks.field_150346_d);
    }
}
