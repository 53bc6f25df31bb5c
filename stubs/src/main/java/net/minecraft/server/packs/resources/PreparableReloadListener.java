// Stand-in of the host (Minecraft): a part of the game that reloads with the resources. The stand-in reloads at once
// on the calling thread, where the host prepares in the background and applies on the game thread.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);

    default String getName() {
        return getClass().getSimpleName();
    }
}
