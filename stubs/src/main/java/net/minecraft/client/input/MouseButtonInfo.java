// Stand-in of the host (Minecraft): which mouse button (GLFW number: 0 left, 1 right, 2 middle) with which modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
