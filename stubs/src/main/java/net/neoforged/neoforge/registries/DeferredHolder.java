// Stand-in of the host (NeoForge): a registry entry named ahead of its registration; it resolves once its RegisterEvent has run.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    @SuppressWarnings("unchecked")
    private Registry<R> registry() {
        // The registry is searched for again on every call and no holder is cached, unlike
        // NeoForge, whose DeferredHolder binds its holder once and keeps it.
        return (Registry<R>) BuiltInRegistries.REGISTRIES.stream()
            .filter(r -> key.isFor(r.key())).findFirst()
            .orElseThrow(() -> new IllegalStateException("No registry for " + key));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        R value = registry().getValue(key.identifier());
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return (T) value;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return registry().containsKey(key.identifier());
    }

    public Identifier getId() {
        return key.identifier();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeferredHolder<?, ?> other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
