// Stand-in of the host (Minecraft): a pack that both sides know by namespace, id and version.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
