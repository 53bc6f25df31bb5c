// Stand-in of the host (Minecraft): a message of the game protocol, handled by its listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
