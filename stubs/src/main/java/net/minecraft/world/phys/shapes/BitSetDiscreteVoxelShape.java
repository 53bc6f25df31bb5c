// Stand-in of the host (Minecraft): a DiscreteVoxelShape kept in a bit set.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public final class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet storage;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);
        this.storage = new BitSet(xSize * ySize * zSize);
    }

    private int getIndex(int x, int y, int z) {
        return (x * ySize + y) * zSize + z;
    }

    @Override
    public boolean isFull(int x, int y, int z) {
        return storage.get(getIndex(x, y, z));
    }

    @Override
    public void fill(int x, int y, int z) {
        storage.set(getIndex(x, y, z));
    }

    @Override
    public boolean isEmpty() {
        return storage.isEmpty();
    }

    /**
     * Walks the cells in x, y, z order; with combine, each filled cell not yet reported grows along
     * z, then y, then x as far as the cells stay filled, and that box is reported once.
     */
    static void forAllBoxes(DiscreteVoxelShape shape, DiscreteVoxelShape.IntLineConsumer consumer, boolean combine) {
        int sx = shape.getXSize();
        int sy = shape.getYSize();
        int sz = shape.getZSize();
        BitSet left = new BitSet(sx * sy * sz);
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    if (shape.isFull(x, y, z)) {
                        left.set((x * sy + y) * sz + z);
                    }
                }
            }
        }
        // Cells are visited with x outermost, then y, then z, and a box grows along z, then y,
        // then x; Minecraft visits y outermost, then x, and grows along z, then x, then y, so the
        // boxes reported, and their order, can differ from the game's.
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    if (!left.get((x * sy + y) * sz + z)) {
                        continue;
                    }
                    int x2 = x + 1;
                    int y2 = y + 1;
                    int z2 = z + 1;
                    if (combine) {
                        while (z2 < sz && allSet(left, sy, sz, x, x + 1, y, y + 1, z2, z2 + 1)) {
                            z2++;
                        }
                        while (y2 < sy && allSet(left, sy, sz, x, x + 1, y2, y2 + 1, z, z2)) {
                            y2++;
                        }
                        while (x2 < sx && allSet(left, sy, sz, x2, x2 + 1, y, y2, z, z2)) {
                            x2++;
                        }
                    }
                    for (int i = x; i < x2; i++) {
                        for (int j = y; j < y2; j++) {
                            left.clear((i * sy + j) * sz + z, (i * sy + j) * sz + z2);
                        }
                    }
                    consumer.consume(x, y, z, x2, y2, z2);
                }
            }
        }
    }

    private static boolean allSet(BitSet bits, int sy, int sz, int x1, int x2, int y1, int y2, int z1, int z2) {
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                int from = (x * sy + y) * sz;
                if (bits.nextClearBit(from + z1) < from + z2) {
                    return false;
                }
            }
        }
        return true;
    }
}
