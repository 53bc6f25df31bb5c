// Stand-in of the host (Minecraft): where a pack comes from, and whether it is turned on by itself.
package net.minecraft.server.packs.repository;

@FunctionalInterface
public interface PackSource {
    PackSource BUILT_IN = () -> true;

    boolean shouldAddAutomatically();
}
