// Stand-in of the host (Minecraft): one combination of property values of an owner (a block or a fluid).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    /** For each property and value, the state that differs from this one in that value only. */
    private Map<Property<?>, Map<Comparable<?>, S>> neighbours;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        int next = possible.indexOf(getValue(property)) + 1;
        return setValue(property, possible.get(next % possible.size()));
    }

    public Collection<Property<?>> getProperties() {
        return Collections.unmodifiableCollection(values.keySet());
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (current.equals(value)) {
            return (S) this;
        }
        S state = neighbours.get(property).get(value);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                + ", it is not an allowed value");
        }
        return state;
    }

    /** Links this state to its neighbours among all the states of its owner, keyed by their values. */
    void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> states) {
        // There is no check that the neighbours are already set, so a second call just rebuilds
        // them, while the host throws IllegalStateException when a state is populated twice.
        Map<Property<?>, Map<Comparable<?>, S>> table = new HashMap<>();
        for (Property<?> property : values.keySet()) {
            Map<Comparable<?>, S> byValue = new HashMap<>();
            for (Comparable<?> value : property.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> other = new HashMap<>(values);
                other.put(property, value);
                byValue.put(value, states.get(other));
            }
            table.put(property, byValue);
        }
        neighbours = table;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return Collections.unmodifiableMap(values);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Comparable value) {
        return property.getName() + "=" + property.getName(value);
    }

    @Override
    public String toString() {
        return values.isEmpty() ? String.valueOf(owner) : owner + values.entrySet().stream()
            .map(e -> name(e.getKey(), e.getValue()))
            .collect(Collectors.joining(",", "[", "]"));
    }
}
