// Stand-in of the host (Minecraft): the body poses of an entity.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    SLEEPING,
    CROUCHING
}
