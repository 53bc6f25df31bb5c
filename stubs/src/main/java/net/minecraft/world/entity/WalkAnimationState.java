// Stand-in of the host (Minecraft): how far and how fast a living entity's legs have swung, from the distance it moves each tick.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;
    private float positionScale = 1.0F;

    /** The speed moves by the factor towards the target, and the legs swing on by the speed. */
    public void update(float targetSpeed, float factor, float positionScale) {
        this.speedOld = speed;
        this.speed += (targetSpeed - speed) * factor;
        this.position += speed;
        this.positionScale = positionScale;
    }

    public void stop() {
        this.speedOld = 0.0F;
        this.speed = 0.0F;
        this.position = 0.0F;
    }

    public float speed(float partialTick) {
        return Math.min(Mth.lerp(partialTick, speedOld, speed), 1.0F);
    }

    public float position(float partialTick) {
        return (position - speed * (1.0F - partialTick)) * positionScale;
    }
}
