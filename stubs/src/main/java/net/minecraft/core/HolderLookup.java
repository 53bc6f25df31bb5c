// Stand-in of the host (Minecraft): lookups of registry entries; its Provider is passed to saving and loading.
package net.minecraft.core;

public interface HolderLookup<T> {
    /** The registries that saving and loading may look entries up in. */
    interface Provider {
    }
}
