// Stand-in of the host (Minecraft): something whose contents can be cleared.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
