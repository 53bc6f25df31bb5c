// Stand-in of the host (Minecraft): a kind of entity.
package net.minecraft.world.entity;

public class EntityType<T> {
}
