// Stand-in of the host (Minecraft): a block-local shape, a grid of cells over per-axis grid lines.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class VoxelShape {
    protected final DiscreteVoxelShape shape;

    protected VoxelShape(DiscreteVoxelShape shape) {
        this.shape = shape;
    }

    /** The grid lines on the axis: one more than the grid's cells on that axis. */
    protected abstract DoubleList getCoords(Direction.Axis axis);

    protected double get(Direction.Axis axis, int index) {
        return getCoords(axis).getDouble(index);
    }

    public double min(Direction.Axis axis) {
        int i = shape.firstFull(axis);
        return i >= shape.getSize(axis) ? Double.POSITIVE_INFINITY : get(axis, i);
    }

    public double max(Direction.Axis axis) {
        int i = shape.lastFull(axis);
        return i <= 0 ? Double.NEGATIVE_INFINITY : get(axis, i);
    }

    public AABB bounds() {
        if (isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
            max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    public boolean isEmpty() {
        return shape.isEmpty();
    }

    public VoxelShape move(double dx, double dy, double dz) {
        if (isEmpty()) {
            return Shapes.empty();
        }
        return new ArrayVoxelShape(shape, shifted(Direction.Axis.X, dx), shifted(Direction.Axis.Y, dy),
            shifted(Direction.Axis.Z, dz));
    }

    private double[] shifted(Direction.Axis axis, double offset) {
        double[] coords = getCoords(axis).toDoubleArray();
        for (int i = 0; i < coords.length; i++) {
            coords[i] += offset;
        }
        return coords;
    }

    /**
     * The same space on the fewest grid lines: empty outer layers go, and a line between two
     * layers that hold the same cells is dropped.
     */
    public VoxelShape optimize() {
        if (isEmpty()) {
            return Shapes.empty();
        }
        int[] keptX = keptLines(Direction.Axis.X);
        int[] keptY = keptLines(Direction.Axis.Y);
        int[] keptZ = keptLines(Direction.Axis.Z);
        BitSetDiscreteVoxelShape grid = new BitSetDiscreteVoxelShape(keptX.length - 1, keptY.length - 1, keptZ.length - 1);
        for (int i = 0; i < keptX.length - 1; i++) {
            for (int j = 0; j < keptY.length - 1; j++) {
                for (int k = 0; k < keptZ.length - 1; k++) {
                    if (shape.isFull(keptX[i], keptY[j], keptZ[k])) {
                        grid.fill(i, j, k);
                    }
                }
            }
        }
        return new ArrayVoxelShape(grid, lines(Direction.Axis.X, keptX), lines(Direction.Axis.Y, keptY),
            lines(Direction.Axis.Z, keptZ));
    }

    private int[] keptLines(Direction.Axis axis) {
        int first = shape.firstFull(axis);
        int last = shape.lastFull(axis);
        int[] kept = new int[last - first + 1];
        int count = 0;
        kept[count++] = first;
        for (int i = first + 1; i < last; i++) {
            if (!sameLayer(axis, i - 1, i)) {
                kept[count++] = i;
            }
        }
        kept[count++] = last;
        return java.util.Arrays.copyOf(kept, count);
    }

    private boolean sameLayer(Direction.Axis axis, int a, int b) {
        for (int x = 0; x < (axis == Direction.Axis.X ? 1 : shape.getXSize()); x++) {
            for (int y = 0; y < (axis == Direction.Axis.Y ? 1 : shape.getYSize()); y++) {
                for (int z = 0; z < (axis == Direction.Axis.Z ? 1 : shape.getZSize()); z++) {
                    boolean first = shape.isFull(axis == Direction.Axis.X ? a : x, axis == Direction.Axis.Y ? a : y,
                        axis == Direction.Axis.Z ? a : z);
                    boolean second = shape.isFull(axis == Direction.Axis.X ? b : x, axis == Direction.Axis.Y ? b : y,
                        axis == Direction.Axis.Z ? b : z);
                    if (first != second) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private double[] lines(Direction.Axis axis, int[] indices) {
        double[] out = new double[indices.length];
        for (int i = 0; i < indices.length; i++) {
            out[i] = get(axis, indices[i]);
        }
        return out;
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        shape.forAllBoxes((x1, y1, z1, x2, y2, z2) -> consumer.consume(
            get(Direction.Axis.X, x1), get(Direction.Axis.Y, y1), get(Direction.Axis.Z, z1),
            get(Direction.Axis.X, x2), get(Direction.Axis.Y, y2), get(Direction.Axis.Z, z2)), true);
    }

    public List<AABB> toAabbs() {
        List<AABB> boxes = new ArrayList<>();
        forAllBoxes((x1, y1, z1, x2, y2, z2) -> boxes.add(new AABB(x1, y1, z1, x2, y2, z2)));
        return boxes;
    }

    /** The cell index on the axis that holds the coordinate: -1 below the grid, the size above it. */
    protected int findIndex(Direction.Axis axis, double coord) {
        DoubleList coords = getCoords(axis);
        int low = 0;
        int high = coords.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (coord < coords.getDouble(mid)) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low - 1;
    }

    boolean isFullAt(double x, double y, double z) {
        return shape.isFullWide(findIndex(Direction.Axis.X, x), findIndex(Direction.Axis.Y, y), findIndex(Direction.Axis.Z, z));
    }

    /** The segment's first hit on this shape placed at pos; a start inside the shape hits at once. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) {
            return null;
        }
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) {
            return null;
        }
        Vec3 probe = from.add(delta.scale(0.001));
        if (isFullAt(probe.x - pos.getX(), probe.y - pos.getY(), probe.z - pos.getZ())) {
            Direction facing = Direction.getApproximateNearest((float) delta.x, (float) delta.y, (float) delta.z);
            return new BlockHitResult(probe, facing.getOpposite(), pos, true);
        }
        return AABB.clip(toAabbs(), from, to, pos);
    }

    @Override
    public String toString() {
        return "VoxelShape[" + (isEmpty() ? "EMPTY" : bounds()) + "]";
    }
}
