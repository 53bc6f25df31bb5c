// Stand-in of the host (Minecraft): the collision shapes of blocks and entities within a box.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface CollisionGetter extends BlockGetter {
    /** The bounding boxes, as shapes, of the entities within box that the entity collides with. */
    List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box);

    /** The block collision shapes that meet box, as the entity sees them. */
    default Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        return getBlockCollisionsFromContext(entity == null ? CollisionContext.empty() : CollisionContext.of(entity), box);
    }

    /**
     * The collision shapes, placed at their positions, of the blocks that meet box. The blocks around the box
     * are asked too, as a shape may reach out of its own block.
     */
    default Iterable<VoxelShape> getBlockCollisionsFromContext(CollisionContext context, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        int minX = (int) Math.floor(box.minX - 1.0E-7) - 1;
        int maxX = (int) Math.floor(box.maxX + 1.0E-7) + 1;
        int minY = (int) Math.floor(box.minY - 1.0E-7) - 1;
        int maxY = (int) Math.floor(box.maxY + 1.0E-7) + 1;
        int minZ = (int) Math.floor(box.minZ - 1.0E-7) - 1;
        int maxZ = (int) Math.floor(box.maxZ + 1.0E-7) + 1;
        VoxelShape boxShape = Shapes.create(box);
        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (isOutsideBuildHeight(pos)) {
                continue;
            }
            BlockState state = getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(this, pos, context);
            if (shape.isEmpty()) {
                continue;
            }
            VoxelShape placed = shape.move(pos.getX(), pos.getY(), pos.getZ());
            if (Shapes.joinIsNotEmpty(placed, boxShape, BooleanOp.AND)) {
                shapes.add(placed);
            }
        }
        return shapes;
    }

    /** Whether the box is free of blocks and of entities that the entity collides with. */
    default boolean noCollision(@Nullable Entity entity, AABB box) {
        for (VoxelShape shape : getBlockCollisions(entity, box)) {
            if (!shape.isEmpty()) {
                return false;
            }
        }
        return getEntityCollisions(entity, box).isEmpty();
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }
}
