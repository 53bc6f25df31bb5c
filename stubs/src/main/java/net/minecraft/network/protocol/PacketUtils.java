// Stand-in of the host (Minecraft): checks that a packet is handled on the server thread.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerLevel;

public class PacketUtils {
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Packet " + packet + " handled off the server thread by " + listener);
        }
    }
}
