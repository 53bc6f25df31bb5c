// Stand-in of the host (Minecraft): a point given by three doubles.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
