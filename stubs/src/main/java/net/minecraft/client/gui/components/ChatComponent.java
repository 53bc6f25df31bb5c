// Stand-in of the host (Minecraft): the chat of the HUD. A message added is kept with the recent ones and written to
// standard output as the host writes it to its log, after "[CHAT] ".
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private static final int MAX_MESSAGES = 100;

    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(0, message);
        if (messages.size() > MAX_MESSAGES) {
            messages.remove(messages.size() - 1);
        }
        System.out.println("[CHAT] " + message.getString().replace("\r", "\\r").replace("\n", "\\n"));
    }

    /** The messages, newest first. */
    public List<Component> getRecentMessages() {
        return Collections.unmodifiableList(messages);
    }

    public void clearMessages() {
        messages.clear();
    }
}
