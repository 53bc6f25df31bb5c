// Stand-in of the host (Minecraft): one state of a fluid, as a block holds it.
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() {
        return owner;
    }

    public boolean isSource() {
        return owner.isSource(this);
    }

    public boolean isEmpty() {
        return owner.isEmpty();
    }

    /** How much fluid there is, 8 for a source down to 1. */
    public int getAmount() {
        return owner.getAmount(this);
    }

    /** The height of the surface in the block, from 0 to 1. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return owner.getHeight(this, level, pos);
    }

    public float getOwnHeight() {
        return owner.getOwnHeight(this);
    }

    public boolean is(TagKey<Fluid> tag) {
        return owner.is(tag);
    }

    public boolean is(Fluid fluid) {
        return owner == fluid;
    }
}
