/*
 * DecocraftBlock variant whose states hold class_2741.field_12481 plus the three DecoProperty
 * offsets. The constructor's starting state and method_9605's result both set every offset to 2.
 * That leaves field_12481 as the only value that differs, and method_9605 takes it from the
 * placement context.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.properties.DecoProperty;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.class_1750;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;

import org.jetbrains.annotations.Nullable;

public class DecoFakeBlock extends DecocraftBlock {
    public DecoFakeBlock(JsonContainer.Entry meta, BBModel model) {
        super(meta, model);
        // offsets default to 2, 2, 2
        this.method_9590((class_2680)((class_2680)((class_2680)((class_2680)((class_2680)this.field_10647.method_11664())
                .method_11657(class_2741.field_12481, class_2350.field_11043))
                .method_11657(DecoProperty.OFFSET_X, 2))
                .method_11657(DecoProperty.OFFSET_Y, 2))
                .method_11657(DecoProperty.OFFSET_Z, 2));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Lists exactly the four properties that the constructor and method_9605 assign values to.
        builder.method_11667(class_2741.field_12481, DecoProperty.OFFSET_X, DecoProperty.OFFSET_Y, DecoProperty.OFFSET_Z);
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 context) {
        // field_12481 comes from context.method_8042() passed through method_10153. The offsets
        // are written as 2 here as well, whatever the state from method_9564 holds.
        return (class_2680)((class_2680)((class_2680)((class_2680)this.method_9564().method_11657(class_2741.field_12481,
                context.method_8042().method_10153()))
                .method_11657(DecoProperty.OFFSET_X, 2))
                .method_11657(DecoProperty.OFFSET_Y, 2))
                .method_11657(DecoProperty.OFFSET_Z, 2);
    }
}
