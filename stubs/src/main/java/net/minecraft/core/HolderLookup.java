// Stand-in of the host (Minecraft): lookups of registry entries; its Provider is passed to saving and loading.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    /** The registries that saving and loading may look entries up in. */
    interface Provider {
        /** The registry of the key; a registry this lookup doesn't hold is an error. */
        default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            throw new IllegalStateException("Missing registry: " + key);
        }
    }
}
