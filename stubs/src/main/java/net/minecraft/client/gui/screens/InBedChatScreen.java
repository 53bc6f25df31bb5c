// Stand-in of the host (Minecraft): the chat shown while the player lies in bed, with a button to leave the bed;
// it closes when the player wakes up.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;

public class InBedChatScreen extends ChatScreen {
    private Button leaveBedButton;

    public InBedChatScreen(String initial, boolean isDraft) {
        super(initial, isDraft);
    }

    @Override
    protected void init() {
        super.init();
        leaveBedButton = Button.builder(Component.translatableWithFallback("multiplayer.stopSleeping", "Leave Bed"),
            button -> sendWakeUp()).bounds(width / 2 - 100, height - 40, 200, 20).build();
        addRenderableWidget(leaveBedButton);
    }

    /** Escape leaves the bed too. */
    @Override
    public void onClose() {
        sendWakeUp();
    }

    private void sendWakeUp() {
        minecraft.player.connection.send(new ServerboundPlayerCommandPacket(minecraft.player, ServerboundPlayerCommandPacket.Action.STOP_SLEEPING));
    }

    /** The player woke up: the screen goes. */
    public void onPlayerWokeUp() {
        minecraft.setScreen(null);
    }
}
