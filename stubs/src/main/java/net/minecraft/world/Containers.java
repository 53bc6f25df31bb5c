// Stand-in of the host (Minecraft): drops the contents of containers into the world as item entities.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    private static final RandomSource RANDOM = RandomSource.create();

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
        }
    }

    /** Spawns the stack at a random spot of the block cell around x, y, z, split in handfuls of 10 to 30. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        double width = EntityType.ITEM.getWidth();
        double room = 1.0 - width;
        double half = width / 2.0;
        double px = Math.floor(x) + RANDOM.nextDouble() * room + half;
        double py = Math.floor(y) + RANDOM.nextDouble() * room;
        double pz = Math.floor(z) + RANDOM.nextDouble() * room + half;
        while (!stack.isEmpty()) {
            ItemEntity entity = new ItemEntity(level, px, py, pz, stack.split(RANDOM.nextInt(21) + 10));
            entity.setDeltaMovement(triangle(0.0, 0.11485000171139836), triangle(0.2, 0.11485000171139836),
                triangle(0.0, 0.11485000171139836));
            level.addFreshEntity(entity);
        }
    }

    private static double triangle(double mean, double spread) {
        return mean + spread * (RANDOM.nextDouble() - RANDOM.nextDouble());
    }
}
