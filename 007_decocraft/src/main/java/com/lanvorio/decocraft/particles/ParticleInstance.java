/*
 * Holds the mutable state of one particle and advances it with simple Euler steps: acceleration
 * into velocity, optional linear drag, velocity into position, then rotation. tick returns false
 * once age reaches maxLifetime, or when a collision happens with expireOnContact set. When
 * collision is enabled and a client world exists, the particle moves one axis at a time in X, Y, Z
 * order against solid blocks, and the velocity is reflected and damped on each blocked axis. The
 * constructor fills only neutral defaults and four random values in [0, 1); all other settings
 * come in through the public fields.
 */
package com.lanvorio.decocraft.particles;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;

public class ParticleInstance {

    public class_243 position;
    public class_243 velocity;
    public class_243 acceleration;
    public float rotation;
    public float rotationSpeed;
    public float age;
    public float maxLifetime;

    public float size;

    // RGBA
    public float[] color;

    public int currentFrame;
    /**
     * Not set by the constructor, so they start at Java's default of 0.
     */
    public float uvU, uvV;
    public float uvWidth, uvHeight;

    public boolean collisionEnabled;
    public float collisionDrag;
    public float coefficientOfRestitution;
    public float collisionRadius;
    public boolean expireOnContact;

    public float linearDragCoefficient;

    /**
     * Drawn once per particle in [0, 1) and left unchanged by this class.
     */
    public float random1, random2, random3, random4;

    public ParticleInstance(class_243 position, float maxLifetime) {
        this.position = position;
        this.velocity = class_243.field_1353;
        this.acceleration = class_243.field_1353;
        this.rotation = 0;
        this.rotationSpeed = 0;
        this.age = 0;
        this.maxLifetime = maxLifetime;
        this.size = 1.0f;
        this.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        this.currentFrame = 0;
        this.collisionEnabled = false;
        this.collisionDrag = 0;
        this.coefficientOfRestitution = 0;
        this.collisionRadius = 0.01f;
        this.expireOnContact = false;
        this.linearDragCoefficient = 0;

        this.random1 = ThreadLocalRandom.current().nextFloat();
        this.random2 = ThreadLocalRandom.current().nextFloat();
        this.random3 = ThreadLocalRandom.current().nextFloat();
        this.random4 = ThreadLocalRandom.current().nextFloat();
    }

    public boolean tick(float deltaTime) {
        // Age is advanced before the lifetime check, so a maxLifetime of 0 expires on the first
        // tick; with maxLifetime 1.0 and steps of 0.05, the particle lives for about 20 ticks.
        this.age += deltaTime;
        if (this.age >= this.maxLifetime) {
            return false;
        }

        this.velocity = this.velocity.method_1031(
            this.acceleration.field_1352 * deltaTime,
            this.acceleration.field_1351 * deltaTime,
            this.acceleration.field_1350 * deltaTime
        );

        if (this.linearDragCoefficient > 0) {
            // Velocity is scaled by 1 - k*dt, clamped at 0 so that a large coefficient stops the
            // particle instead of reversing it; k = 2 and dt = 0.05 give a factor of 0.9.
            double dragFactor = Math.max(0, 1.0 - this.linearDragCoefficient * deltaTime);
            this.velocity = this.velocity.method_1021(dragFactor);
        }

        class_243 newPosition = this.position.method_1031(
            this.velocity.field_1352 * deltaTime,
            this.velocity.field_1351 * deltaTime,
            this.velocity.field_1350 * deltaTime
        );

        // With collision on and a world present, handleCollision writes the position itself; if
        // there is no world, the particle moves freely as if collision were off.
        if (this.collisionEnabled) {
            class_1937 world = class_310.method_1551().field_1687;
            if (world != null) {
                boolean collided = handleCollision(world, this.position, newPosition);
                // Returning here skips the rotation update, but the position from handleCollision
                // is already stored.
                if (collided && this.expireOnContact) {
                    return false;
                }
            } else {
                this.position = newPosition;
            }
        } else {
            this.position = newPosition;
        }

        // rotationSpeed is per unit of deltaTime, so 90 with dt 0.05 adds 4.5.
        this.rotation += this.rotationSpeed * deltaTime;

        return true;
    }

    /**
     * Each axis is tested from the position already resolved on the earlier axes, so a particle
     * blocked in X can still move in Y and Z. On a blocked axis the old coordinate is kept, and
     * that velocity component is negated, scaled by coefficientOfRestitution and then by 1 -
     * collisionDrag. For example, vx = 2 with restitution 0.5 and drag 0.2 becomes -0.8.
     */
    private boolean handleCollision(class_1937 world, class_243 oldPos, class_243 newPos) {
        boolean collided = false;
        class_243 finalPos = oldPos;

        class_243 testPosX = new class_243(newPos.field_1352, oldPos.field_1351, oldPos.field_1350);
        if (isPositionSolid(world, testPosX)) {
            this.velocity = new class_243(-this.velocity.field_1352 * this.coefficientOfRestitution,
                                     this.velocity.field_1351,
                                     this.velocity.field_1350);
            this.velocity = this.velocity.method_18805(1.0 - this.collisionDrag, 1.0, 1.0);
            collided = true;
        } else {
            finalPos = new class_243(newPos.field_1352, finalPos.field_1351, finalPos.field_1350);
        }

        // The Y test uses the X already resolved above but the old Z, because Z has not been
        // resolved yet.
        class_243 testPosY = new class_243(finalPos.field_1352, newPos.field_1351, oldPos.field_1350);
        if (isPositionSolid(world, testPosY)) {
            this.velocity = new class_243(this.velocity.field_1352,
                                     -this.velocity.field_1351 * this.coefficientOfRestitution,
                                     this.velocity.field_1350);
            this.velocity = this.velocity.method_18805(1.0, 1.0 - this.collisionDrag, 1.0);
            collided = true;
        } else {
            finalPos = new class_243(finalPos.field_1352, newPos.field_1351, finalPos.field_1350);
        }

        class_243 testPosZ = new class_243(finalPos.field_1352, finalPos.field_1351, newPos.field_1350);
        if (isPositionSolid(world, testPosZ)) {
            this.velocity = new class_243(this.velocity.field_1352,
                                     this.velocity.field_1351,
                                     -this.velocity.field_1350 * this.coefficientOfRestitution);
            this.velocity = this.velocity.method_18805(1.0, 1.0, 1.0 - this.collisionDrag);
            collided = true;
        } else {
            finalPos = new class_243(finalPos.field_1352, finalPos.field_1351, newPos.field_1350);
        }

        this.position = finalPos;

        return collided;
    }

    private boolean isPositionSolid(class_1937 world, class_243 pos) {
        // A point counts as solid only when the block state there passes both checks below; the
        // state is fetched once for each check.
        class_2338 blockPos = class_2338.method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
        return !world.method_8320(blockPos).method_26215() &&
               world.method_8320(blockPos).method_26212(world, blockPos);
    }

    public float getLifetimeProgress() {
        // The ratio is clamped so an age past maxLifetime still reports 1; age 0.3 with
        // maxLifetime 1.2 gives 0.25.
        return Math.min(this.age / this.maxLifetime, 1.0f);
    }
}
