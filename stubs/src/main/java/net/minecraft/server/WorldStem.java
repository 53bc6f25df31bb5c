// Stand-in of the host (Minecraft): what a world is started from: the resources of its data packs.
package net.minecraft.server;

import net.minecraft.server.packs.resources.ResourceManager;

public record WorldStem(ResourceManager resourceManager) {
}
