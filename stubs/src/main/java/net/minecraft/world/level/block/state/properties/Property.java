// Stand-in of the host (Minecraft): a named block-state property with a fixed list of possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    /** The possible values, in the order the states are built and cycled. */
    public abstract List<T> getPossibleValues();

    /** The value as it is written in a state string, e.g. {@code north}. */
    public abstract String getName(T value);

    /** The value written as {@code name}, or empty when there is none. */
    public abstract Optional<T> getValue(String name);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + clazz + ", values=" + getPossibleValues() + "}";
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Property<?> other && clazz.equals(other.clazz) && name.equals(other.name)
            && getPossibleValues().equals(other.getPossibleValues());
    }

    @Override
    public int hashCode() {
        return 31 * (31 * clazz.hashCode() + name.hashCode()) + getPossibleValues().hashCode();
    }
}
