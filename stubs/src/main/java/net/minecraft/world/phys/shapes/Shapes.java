// Stand-in of the host (Minecraft): makers and joins of VoxelShapes.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.Arrays;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final double EPSILON = 1.0E-7;
    private static final VoxelShape BLOCK = cube(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    private static final VoxelShape EMPTY = new ArrayVoxelShape(new BitSetDiscreteVoxelShape(0, 0, 0),
        new double[] {0.0}, new double[] {0.0}, new double[] {0.0});

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return create(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static VoxelShape create(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxX - minX < EPSILON || maxY - minY < EPSILON || maxZ - minZ < EPSILON) {
            return empty();
        }
        // Unlike Minecraft, which returns block() itself for the unit cube and a CubeVoxelShape
        // for boxes on a power-of-two grid, this stub always builds a new one-cell
        // ArrayVoxelShape; it covers the same space, but block() == box(0, 0, 0, 1, 1, 1) is
        // false.
        return cube(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    private static VoxelShape cube(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        BitSetDiscreteVoxelShape one = new BitSetDiscreteVoxelShape(1, 1, 1);
        one.fill(0, 0, 0);
        return new ArrayVoxelShape(one, new double[] {minX, maxX}, new double[] {minY, maxY}, new double[] {minZ, maxZ});
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        return join(first, second, BooleanOp.OR);
    }

    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        return joinUnoptimized(first, second, op).optimize();
    }

    /**
     * The two shapes combined on the union of their grid lines: each cell is filled where op
     * holds for whether the first and the second shape fill it.
     */
    public static VoxelShape joinUnoptimized(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(false, false)) {
            throw new IllegalArgumentException();
        }
        if (first == second) {
            return op.apply(true, true) ? first : empty();
        }
        if (first.isEmpty()) {
            return op.apply(false, true) ? second : empty();
        }
        if (second.isEmpty()) {
            return op.apply(true, false) ? first : empty();
        }
        double[] xs = merge(first.getCoords(Direction.Axis.X), second.getCoords(Direction.Axis.X));
        double[] ys = merge(first.getCoords(Direction.Axis.Y), second.getCoords(Direction.Axis.Y));
        double[] zs = merge(first.getCoords(Direction.Axis.Z), second.getCoords(Direction.Axis.Z));
        BitSetDiscreteVoxelShape grid = new BitSetDiscreteVoxelShape(xs.length - 1, ys.length - 1, zs.length - 1);
        for (int i = 0; i < xs.length - 1; i++) {
            double x = (xs[i] + xs[i + 1]) / 2.0;
            for (int j = 0; j < ys.length - 1; j++) {
                double y = (ys[j] + ys[j + 1]) / 2.0;
                for (int k = 0; k < zs.length - 1; k++) {
                    double z = (zs[k] + zs[k + 1]) / 2.0;
                    if (op.apply(first.isFullAt(x, y, z), second.isFullAt(x, y, z))) {
                        grid.fill(i, j, k);
                    }
                }
            }
        }
        return grid.isEmpty() ? empty() : new ArrayVoxelShape(grid, xs, ys, zs);
    }

    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        return !joinUnoptimized(first, second, op).isEmpty();
    }

    /** Both sets of grid lines, sorted, with lines closer than EPSILON counted once. */
    private static double[] merge(DoubleList first, DoubleList second) {
        double[] all = new double[first.size() + second.size()];
        first.getElements(0, all, 0, first.size());
        second.getElements(0, all, first.size(), second.size());
        Arrays.sort(all);
        int count = 0;
        for (double value : all) {
            if (count == 0 || value - all[count - 1] >= EPSILON) {
                all[count++] = value;
            }
        }
        return Arrays.copyOf(all, count);
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
