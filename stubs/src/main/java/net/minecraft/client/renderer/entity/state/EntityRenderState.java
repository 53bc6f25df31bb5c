// Stand-in of the host (Minecraft): what an entity renderer draws from, taken from the entity once per frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

public class EntityRenderState {
    public @Nullable EntityType<?> entityType;
    public int id;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    public int lightCoords = 0xF000F0;
}
