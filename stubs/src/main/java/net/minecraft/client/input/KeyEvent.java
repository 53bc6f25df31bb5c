// Stand-in of the host (Minecraft): a key pressed or released: its GLFW key code, scan code and modifier bits.
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() {
        return key == InputConstants.KEY_ESCAPE;
    }
}
