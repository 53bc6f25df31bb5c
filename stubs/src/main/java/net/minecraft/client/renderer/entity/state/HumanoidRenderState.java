// Stand-in of the host (Minecraft): the render state of a humanoid: crouching and riding on top of the held items.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends ArmedEntityRenderState {
    public boolean isCrouching;
    public boolean isFallFlying;
    public float attackTime;
    public float speedValue = 1.0F;
}
