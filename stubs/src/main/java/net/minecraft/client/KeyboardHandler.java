// Stand-in of the host (Minecraft): the keyboard's input: an open screen takes a key first, otherwise the key
// bindings follow it; typed characters go to the screen. It knows which keys are held.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private final Set<Integer> heldKeys = new HashSet<>();

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key went down (press) or up. */
    public void keyPress(KeyEvent event, boolean press) {
        if (press) {
            heldKeys.add(event.key());
        } else {
            heldKeys.remove(event.key());
            KeyMapping.set(event.key(), false);
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (press) {
                screen.keyPressed(event);
            }
            return;
        }
        if (press) {
            KeyMapping.click(event.key());
            KeyMapping.set(event.key(), true);
        }
    }

    public void charTyped(CharacterEvent event) {
        if (minecraft.screen != null) {
            minecraft.screen.charTyped(event);
        }
    }

    public boolean isKeyDown(int key) {
        return heldKeys.contains(key);
    }
}
