// Stand-in of the host (Minecraft): a VoxelShape over freely placed grid lines.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.Arrays;
import net.minecraft.core.Direction;

public class ArrayVoxelShape extends VoxelShape {
    private final DoubleList xs;
    private final DoubleList ys;
    private final DoubleList zs;

    protected ArrayVoxelShape(DiscreteVoxelShape shape, double[] xs, double[] ys, double[] zs) {
        this(shape, DoubleArrayList.wrap(Arrays.copyOf(xs, shape.getXSize() + 1)),
            DoubleArrayList.wrap(Arrays.copyOf(ys, shape.getYSize() + 1)),
            DoubleArrayList.wrap(Arrays.copyOf(zs, shape.getZSize() + 1)));
    }

    ArrayVoxelShape(DiscreteVoxelShape shape, DoubleList xs, DoubleList ys, DoubleList zs) {
        super(shape);
        if (shape.getXSize() + 1 != xs.size() || shape.getYSize() + 1 != ys.size() || shape.getZSize() + 1 != zs.size()) {
            throw new IllegalArgumentException("Lengths of point arrays must be consistent with the size of the VoxelShape.");
        }
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
    }

    @Override
    protected DoubleList getCoords(Direction.Axis axis) {
        return switch (axis) {
            case X -> xs;
            case Y -> ys;
            case Z -> zs;
        };
    }
}
