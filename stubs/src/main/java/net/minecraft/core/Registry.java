// Stand-in of the host (Minecraft): a registry of values by id, filled while the mods load.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<T> getOptional(Identifier id);

    boolean containsKey(Identifier id);

    Identifier getKey(T value);

    int getId(T value);

    T byId(int id);

    Set<Identifier> keySet();

    void addAlias(Identifier from, Identifier to);

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }
}
