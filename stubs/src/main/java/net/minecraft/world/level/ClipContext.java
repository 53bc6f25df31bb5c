// Stand-in of the host (Minecraft): a ray for BlockGetter.clip: its two ends, which block shape it meets
// (outline or collision) and which fluids, and who casts it.
package net.minecraft.world.level;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getTo() {
        return to;
    }

    public Vec3 getFrom() {
        return from;
    }

    /** The shape of the block that this ray meets. */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block.get(state, level, pos, collisionContext);
    }

    /** The shape of the fluid that this ray meets: up to the fluid's surface, or nothing for an unpicked fluid. */
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        if (!fluid.canPick(state) || state.isEmpty()) {
            return Shapes.empty();
        }
        return Shapes.box(0.0, 0.0, 0.0, 1.0, state.getHeight(level, pos), 1.0);
    }

    /** Which shape of a block the ray meets. */
    public enum Block implements ShapeGetter {
        COLLIDER((state, level, pos, context) -> state.getCollisionShape(level, pos, context)),
        OUTLINE((state, level, pos, context) -> state.getShape(level, pos, context));

        private final ShapeGetter shapeGetter;

        Block(ShapeGetter shapeGetter) {
            this.shapeGetter = shapeGetter;
        }

        @Override
        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shapeGetter.get(state, level, pos, context);
        }
    }

    /** Which fluids the ray meets. */
    public enum Fluid {
        NONE(state -> false),
        SOURCE_ONLY(FluidState::isSource),
        ANY(state -> !state.isEmpty()),
        WATER(state -> state.is(FluidTags.WATER));

        private final Predicate<FluidState> canPick;

        Fluid(Predicate<FluidState> canPick) {
            this.canPick = canPick;
        }

        public boolean canPick(FluidState state) {
            return canPick.test(state);
        }
    }

    public interface ShapeGetter {
        VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context);
    }
}
