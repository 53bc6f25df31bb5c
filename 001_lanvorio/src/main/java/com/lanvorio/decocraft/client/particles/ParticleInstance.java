/*
 * Holds the full state of one live particle and advances it by one time step. tick first ages the
 * particle and applies block-based expiry. In parametric mode it then integrates only rotation;
 * otherwise it integrates acceleration, drag, position and rotation, and resolves block collisions
 * axis by axis through handleCollision and isPositionSolid. tick returns false once the particle
 * should be discarded. Renderers read the results through getLifetimeProgress, getBillboardSize
 * and getDirectionForBillboard.
 */
package com.lanvorio.decocraft.client.particles;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ParticleInstance {
    public Vec3 position;
    public Vec3 velocity;
    public Vec3 acceleration;
    public Vec3 spawnPosition;
    public Vec3 emitterPosition;

    public float rotation;
    public float rotationSpeed;
    public float initialRotation;

    public float age;
    public float maxLifetime;
    public float size;
    public float sizeWidth;
    public float sizeHeight;

    public float[] color;
    public int currentFrame;

    public float uvU;
    public float uvV;
    public float uvWidth;
    public float uvHeight;

    public boolean collisionEnabled;
    public float collisionDrag;
    public float coefficientOfRestitution;
    public float collisionRadius;
    public boolean expireOnContact;
    public boolean hasCollided;

    public float linearDragCoefficient;
    public float rotationDragCoefficient;
    public float rotationAcceleration;

    public boolean useParametricMotion;
    public Object parametricPositionX;
    public Object parametricPositionY;
    public Object parametricPositionZ;
    public Object parametricRotation;

    public Vec3 direction;
    public float minSpeedThreshold;

    /**
     * Four per-particle values drawn uniformly from [0,1) at construction; nothing here changes
     * them afterwards.
     */
    public float random1;
    public float random2;
    public float random3;
    public float random4;

    public boolean useLocalSpacePosition;
    public boolean useLocalSpaceRotation;
    public boolean useLocalSpaceVelocity;

    public boolean creationEventFired;
    public boolean expirationEventFired;
    public boolean adopted;

    /**
     * Block ids as registry key strings; null disables the filter.
     */
    public List<String> expireIfInBlocks;
    public List<String> expireIfNotInBlocks;

    public List<String> collisionEvents;

    /**
     * Starts with no motion, opaque white color, unit size, full-texture UVs and collision off;
     * position and spawnPosition begin equal.
     */
    public ParticleInstance(Vec3 position, float maxLifetime) {
        this.position = position;
        this.spawnPosition = position;
        this.emitterPosition = Vec3.ZERO;
        this.velocity = Vec3.ZERO;
        this.acceleration = Vec3.ZERO;
        this.direction = Vec3.ZERO;
        this.rotation = 0.0f;
        this.rotationSpeed = 0.0f;
        this.initialRotation = 0.0f;
        this.rotationAcceleration = 0.0f;
        this.rotationDragCoefficient = 0.0f;
        this.age = 0.0f;
        this.maxLifetime = maxLifetime;
        this.size = 1.0f;
        this.sizeWidth = 1.0f;
        this.sizeHeight = 1.0f;
        this.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        this.currentFrame = 0;
        this.uvU = 0.0f;
        this.uvV = 0.0f;
        this.uvWidth = 1.0f;
        this.uvHeight = 1.0f;
        this.collisionEnabled = false;
        this.collisionDrag = 0.0f;
        this.coefficientOfRestitution = 0.0f;
        this.collisionRadius = 0.01f;
        this.expireOnContact = false;
        this.hasCollided = false;
        this.linearDragCoefficient = 0.0f;
        this.useParametricMotion = false;
        this.minSpeedThreshold = 0.01f;

        this.random1 = ThreadLocalRandom.current().nextFloat();
        this.random2 = ThreadLocalRandom.current().nextFloat();
        this.random3 = ThreadLocalRandom.current().nextFloat();
        this.random4 = ThreadLocalRandom.current().nextFloat();

        this.useLocalSpacePosition = false;
        this.useLocalSpaceRotation = false;
        this.useLocalSpaceVelocity = false;
        this.creationEventFired = false;
        this.expirationEventFired = false;
    }

    /**
     * Age is advanced before the lifetime check. With maxLifetime 1.0 and steps of 0.05, the
     * particle is dropped on about the 20th call without moving on that call.
     */
    public boolean tick(float deltaTime) {
        age += deltaTime;
        if (age >= maxLifetime) return false;

        // Block filters test the block id, as a registry key string such as minecraft:stone, at
        // the position left by the previous step. When no level is loaded, the filters are
        // skipped.
        if (expireIfInBlocks != null || expireIfNotInBlocks != null) {
            Level world = Minecraft.getInstance().level;
            if (world != null) {
                BlockPos blockPos = BlockPos.containing(position.x, position.y, position.z);
                String blockId = BuiltInRegistries.BLOCK.getKey(world.getBlockState(blockPos).getBlock()).toString();
                if (expireIfInBlocks != null && expireIfInBlocks.contains(blockId)) return false;
                if (expireIfNotInBlocks != null && !expireIfNotInBlocks.contains(blockId)) return false;
            }
        }

        // In parametric mode, position and velocity are left untouched here; only rotation is
        // integrated, and only when it would change.
        if (useParametricMotion) {
            if (rotationSpeed != 0 || rotationAcceleration != 0) {
                rotationSpeed += rotationAcceleration * deltaTime;
                if (rotationDragCoefficient > 0) {
                    rotationSpeed *= Math.max(0.0, 1.0 - rotationDragCoefficient * deltaTime);
                }
                rotation += rotationSpeed * deltaTime;
            }
            return true;
        }

        // Semi-implicit Euler: velocity takes the acceleration first, and the updated velocity
        // then moves the position.
        velocity = velocity.add(acceleration.x * deltaTime, acceleration.y * deltaTime, acceleration.z * deltaTime);

        if (linearDragCoefficient > 0) {
            // Drag removes a fraction of velocity per second, clamped at zero so that a large
            // coefficient stops the particle rather than reversing it. Coefficient 2 with step
            // 0.05 gives factor 0.9; coefficient 20 or more gives 0.
            double dragFactor = Math.max(0.0, 1.0 - linearDragCoefficient * deltaTime);
            velocity = velocity.scale(dragFactor);
        }

        Vec3 newPosition = position.add(velocity.x * deltaTime, velocity.y * deltaTime, velocity.z * deltaTime);

        // Direction is refreshed only above the speed threshold, so a slowing particle keeps its
        // last heading. Squared values avoid a square root.
        if (velocity.lengthSqr() > minSpeedThreshold * minSpeedThreshold) {
            direction = velocity.normalize();
        }

        if (collisionEnabled) {
            Level world = Minecraft.getInstance().level;
            if (world != null) {
                // handleCollision writes position itself, so this branch doesn't assign
                // newPosition.
                boolean collided = handleCollision(world, position, newPosition);
                if (collided) {
                    hasCollided = true;
                    // hasCollided is set first, and the particle returns before its rotation is
                    // integrated.
                    if (expireOnContact) return false;
                }
            } else {
                // Without a level there is nothing to collide with, so the particle moves freely.
                position = newPosition;
            }
        } else {
            position = newPosition;
        }

        rotationSpeed += rotationAcceleration * deltaTime;
        if (rotationDragCoefficient > 0) {
            rotationSpeed *= Math.max(0.0, 1.0 - rotationDragCoefficient * deltaTime);
        }
        rotation += rotationSpeed * deltaTime;
        return true;
    }

    /** Whether the particle is still leaving the solid block it started in. */
    private Boolean leavingStart;

    /**
     * Returns whether any axis was blocked. leavingStart is decided once, on the first call, from
     * the starting position. A particle spawned inside a solid shape moves freely until its next
     * position is clear, and only then collides normally. Movement is resolved per axis in X, Y, Z
     * order, each test building on the axes already accepted, so a particle hitting a floor at an
     * angle still slides along it.
     */
    private boolean handleCollision(Level world, Vec3 oldPos, Vec3 newPos) {
        if (leavingStart == null) {
            leavingStart = isPositionSolid(world, oldPos);
        }

        // Emitted from inside a block: keep flying instead of bouncing off
        // the very block it was spawned in.
        if (leavingStart) {
            if (!isPositionSolid(world, newPos)) {
                leavingStart = false;
            }
            position = newPos;
            return false;
        }

        // A blocked axis keeps its old coordinate. Its velocity component is reversed, scaled by
        // coefficientOfRestitution and then by 1 - collisionDrag; for example, vy -4 with
        // restitution 0.5 and drag 0.2 becomes 2, then 1.6.
        boolean collided = false;
        Vec3 finalPos = oldPos;

        Vec3 testPosX = new Vec3(newPos.x, oldPos.y, oldPos.z);
        if (isPositionSolid(world, testPosX)) {
            velocity = new Vec3(-velocity.x * coefficientOfRestitution, velocity.y, velocity.z);
            velocity = velocity.multiply(1.0 - collisionDrag, 1.0, 1.0);
            collided = true;
        } else {
            finalPos = new Vec3(newPos.x, finalPos.y, finalPos.z);
        }

        Vec3 testPosY = new Vec3(finalPos.x, newPos.y, oldPos.z);
        if (isPositionSolid(world, testPosY)) {
            velocity = new Vec3(velocity.x, -velocity.y * coefficientOfRestitution, velocity.z);
            velocity = velocity.multiply(1.0, 1.0 - collisionDrag, 1.0);
            collided = true;
        } else {
            finalPos = new Vec3(finalPos.x, newPos.y, finalPos.z);
        }

        Vec3 testPosZ = new Vec3(finalPos.x, finalPos.y, newPos.z);
        if (isPositionSolid(world, testPosZ)) {
            velocity = new Vec3(velocity.x, velocity.y, -velocity.z * coefficientOfRestitution);
            velocity = velocity.multiply(1.0, 1.0, 1.0 - collisionDrag);
            collided = true;
        } else {
            finalPos = new Vec3(finalPos.x, finalPos.y, newPos.z);
        }

        position = finalPos;
        return collided;
    }

    /**
     * Tests a single point against the block's collision shape in block-local coordinates, with
     * inclusive boundaries. Air and empty shapes count as open. The shape's overall bounds reject
     * most points before each box is checked.
     */
    private boolean isPositionSolid(Level world, Vec3 pos) {
        BlockPos blockPos = BlockPos.containing(pos.x, pos.y, pos.z);
        BlockState state = world.getBlockState(blockPos);
        if (state.isAir()) return false;

        VoxelShape shape = state.getCollisionShape(world, blockPos);
        if (shape.isEmpty()) return false;

        double x = pos.x - blockPos.getX();
        double y = pos.y - blockPos.getY();
        double z = pos.z - blockPos.getZ();

        double[] boxes = BOXES.computeIfAbsent(shape, ParticleInstance::boxesOf);
        if (x < boxes[0] || x > boxes[3] ||
            y < boxes[1] || y > boxes[4] ||
            z < boxes[2] || z > boxes[5]) return false;
        for (int i = 6; i < boxes.length; i += 6) {
            if (x >= boxes[i]     && x <= boxes[i + 3] &&
                y >= boxes[i + 1] && y <= boxes[i + 4] &&
                z >= boxes[i + 2] && z <= boxes[i + 5]) return true;
        }
        return false;
    }

    /** Flattened [minX,minY,minZ,maxX,maxY,maxZ, boxes...], overall bounds first. */
    private static final Map<VoxelShape, double[]> BOXES =
            new WeakHashMap<>();

    /**
     * Flattens a shape into six doubles for the overall bounds, followed by six per box; for
     * example, a shape of two boxes gives an array of 18. Results are cached in BOXES per shape.
     */
    private static double[] boxesOf(VoxelShape shape) {
        List<AABB> list = shape.toAabbs();
        AABB bounds = shape.bounds();
        double[] out = new double[6 + list.size() * 6];
        out[0] = bounds.minX;
        out[1] = bounds.minY;
        out[2] = bounds.minZ;
        out[3] = bounds.maxX;
        out[4] = bounds.maxY;
        out[5] = bounds.maxZ;
        for (int i = 0; i < list.size(); i++) {
            AABB b = list.get(i);
            int o = 6 + i * 6;
            out[o]     = b.minX;
            out[o + 1] = b.minY;
            out[o + 2] = b.minZ;
            out[o + 3] = b.maxX;
            out[o + 4] = b.maxY;
            out[o + 5] = b.maxZ;
        }
        return out;
    }

    /**
     * Fraction of lifetime used, capped at 1; age 1.5 of 2.0 gives 0.75.
     */
    public float getLifetimeProgress() {
        return Math.min(age / maxLifetime, 1.0f);
    }

    /**
     * Separate width and height win if either differs from 1; otherwise the uniform size is used
     * for both. So a width and height of exactly 1 with size 3 yield 3 by 3.
     */
    public float[] getBillboardSize() {
        if (sizeWidth != 1.0f || sizeHeight != 1.0f) {
            return new float[]{sizeWidth, sizeHeight};
        }
        return new float[]{size, size};
    }

    /**
     * Uses the current velocity's heading when speed is above the threshold, and otherwise the
     * last stored direction. Returns null if the particle has never moved fast enough, so callers
     * must handle null.
     */
    public Vec3 getDirectionForBillboard() {
        double speed = velocity.length();
        if (speed > minSpeedThreshold) {
            return velocity.normalize();
        }
        return direction.lengthSqr() > 0 ? direction : null;
    }
}
