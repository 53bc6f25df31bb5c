// Stand-in of the host (Minecraft): a named key binding, down while its key is held and counting its presses.
// Codes below 32 are mouse buttons (GLFW numbers them 0 to 7), the others keyboard keys (GLFW key codes).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private static final int FIRST_KEYBOARD_KEY = 32;

    private final String name;
    private final int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int key) {
        this.name = name;
        this.key = key;
        ALL.add(this);
    }

    /** A press of the key: each binding of it counts a click. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                mapping.clickCount++;
            }
        }
    }

    /** The key went down or up: each binding of it follows. */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                mapping.setDown(down);
            }
        }
    }

    /** Each binding follows whether its key is held now (back in the game from a screen). */
    public static void setAll() {
        Minecraft minecraft = Minecraft.getInstance();
        for (KeyMapping mapping : ALL) {
            mapping.setDown(mapping.key < FIRST_KEYBOARD_KEY ? minecraft.mouseHandler.isButtonDown(mapping.key)
                : minecraft.keyboardHandler.isKeyDown(mapping.key));
        }
    }

    /** Lets go of every key (a screen opened over the game). */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL) {
            mapping.release();
        }
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Takes one counted press, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    @Override
    public String toString() {
        return name;
    }
}
