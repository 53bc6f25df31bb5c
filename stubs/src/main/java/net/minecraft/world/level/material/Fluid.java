// Stand-in of the host (Minecraft): a kind of fluid, with its states (source or flowing, falling, level).
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.StateDefinition;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;
    /** The ids of the fluid tags this fluid is in, set by {@link Fluids}. */
    final Set<Identifier> tags = new HashSet<>();

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(FluidState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    protected final void registerDefaultState(FluidState state) {
        this.defaultFluidState = state;
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public StateDefinition<Fluid, FluidState> getStateDefinition() {
        return stateDefinition;
    }

    public boolean isSame(Fluid fluid) {
        return fluid == this;
    }

    /**
     * Membership comes only from the names that Fluids.register sets, so fluid tags from data
     * packs have no effect here, unlike the host, where the tags bound to the fluid's registry
     * holder decide.
     */
    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag.location());
    }

    protected boolean isEmpty() {
        return false;
    }

    public abstract boolean isSource(FluidState state);

    public abstract int getAmount(FluidState state);

    public abstract float getOwnHeight(FluidState state);

    public abstract float getHeight(FluidState state, BlockGetter level, BlockPos pos);

    /** Ticks between two flow steps. */
    public abstract int getTickDelay(LevelReader level);
}
