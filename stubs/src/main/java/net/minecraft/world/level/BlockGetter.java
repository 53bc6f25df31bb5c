// Stand-in of the host (Minecraft): what can be read of the blocks at positions, and the ray march through
// their shapes (clip).
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /**
     * The first block or fluid the segment of the context meets, in the order the segment crosses the
     * blocks; a miss at the end of the segment when it meets none.
     */
    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            Vec3 from = ctx.getFrom();
            Vec3 to = ctx.getTo();
            BlockHitResult blockHit = clipWithInteractionOverride(from, to, pos, ctx.getBlockShape(state, this, pos), state);
            BlockHitResult fluidHit = ctx.getFluidShape(fluid, this, pos).clip(from, to, pos);
            double blockDistance = blockHit == null ? Double.MAX_VALUE : from.distanceToSqr(blockHit.getLocation());
            double fluidDistance = fluidHit == null ? Double.MAX_VALUE : from.distanceToSqr(fluidHit.getLocation());
            return blockDistance <= fluidDistance ? blockHit : fluidHit;
        }, ctx -> {
            Vec3 back = ctx.getFrom().subtract(ctx.getTo());
            return BlockHitResult.miss(ctx.getTo(), Direction.getApproximateNearest((float) back.x, (float) back.y, (float) back.z),
                BlockPos.containing(ctx.getTo()));
        });
    }

    /** The hit on the shape, facing the side of the interaction shape when that is met first. */
    @Nullable
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        BlockHitResult hit = shape.clip(from, to, pos);
        if (hit != null) {
            BlockHitResult interaction = state.getInteractionShape(this, pos).clip(from, to, pos);
            if (interaction != null
                && interaction.getLocation().subtract(from).lengthSqr() < hit.getLocation().subtract(from).lengthSqr()) {
                return new BlockHitResult(hit.getLocation(), interaction.getDirection(), hit.getBlockPos(), hit.isInside());
            }
        }
        return hit;
    }

    /**
     * Visits the blocks the segment from..to crosses, in order (a 3D digital differential analyser), until the
     * visitor returns a result; onMiss gives the result when none does.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visitor, Function<C, T> onMiss) {
        if (from.equals(to)) {
            return onMiss.apply(context);
        }
        // Both ends are nudged inwards so that a segment ending exactly on a block face stays out of the next block.
        double toX = lerp(-1.0E-7, to.x, from.x);
        double toY = lerp(-1.0E-7, to.y, from.y);
        double toZ = lerp(-1.0E-7, to.z, from.z);
        double fromX = lerp(-1.0E-7, from.x, to.x);
        double fromY = lerp(-1.0E-7, from.y, to.y);
        double fromZ = lerp(-1.0E-7, from.z, to.z);
        int x = (int) Math.floor(fromX);
        int y = (int) Math.floor(fromY);
        int z = (int) Math.floor(fromZ);
        T result = visitor.apply(context, new BlockPos(x, y, z));
        if (result != null) {
            return result;
        }
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        // How far along the segment (0..1) one block step takes along each axis, and where the next face is.
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double nextX = deltaX * (stepX > 0 ? 1.0 - frac(fromX) : frac(fromX));
        double nextY = deltaY * (stepY > 0 ? 1.0 - frac(fromY) : frac(fromY));
        double nextZ = deltaZ * (stepZ > 0 ? 1.0 - frac(fromZ) : frac(fromZ));
        while (nextX <= 1.0 || nextY <= 1.0 || nextZ <= 1.0) {
            if (nextX < nextY) {
                if (nextX < nextZ) {
                    x += stepX;
                    nextX += deltaX;
                } else {
                    z += stepZ;
                    nextZ += deltaZ;
                }
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
            result = visitor.apply(context, new BlockPos(x, y, z));
            if (result != null) {
                return result;
            }
        }
        return onMiss.apply(context);
    }

    private static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }
}
