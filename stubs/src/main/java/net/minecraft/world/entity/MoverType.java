// Stand-in of the host (Minecraft): what moves an entity.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER
}
