// Stand-in of the host (Minecraft): told of the new resource manager each time the resources load.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
