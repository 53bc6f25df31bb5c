// Stand-in of the host (Minecraft): the server's handler of the game packets a client sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
    void handleUseItemOn(ServerboundUseItemOnPacket packet);

    void handlePickItemFromBlock(ServerboundPickItemFromBlockPacket packet);

    void handlePlayerCommand(ServerboundPlayerCommandPacket packet);
}
