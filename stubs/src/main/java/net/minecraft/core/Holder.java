// Stand-in of the host (Minecraft): a reference to a registered value.
package net.minecraft.core;

import java.util.Collection;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean isBound();

    /** A holder bound to a key in a registry; its value is set once the entry is registered. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value: " + key);
            }
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        /** Whether the entry is in the tag, as the data packs' tags bound it. */
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        /** The tags the entry is in, from the data packs' tags. */
        public void bindTags(Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }
    }
}
