// Stand-in of the host (Minecraft): the side of a connection that handles the packets it receives.
package net.minecraft.network;

public interface PacketListener {
}
