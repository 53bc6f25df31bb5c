// Stand-in of the host (Minecraft): whether a pack's format fits the game's.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD,
    TOO_NEW,
    UNKNOWN,
    COMPATIBLE;

    public boolean isCompatible() {
        return this == COMPATIBLE;
    }
}
