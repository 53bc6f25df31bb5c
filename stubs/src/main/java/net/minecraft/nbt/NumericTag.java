// Stand-in of the host (Minecraft): an NBT number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();

    default byte byteValue() {
        return box().byteValue();
    }

    default short shortValue() {
        return box().shortValue();
    }

    /**
     * Truncates float and double tags (-1.5 gives -1); the host floors (-2).
     */
    default int intValue() {
        return box().intValue();
    }

    default long longValue() {
        return box().longValue();
    }

    default float floatValue() {
        return box().floatValue();
    }

    default double doubleValue() {
        return box().doubleValue();
    }
}
