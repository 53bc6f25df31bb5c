// Stand-in of the host (Minecraft): an input with the modifier keys held with it (GLFW's bits: 1 shift).
package net.minecraft.client.input;

public interface InputWithModifiers {
    int MODIFIER_SHIFT = 1;

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & MODIFIER_SHIFT) != 0;
    }
}
