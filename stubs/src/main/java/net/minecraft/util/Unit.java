// Stand-in of the host (Minecraft): the one value of a result that carries nothing.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
