/*
 * Holds shared block-state properties and string identifiers for decoration blocks. The integer
 * properties fix the values a state can hold, while LIT and FACING reuse existing
 * BlockStateProperties instances rather than defining new ones.
 */
package com.lanvorio.decocraft.common.properties;

import net.minecraft.state.BooleanProperty;
import net.minecraft.state.DirectionProperty;
import net.minecraft.state.IntegerProperty;
import net.minecraft.state.properties.BlockStateProperties;

public class DecoProperty {
    /**
     * The bed value is limited to 0 through 2, so a state can encode at most three distinct bed
     * values.
     */
    public static final IntegerProperty BED = IntegerProperty.func_177719_a("bed", 0, 2);
    public static final IntegerProperty SEAT = IntegerProperty.func_177719_a("seat", 0, 4);
    public static final BooleanProperty LIT = BlockStateProperties.field_208190_q;
    public static final DirectionProperty FACING = BlockStateProperties.field_208157_J;
    /**
     * Each offset axis allows 0 to 4, which gives five positions per axis.
     */
    public static final IntegerProperty OFFSET_X = IntegerProperty.func_177719_a("offset_x", 0, 4);
    public static final IntegerProperty OFFSET_Y = IntegerProperty.func_177719_a("offset_y", 0, 4);
    public static final IntegerProperty OFFSET_Z = IntegerProperty.func_177719_a("offset_z", 0, 4);

    public static final String ANIMATED_STRING = "animated";
    public static final String DECOBENCH_STRING = "decobench";
    public static final String DECOMPOSER_STRING = "decomposer";
}
