// Stand-in of the host (Minecraft): who opens a container.
package net.minecraft.world.entity;

public interface ContainerUser {
    LivingEntity getLivingEntity();
}
