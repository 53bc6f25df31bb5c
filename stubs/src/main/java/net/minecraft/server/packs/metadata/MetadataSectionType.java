// Stand-in of the host (Minecraft): a named section of a pack.mcmeta file and the codec that reads it.
package net.minecraft.server.packs.metadata;

import com.mojang.serialization.Codec;

public record MetadataSectionType<T>(String name, Codec<T> codec) {
}
