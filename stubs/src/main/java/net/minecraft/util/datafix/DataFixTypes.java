// Stand-in of the host (Minecraft): the kinds of saved data the data fixer upgrades between versions.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
