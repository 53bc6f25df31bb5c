// Stand-in of the host (Minecraft): a grid of filled and empty cells, the inside of a VoxelShape.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public abstract class DiscreteVoxelShape {
    protected final int xSize;
    protected final int ySize;
    protected final int zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        if (xSize < 0 || ySize < 0 || zSize < 0) {
            throw new IllegalArgumentException("Need all positive sizes: x: " + xSize + ", y: " + ySize + ", z: " + zSize);
        }
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    public abstract boolean isFull(int x, int y, int z);

    public abstract void fill(int x, int y, int z);

    public boolean isFullWide(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < xSize && y < ySize && z < zSize && isFull(x, y, z);
    }

    public boolean isEmpty() {
        return firstFull(Direction.Axis.X) >= xSize;
    }

    /** The lowest cell index on the axis that has a filled cell, or the size if none. */
    public int firstFull(Direction.Axis axis) {
        int size = getSize(axis);
        for (int i = 0; i < size; i++) {
            if (!layerEmpty(axis, i)) {
                return i;
            }
        }
        return size;
    }

    /** One past the highest cell index on the axis that has a filled cell, or 0 if none. */
    public int lastFull(Direction.Axis axis) {
        for (int i = getSize(axis) - 1; i >= 0; i--) {
            if (!layerEmpty(axis, i)) {
                return i + 1;
            }
        }
        return 0;
    }

    private boolean layerEmpty(Direction.Axis axis, int index) {
        Direction.Axis a = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis b = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        for (int i = 0; i < getSize(a); i++) {
            for (int j = 0; j < getSize(b); j++) {
                int x = axis == Direction.Axis.X ? index : i;
                int y = axis == Direction.Axis.Y ? index : a == Direction.Axis.Y ? i : j;
                int z = axis == Direction.Axis.Z ? index : j;
                if (isFull(x, y, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getSize(Direction.Axis axis) {
        return axis.choose(xSize, ySize, zSize);
    }

    public int getXSize() {
        return xSize;
    }

    public int getYSize() {
        return ySize;
    }

    public int getZSize() {
        return zSize;
    }

    /** Every filled box as cell indices, min inclusive and max exclusive; combine merges neighbouring cells. */
    public void forAllBoxes(IntLineConsumer consumer, boolean combine) {
        BitSetDiscreteVoxelShape.forAllBoxes(this, consumer, combine);
    }

    public interface IntLineConsumer {
        void consume(int x1, int y1, int z1, int x2, int y2, int z2);
    }
}
