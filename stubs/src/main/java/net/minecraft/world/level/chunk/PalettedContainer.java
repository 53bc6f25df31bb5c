// Stand-in of the host (Minecraft): the 16x16x16 values of a section, kept as one value until a second one
// is set, with the palette of the values it holds.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class PalettedContainer<T> {
    private static final int SIZE = 16 * 16 * 16;
    /** The value of every cell while data is null. */
    private T single;
    private Object[] data;
    /** The values held, with how many cells hold each. */
    private final Map<T, Integer> palette = new LinkedHashMap<>();

    public PalettedContainer(T initial) {
        this.single = initial;
        palette.put(initial, SIZE);
    }

    private static int index(int x, int y, int z) {
        return (y << 8 | z << 4 | x);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return data == null ? single : (T) data[index(x, y, z)];
    }

    /** Sets the value of a cell and returns the one it had. */
    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        if (old == value) {
            return old;
        }
        if (data == null) {
            data = new Object[SIZE];
            Arrays.fill(data, single);
            single = null;
        }
        data[index(x, y, z)] = value;
        palette.merge(value, 1, Integer::sum);
        palette.computeIfPresent(old, (k, n) -> n == 1 ? null : n - 1);
        return old;
    }

    /** Whether a value that passes the test may be held; false means none is. */
    public boolean maybeHas(Predicate<T> predicate) {
        for (T value : palette.keySet()) {
            if (predicate.test(value)) {
                return true;
            }
        }
        return false;
    }
}
