// Stand-in of the host (Minecraft): the chat input: a text field at the bottom of the screen; enter sends what was
// typed (a command when it starts with a slash) and closes the screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;

    protected EditBox input;
    private final String initial;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addRenderableWidget(input);
        setFocused(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KEY_ENTER || event.key() == KEY_KP_ENTER) {
            handleChatInput(input.getValue());
            if (minecraft.screen == this) {
                minecraft.setScreen(null);
            }
            return true;
        }
        return super.keyPressed(event);
    }

    /** Sends the typed line: a command without its slash, or a chat message. */
    public void handleChatInput(String message) {
        message = message.strip();
        if (message.isEmpty() || minecraft.player == null) {
            return;
        }
        if (message.startsWith("/")) {
            minecraft.player.connection.sendCommand(message.substring(1));
        } else {
            minecraft.player.connection.sendChat(message);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
