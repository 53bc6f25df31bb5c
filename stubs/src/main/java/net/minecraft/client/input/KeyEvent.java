// Stand-in of the host (Minecraft): a key pressed or released: its GLFW key code, scan code and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    private static final int KEY_ESCAPE = 256;

    public boolean isEscape() {
        return key == KEY_ESCAPE;
    }
}
