// Stand-in of the host (Minecraft): a registry kept in maps; it refuses new entries once frozen.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    private final Map<Identifier, Identifier> aliases = new HashMap<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (frozen) {
            throw new IllegalStateException("Registry is already frozen (trying to add key " + entryKey + ")");
        }
        Identifier id = entryKey.identifier();
        // A duplicate value gets the same duplicate-key message here, while Minecraft throws with
        // a message naming the duplicate value.
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(id, holder);
        byValue.put(value, id);
        byNumber.add(value);
        return holder;
    }

    /** The tags loaded from the data packs: each entry is told the tags it is in, the ones before dropped. */
    public void bindTags(Map<TagKey<T>, List<Holder.Reference<T>>> tags) {
        Map<Holder.Reference<T>, List<TagKey<T>>> byHolder = new IdentityHashMap<>();
        byId.values().forEach(holder -> byHolder.put(holder, new ArrayList<>()));
        tags.forEach((tag, holders) -> holders.forEach(holder -> byHolder.get(holder).add(tag)));
        byHolder.forEach(Holder.Reference::bindTags);
    }

    public void freeze() {
        frozen = true;
    }

    private Identifier resolve(Identifier id) {
        return byId.containsKey(id) ? id : aliases.getOrDefault(id, id);
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(resolve(id));
        return holder == null ? null : holder.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(resolve(id)));
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byId.containsKey(resolve(id));
    }

    @Override
    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public int getId(T value) {
        return value == null || !byValue.containsKey(value) ? -1 : byNumber.indexOf(value);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null;
    }

    @Override
    public Set<Identifier> keySet() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public void addAlias(Identifier from, Identifier to) {
        if (!from.equals(to)) {
            aliases.putIfAbsent(from, to);
        }
    }

    @Override
    public Iterator<T> iterator() {
        return java.util.Collections.unmodifiableList(byNumber).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
