/*
 * Runs one particle effect from its parsed configuration. Each tick advances the emitter clock and
 * spawns particles at the steady rate, up to the configured cap. It then ages each live particle,
 * drops the ones that report expiry and re-evaluates size, tint and texture frame for the rest.
 * Spawning takes a position and direction from the first configured shape (disc, sphere, box, else
 * point) and copies speed, acceleration, drag, rotation and collision settings onto the new
 * particle. Configuration values may be numbers, expression strings or lists, and the evaluate
 * helpers turn them into floats, vectors or colours, with one Random shared by shape sampling and
 * expression evaluation.
 */
package com.lanvorio.decocraft.particles;

import com.lanvorio.decocraft.utils.molang.MolangExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.class_243;

/**
 * Holds mutable per-emitter state, so each running effect needs its own instance.
 */
public class SnowstormEmitter {
    private final SnowstormParticle particleData;
    private final List<ParticleInstance> activeParticles;
    private final Random random;
    
    /**
     * Accumulated deltaTime since construction; every emitter-level expression is evaluated
     * against this, never against a particle's age.
     */
    private float emitterAge;
    /**
     * Spawn accumulator: it grows by deltaTime and is drained by one spawn interval per spawned
     * particle, so leftover fractions carry into later ticks.
     */
    private float timeSinceLastSpawn;
    
    public SnowstormEmitter(SnowstormParticle particleData) {
        this.particleData = particleData;
        this.activeParticles = new ArrayList<>();
        this.random = new Random();
        this.emitterAge = 0.0f;
        this.timeSinceLastSpawn = 0.0f;
    }
    
    public void tick(float deltaTime, class_243 emitterPosition) {
        emitterAge += deltaTime;
        timeSinceLastSpawn += deltaTime;
        
        // Spawn new particles
        if (particleData.particleEffect.components.emitterRateSteady != null) {
            // Re-evaluated every tick with the emitter age, so an expression can change the spawn
            // frequency over time.
            float spawnRate = evaluateNumeric(particleData.particleEffect.components.emitterRateSteady.spawnRate, emitterAge);
            int maxParticles = particleData.particleEffect.components.emitterRateSteady.maxParticles;
            
            // With spawn_rate 20 the interval is 0.05, and a tick of 0.12 spawns two particles and
            // leaves 0.02 for the next tick. A rate of 0 gives an infinite interval, so nothing
            // spawns.
            float spawnInterval = 1.0f / spawnRate;
            // Both conditions are rechecked on each pass, so a long tick can spawn several
            // particles but never push the list past max_particles.
            while (timeSinceLastSpawn >= spawnInterval && activeParticles.size() < maxParticles) {
                spawnParticle(emitterPosition);
                timeSinceLastSpawn -= spawnInterval;
            }
        }
        
        // Update existing particles
        Iterator<ParticleInstance> iterator = activeParticles.iterator();
        // Particles spawned above are already in the list, so they are ticked in this same call.
        // The iterator allows removal while looping, which a for-each loop would reject with
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            ParticleInstance particle = iterator.next();
            if (!particle.tick(deltaTime)) {
                iterator.remove(); // Particle expired
            } else {
                // Appearance is recomputed only for survivors and after their tick, so expressions
                // see the advanced age.
                updateParticleAppearance(particle);
            }
        }
    }
    
    /**
     * Builds one particle: its lifetime, then its position and direction from the emitter shape,
     * then its motion and collision settings, all evaluated once against the current emitter age.
     */
    private void spawnParticle(class_243 emitterPosition) {
        // Calculate max lifetime for this particle
        float maxLifetime = 2.0f; // default
        // Evaluated once here, so each particle's lifetime is fixed at spawn; without the
        // component it stays 2.0.
        if (particleData.particleEffect.components.particleLifetimeExpression != null) {
            maxLifetime = evaluateNumeric(particleData.particleEffect.components.particleLifetimeExpression.maxLifetime, emitterAge);
        }
        
        // Calculate spawn position based on emitter shape
        class_243 spawnPosition;
        class_243 direction;
        
        // Shapes are checked in the order disc, sphere, box, and only the first present one is
        // used; the point branch also serves when no shape is set.
        if (particleData.particleEffect.components.emitterShapeDisc != null) {
            SnowstormParticle.EmitterShapeDisc shape = particleData.particleEffect.components.emitterShapeDisc;
            class_243 offset = evaluateVector3OrZero(shape.offset);
            float radius = evaluateNumeric(shape.radius, emitterAge);
            
            // Random point on the disc (or its edge when surface only)
            double angle = random.nextDouble() * 2.0 * Math.PI;
            // The square root of a uniform value spreads points evenly over the disc's area, where
            // a plain uniform distance would crowd them near the centre. The disc lies flat, with
            // its y component 0 before the offset.
            double distance = shape.surfaceOnly ? radius : Math.sqrt(random.nextDouble()) * radius;
            class_243 discOffset = new class_243(
                Math.cos(angle) * distance,
                0,
                Math.sin(angle) * distance
            );
            
            spawnPosition = emitterPosition.method_1019(offset).method_1019(discOffset);
            direction = getEmitterDirection(shape.direction, discOffset.method_1029());
            
        } else if (particleData.particleEffect.components.emitterShapeSphere != null) {
            SnowstormParticle.EmitterShapeSphere shape = particleData.particleEffect.components.emitterShapeSphere;
            class_243 offset = evaluateVector3OrZero(shape.offset);
            float radius = evaluateNumeric(shape.radius, emitterAge);
            
            // Random direction, scaled onto or into the sphere
            class_243 spherePoint = randomDirection();
            // The cube root gives even density through the volume, because volume grows with the
            // cube of the radius; with surfaceOnly every point sits exactly at the radius.
            double distance = shape.surfaceOnly ? radius : Math.cbrt(random.nextDouble()) * radius;
            class_243 sphereOffset = spherePoint.method_1021(distance);
            
            spawnPosition = emitterPosition.method_1019(offset).method_1019(sphereOffset);
            // randomDirection already returns a unit vector, so it is passed as the outward
            // direction without normalizing.
            direction = getEmitterDirection(shape.direction, spherePoint);
            
        } else if (particleData.particleEffect.components.emitterShapeBox != null) {
            SnowstormParticle.EmitterShapeBox shape = particleData.particleEffect.components.emitterShapeBox;
            class_243 offset = evaluateVector3OrZero(shape.offset);
            class_243 halfDimensions = evaluateVector3OrZero(shape.halfDimensions);
            
            class_243 boxOffset;
            // Without surfaceOnly, each axis is drawn independently across its full plus-or-minus
            // half extent.
            if (shape.surfaceOnly) {
                // Spawn on surface
                int face = random.nextInt(6);
                // u and v lie in [-1, 1) and scale the two free axes of the chosen face.
                double u = (random.nextDouble() - 0.5) * 2.0;
                double v = (random.nextDouble() - 0.5) * 2.0;
                
                // Faces 0 to 5 pin x, then y, then z to plus and then minus their half extent.
                // With half dimensions [1, 2, 3], face 3 puts y at -2, with x within ±1 and z
                // within ±3.
                boxOffset = switch (face) {
                    case 0 -> new class_243(halfDimensions.field_1352, v * halfDimensions.field_1351, u * halfDimensions.field_1350);
                    case 1 -> new class_243(-halfDimensions.field_1352, v * halfDimensions.field_1351, u * halfDimensions.field_1350);
                    case 2 -> new class_243(u * halfDimensions.field_1352, halfDimensions.field_1351, v * halfDimensions.field_1350);
                    case 3 -> new class_243(u * halfDimensions.field_1352, -halfDimensions.field_1351, v * halfDimensions.field_1350);
                    case 4 -> new class_243(u * halfDimensions.field_1352, v * halfDimensions.field_1351, halfDimensions.field_1350);
                    default -> new class_243(u * halfDimensions.field_1352, v * halfDimensions.field_1351, -halfDimensions.field_1350);
                };
            } else {
                // Spawn in volume
                boxOffset = new class_243(
                    (random.nextDouble() - 0.5) * 2.0 * halfDimensions.field_1352,
                    (random.nextDouble() - 0.5) * 2.0 * halfDimensions.field_1351,
                    (random.nextDouble() - 0.5) * 2.0 * halfDimensions.field_1350
                );
            }
            
            spawnPosition = emitterPosition.method_1019(offset).method_1019(boxOffset);
            direction = getEmitterDirection(shape.direction, boxOffset.method_1029());
            
        } else {
            // Default to point emitter
            class_243 offset = class_243.field_1353;
            // Without a point component or offset, the particle spawns exactly at the emitter
            // position.
            if (particleData.particleEffect.components.emitterShapePoint != null && particleData.particleEffect.components.emitterShapePoint.offset != null) {
                offset = evaluateVector3(particleData.particleEffect.components.emitterShapePoint.offset, emitterAge);
            }
            
            spawnPosition = emitterPosition.method_1019(offset);
            direction = new class_243(0, 1, 0); // Default upward direction
            if (particleData.particleEffect.components.emitterShapePoint != null && particleData.particleEffect.components.emitterShapePoint.direction != null) {
                // The given direction is normalized, so only its orientation matters; its length
                // comes from the initial speed.
                direction = evaluateVector3(particleData.particleEffect.components.emitterShapePoint.direction, emitterAge).method_1029();
            }
        }
        
        ParticleInstance particle = new ParticleInstance(spawnPosition, maxLifetime);
        
        // Set initial velocity
        float initialSpeed = 0.0f;
        if (particleData.particleEffect.components.particleInitialSpeed != null) {
            initialSpeed = evaluateNumeric(particleData.particleEffect.components.particleInitialSpeed, emitterAge);
        }
        // Speed defaults to 0, and then the particle starts at rest whatever its direction.
        particle.velocity = direction.method_1021(initialSpeed);
        
        // Set acceleration
        if (particleData.particleEffect.components.particleMotionDynamic != null && particleData.particleEffect.components.particleMotionDynamic.linearAcceleration != null) {
            // This and the settings below are written only when configured; otherwise the particle
            // keeps the values ParticleInstance starts with.
            particle.acceleration = evaluateVector3(particleData.particleEffect.components.particleMotionDynamic.linearAcceleration, emitterAge);
        }
        
        // Store physics properties
        if (particleData.particleEffect.components.particleMotionDynamic != null && particleData.particleEffect.components.particleMotionDynamic.linearDragCoefficient != null) {
            particle.linearDragCoefficient = evaluateNumeric(particleData.particleEffect.components.particleMotionDynamic.linearDragCoefficient, emitterAge);
        }
        
        if (particleData.particleEffect.components.particleMotionDynamic != null && particleData.particleEffect.components.particleMotionDynamic.rotationAcceleration != null) {
            // The rotation_acceleration value is stored as rotationSpeed.
            particle.rotationSpeed = evaluateNumeric(particleData.particleEffect.components.particleMotionDynamic.rotationAcceleration, emitterAge);
        }
        
        // Store collision properties
        if (particleData.particleEffect.components.particleMotionCollision != null) {
            SnowstormParticle.ParticleMotionCollision collision = particleData.particleEffect.components.particleMotionCollision;
            // The two booleans are copied as given; the numeric settings are evaluated only when
            // present.
            particle.collisionEnabled = collision.enabled;
            particle.expireOnContact = collision.expireOnContact;
            
            if (collision.collisionDrag != null) {
                particle.collisionDrag = evaluateNumeric(collision.collisionDrag, emitterAge);
            }
            if (collision.coefficientOfRestitution != null) {
                particle.coefficientOfRestitution = evaluateNumeric(collision.coefficientOfRestitution, emitterAge);
            }
            if (collision.collisionRadius != null) {
                particle.collisionRadius = evaluateNumeric(collision.collisionRadius, emitterAge);
            }
        }
        
        activeParticles.add(particle);
    }
    
    /**
     * Refreshes size, tint and UV state from per-particle expressions, which receive the
     * particle's age, max lifetime and four stored random values, unlike the emitter-level
     * evaluations.
     */
    private void updateParticleAppearance(ParticleInstance particle) {
        // Update size
        if (particleData.particleEffect.components.particleAppearanceBillboard != null && 
            particleData.particleEffect.components.particleAppearanceBillboard.size != null) {
            // A size list contributes only its first entry, because evaluateNumeric reduces a list
            // to its first element, so [0.2, 0.4] gives 0.2.
            float size = evaluateNumeric(
                particleData.particleEffect.components.particleAppearanceBillboard.size, 
                particle.age, 
                particle.maxLifetime, 
                particle.random1, particle.random2, particle.random3, particle.random4
            );
            particle.size = size;
        }
        
        // Update color/tinting
        if (particleData.particleEffect.components.particleAppearanceTinting != null && 
            particleData.particleEffect.components.particleAppearanceTinting.color != null) {
            particle.color = evaluateColor(
                particleData.particleEffect.components.particleAppearanceTinting.color, 
                particle.age, 
                particle.maxLifetime, 
                particle.random1, particle.random2, particle.random3, particle.random4
            );
        }
        
        // Update UV coordinates/flipbook
        if (particleData.particleEffect.components.particleAppearanceBillboard != null &&
            particleData.particleEffect.components.particleAppearanceBillboard.uv != null) {
            
            SnowstormParticle.UV uvConfig = particleData.particleEffect.components.particleAppearanceBillboard.uv;
            
            // A flipbook takes precedence over static uv and uv_size, which are read only when
            // there is no flipbook.
            if (uvConfig.flipbook != null) {
                // Flipbook animation
                SnowstormParticle.Flipbook flipbook = uvConfig.flipbook;
                // max_frame is evaluated with a max lifetime of 0 and truncated toward zero, so
                // 7.9 becomes frame limit 7.
                int maxFrame = evaluateNumericInt(flipbook.maxFrame, 
                    particle.age, 
                    particle.random1, particle.random2, particle.random3, particle.random4
                );
                
                // The frame scales with the lifetime progress, so a progress of 0.5 with maxFrame
                // 8 selects frame 4.
                if (flipbook.stretchToLifetime) {
                    // Stretch animation to particle lifetime
                    particle.currentFrame = (int) (particle.getLifetimeProgress() * maxFrame);
                } else {
                    // Use frames per second
                    float fps = evaluateNumeric(flipbook.framesPerSecond, 
                        particle.age, 
                        particle.maxLifetime, 
                        particle.random1, particle.random2, particle.random3, particle.random4
                    );
                    // The cast truncates age times fps before the modulo, so age 1.25 at 10 fps
                    // with maxFrame 8 gives 12 % 9 = 3, cycling through frames 0 to 8.
                    particle.currentFrame = (int) (particle.age * fps) % (maxFrame + 1);
                }
                
            } else if (uvConfig.uv != null && uvConfig.uvSize != null) {
                // Static UV coordinates - evaluate MoLang values
                particle.uvU = evaluateUVCoordinate(uvConfig.uv, 0, particle);
                // Index 0 reads the x or width entry and index 1 the y or height entry; a missing
                // entry reads as 0.
                particle.uvV = evaluateUVCoordinate(uvConfig.uv, 1, particle);
                particle.uvWidth = evaluateUVCoordinate(uvConfig.uvSize, 0, particle);
                particle.uvHeight = evaluateUVCoordinate(uvConfig.uvSize, 1, particle);
            }
        }
    }
    
    /**
     * Returns 0 when the value is not a list or is shorter than index + 1; otherwise it evaluates
     * that one entry.
     */
    private float evaluateUVCoordinate(Object uvArray, int index, ParticleInstance particle) {
        if (uvArray instanceof List<?> uvList && index < uvList.size()) {
            Object uvValue = uvList.get(index);
            return evaluateNumeric(uvValue, particle.age, particle.maxLifetime, 
                particle.random1, particle.random2, particle.random3, particle.random4);
        }
        return 0.0f;
    }
    
    // Helper methods for evaluating MoLang expressions
    private float evaluateNumeric(Object value, float particleAge) {
        // Emitter-level form: max lifetime and the four per-particle randoms are all 0, and spawn
        // code passes the emitter age.
        return evaluateNumeric(value, particleAge, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    }
    
    /**
     * Turns a configuration value into a float: numbers directly, strings as MoLang, lists by
     * their first element.
     */
    private float evaluateNumeric(Object value, float particleAge, float maxLifetime, 
                                 float random1, float random2, float random3, float random4) {
        if (value == null) return 0.0f;
        
        if (value instanceof Number number) {
            return number.floatValue();
        } else if (value instanceof String expression) {
            // Strings go to the MoLang evaluator together with the shared Random and the
            // per-particle values.
            return MolangExpression.evaluate(expression, particleAge, maxLifetime, random, random1, random2, random3, random4);
        } else if (value instanceof List<?> list && !list.isEmpty()) {
            // Lists are reduced recursively, so [[3]] yields 3.
            return evaluateNumeric(list.get(0), particleAge, maxLifetime, random1, random2, random3, random4);
        }
        
        // Null, booleans, maps, empty lists and other types all yield 0.
        return 0.0f;
    }
    
    private int evaluateNumericInt(Object value, float particleAge, float random1, float random2, float random3, float random4) {
        return (int) evaluateNumeric(value, particleAge, 0.0f, random1, random2, random3, random4);
    }
    
    private class_243 evaluateVector3(Object value, float emitterAge) {
        // Lists shorter than three, and non-lists, give the zero vector; entries past the third
        // are ignored.
        if (value instanceof List<?> list && list.size() >= 3) {
            float x = evaluateNumeric(list.get(0), emitterAge);
            float y = evaluateNumeric(list.get(1), emitterAge);
            float z = evaluateNumeric(list.get(2), emitterAge);
            return new class_243(x, y, z);
        }
        return class_243.field_1353;
    }
    
    /**
     * Builds an RGBA array by evaluating each list entry with the particle's values; a non-list
     * gives opaque white.
     */
    private float[] evaluateColor(Object value, float particleAge, float maxLifetime, 
                                 float random1, float random2, float random3, float random4) {
        if (value instanceof List<?> list) {
            float[] color = new float[4]; // RGBA
            // Entries missing from a short list stay 0, so [1, 0.5, 0] gives alpha 0; entries past
            // the fourth are ignored.
            for (int i = 0; i < 4 && i < list.size(); i++) {
                color[i] = evaluateNumeric(list.get(i), particleAge, maxLifetime, random1, random2, random3, random4);
            }
            return color;
        }
        return new float[]{1.0f, 1.0f, 1.0f, 1.0f}; // Default white
    }
    
    /**
     * Returns the live list, so changes made by the caller affect which particles this emitter
     * ticks.
     */
    public List<ParticleInstance> getActiveParticles() {
        return activeParticles;
    }
    
    public SnowstormParticle getParticleData() {
        return particleData;
    }
    
    // Helper methods for emitter shapes
    private class_243 evaluateVector3OrZero(Object value) {
        // Guards the optional shape fields, so an absent offset or half dimension yields the zero
        // vector.
        if (value == null) return class_243.field_1353;
        return evaluateVector3(value, emitterAge);
    }
    
    /**
     * Only "outwards" and "inwards" use the sampled point; a null or any other value gives
     * straight up.
     */
    private class_243 getEmitterDirection(String directionType, class_243 normalizedOffset) {
        if (directionType == null) {
            return new class_243(0, 1, 0); // Default upward
        }
        
        // Matching is case-insensitive, so "Outwards" also selects the outward direction.
        return switch (directionType.toLowerCase()) {
            case "outwards" -> normalizedOffset; // Away from center
            case "inwards" -> normalizedOffset.method_1021(-1.0); // Toward center
            default -> new class_243(0, 1, 0); // Default upward
        };
    }
    
    /**
     * Picks a unit vector with even coverage of the sphere: the polar angle is the acos of a
     * uniform value in [-1, 1), which avoids the clustering at the poles that a uniform angle
     * would produce.
     */
    private class_243 randomDirection() {
        // Generate a random direction on sphere surface
        double theta = random.nextDouble() * 2.0 * Math.PI;
        double phi = Math.acos(2.0 * random.nextDouble() - 1.0);
        
        double sinPhi = Math.sin(phi);
        return new class_243(
            sinPhi * Math.cos(theta),
            sinPhi * Math.sin(theta),
            Math.cos(phi)
        );
    }
}
