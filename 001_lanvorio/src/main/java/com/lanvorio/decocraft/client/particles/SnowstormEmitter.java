/*
 * Runs one particle effect on the client: it decides when the emitter spawns, places each new
 * particle according to the configured emitter shape, and then advances, styles and expires the
 * particles every tick. Each tick first drops GPU-held particles whose time is up, then updates
 * the lifetime and loop state, spawns by the steady, instant or manual rate, and finally steps the
 * CPU-side particles. A spawned particle goes to the GPU path when the effect allows it and
 * otherwise into the CPU list, and both kinds count against the rate caps. Named events fired on
 * creation, expiration or collision can start sub-effects, whose first-tick particles are adopted
 * into this emitter's list. Numeric settings may be plain numbers, Molang strings or lists, and
 * are evaluated with either emitter-scope or per-particle variables.
 */
package com.lanvorio.decocraft.client.particles;

import com.lanvorio.decocraft.utils.molang.CurveEvaluator;
import com.lanvorio.decocraft.utils.molang.MolangExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * State changes come from tick, requestSpawn, burst, reset and the public fireEvent; the other
 * methods read that state or derive values from it.
 */
public class SnowstormEmitter {

    /**
     * Parsed effect definition; its components decide shape, rates, motion and appearance, and are
     * re-read on every spawn and tick rather than cached.
     */
    private final SnowstormParticle particleData;
    /**
     * Particles simulated on the CPU; GPU-held particles live in gpuHeld instead and never appear
     * in this list.
     */
    private final List<ParticleInstance> activeParticles;
    /**
     * One generator serves spawn placement, the emitter random slots and weighted event picks.
     */
    private final Random random;

    private float emitterAge;
    /**
     * Float.MAX_VALUE stands for no limit; only a once-lifetime sets a finite value.
     */
    private float emitterLifetime;
    /**
     * Spawn-time accumulator for the steady rate; a remainder below one interval carries over to
     * the next tick.
     */
    private float timeSinceLastSpawn;
    private boolean isActive;
    private boolean hasSpawnedInstant;
    /**
     * Spawns queued by requestSpawn and drained by the manual rate up to its particle cap.
     */
    private int manualSpawnCount;

    /**
     * Looping lifetime: the emitter alternates between an active phase of loopActiveTime and a
     * sleep phase of loopSleepTime, and loopPhaseTime counts time inside the current phase.
     */
    private float loopActiveTime;
    private float loopSleepTime;
    private boolean isInSleepPhase;
    private float loopPhaseTime;

    /**
     * Drawn once per emitter and passed to every Molang evaluation as the emitter random
     * variables, so they stay fixed for the emitter's whole life, burst and reset included.
     */
    private final float emitterRandom1;
    private final float emitterRandom2;
    private final float emitterRandom3;
    private final float emitterRandom4;

    /**
     * Position from the previous tick; the local-space delta is measured against it, and Vec3.ZERO
     * doubles as the value before any tick.
     */
    private Vec3 lastEmitterPosition;
    private float lastEmitterRotation;

    /**
     * Sub-effect particles collected while activeParticles is being iterated; they are merged at
     * the end of updateParticles.
     */
    private final List<ParticleInstance> pendingParticles;
    /**
     * Event table keyed by the short event name; an effect without events gets an empty map, so
     * lookups never meet null.
     */
    private final Map<String, SnowstormParticle.Event> events;
    /** Optional rotation applied to spawn offsets and directions; null leaves them unchanged. */
    public @Nullable UnaryOperator<Vec3> orientation;
    /** GPU slot id; -1 when unassigned. */
    int gpuId = -1;
    // expiry ages of GPU-held particles, parallel to gpuHeld; grown as needed
    private float[] gpuEnds = new float[8];
    /** When true, particles never take the GPU path (set for sub-effect emitters). */
    private boolean cpuOnly;
    /**
     * Particles handed to the GPU, kept so their expiration events can still fire; only entries
     * below gpuCount are live.
     */
    private ParticleInstance[] gpuHeld = new ParticleInstance[8];
    private int gpuCount;
    /** Yaw in radians applied to parametric relative positions; 0 when unused. */
    public float parametricYaw;
    /** While true no new particles spawn; existing ones keep updating. */
    public boolean paused;

    /**
     * Starts active with an unlimited lifetime, then lets initializeEmitterLifetime narrow that
     * from the effect's lifetime component.
     */
    public SnowstormEmitter(SnowstormParticle particleData) {
        this.particleData = particleData;
        this.activeParticles = new ArrayList<>();
        this.pendingParticles = new ArrayList<>();
        this.random = new Random();
        this.emitterAge = 0.0f;
        this.emitterLifetime = Float.MAX_VALUE;
        this.timeSinceLastSpawn = 0.0f;
        this.isActive = true;
        this.hasSpawnedInstant = false;
        this.manualSpawnCount = 0;
        this.loopActiveTime = 0.0f;
        this.loopSleepTime = 0.0f;
        this.isInSleepPhase = false;
        this.loopPhaseTime = 0.0f;

        // Initialize persistent random values for this emitter
        this.emitterRandom1 = random.nextFloat();
        this.emitterRandom2 = random.nextFloat();
        this.emitterRandom3 = random.nextFloat();
        this.emitterRandom4 = random.nextFloat();

        // Initialize position tracking
        this.lastEmitterPosition = Vec3.ZERO;
        this.lastEmitterRotation = 0.0f;

        // Initialize events
        this.events = particleData.particleEffect.events != null ?
                     particleData.particleEffect.events : Collections.emptyMap();

        // Called last, so lifetime expressions are evaluated with the emitter random values
        // already drawn.
        initializeEmitterLifetime();
    }

    /**
     * Reads the lifetime component in the order once, looping, expression; only the first one
     * present counts. Times are evaluated at age 0. With no lifetime component the emitter keeps
     * its unlimited lifetime and both loop times stay 0.
     */
    private void initializeEmitterLifetime() {
        var components = particleData.particleEffect.components;

        if (components.emitterLifetimeOnce != null) {
            emitterLifetime = evaluateNumeric(components.emitterLifetimeOnce.activeTime, 0f);
        } else if (components.emitterLifetimeLooping != null) {
            loopActiveTime = evaluateNumeric(components.emitterLifetimeLooping.activeTime, 0f);
            loopSleepTime = evaluateNumeric(components.emitterLifetimeLooping.sleepTime, 0f);
            emitterLifetime = Float.MAX_VALUE;
        } else if (components.emitterLifetimeExpression != null) {
            emitterLifetime = Float.MAX_VALUE;
        }
    }

    /**
     * Overload for emitters that have no rotation.
     */
    public void tick(float deltaTime, Vec3 emitterPosition) {
        tick(deltaTime, emitterPosition, 0f);
    }

    /**
     * Advances the emitter by deltaTime seconds. The age moves first, so the GPU purge and the
     * expiry checks see the new age. State is updated before spawning, so an emitter that has just
     * expired spawns nothing. Particles spawn before the update, so new ones are stepped in the
     * same tick. Existing particles are updated on every path, whether the emitter is paused,
     * inactive or asleep.
     */
    public void tick(float deltaTime, Vec3 emitterPosition, float emitterRotation) {
        emitterAge += deltaTime;
        purgeGpu();

        updateEmitterState(deltaTime);

        // paused: keep updating existing particles but spawn nothing
        if (paused) {
            updateParticles(deltaTime, emitterPosition, emitterRotation);
            lastEmitterPosition = emitterPosition;
            lastEmitterRotation = emitterRotation;
            return;
        }

        // Once inactive, the emitter only drains its particles; only burst or reset make it active
        // again.
        if (!isActive) {
            updateParticles(deltaTime, emitterPosition, emitterRotation);
            lastEmitterPosition = emitterPosition;
            lastEmitterRotation = emitterRotation;
            return;
        }

        // Loop phases advance only while the emitter is active and not paused.
        if (particleData.particleEffect.components.emitterLifetimeLooping != null) {
            updateLoopingState(deltaTime);

            if (isInSleepPhase) {
                updateParticles(deltaTime, emitterPosition, emitterRotation);
                lastEmitterPosition = emitterPosition;
                lastEmitterRotation = emitterRotation;
                return;
            }
        }

        spawnParticles(emitterPosition, emitterRotation);
        updateParticles(deltaTime, emitterPosition, emitterRotation);

        lastEmitterPosition = emitterPosition;
        lastEmitterRotation = emitterRotation;
    }

    /**
     * Decides whether the emitter stops. A once-lifetime stops when the age reaches the active
     * time, but not before a pending instant burst has gone out: with an active time of 0 and an
     * instant rate, the first tick still spawns the burst and the second tick stops the emitter.
     * An expiration expression stops it on any nonzero result, evaluated with the emitter age as
     * its age.
     */
    private void updateEmitterState(float deltaTime) {
        var components = particleData.particleEffect.components;
        
        if (components.emitterLifetimeOnce != null) {
            if (emitterAge >= emitterLifetime &&
                (components.emitterRateInstant == null || hasSpawnedInstant)) {
                isActive = false;
                return;
            }
        }
        
        if (components.emitterLifetimeExpression != null &&
            components.emitterLifetimeExpression.expirationExpression != null) {
            float expiration = evaluateNumeric(components.emitterLifetimeExpression.expirationExpression, emitterAge);
            if (expiration != 0f) {
                isActive = false;
            }
        }
    }

    /**
     * Switches phase when the phase time reaches its limit and restarts the phase clock at zero,
     * dropping any overshoot. Leaving sleep clears hasSpawnedInstant, so an instant rate fires
     * again on each loop. With 1 s active, 0.5 s sleep and 0.05 s ticks, the emitter spawns for
     * about 20 ticks and then sleeps for about 10.
     */
    private void updateLoopingState(float deltaTime) {
        loopPhaseTime += deltaTime;
        
        if (!isInSleepPhase) {
            if (loopPhaseTime >= loopActiveTime) {
                isInSleepPhase = true;
                loopPhaseTime = 0f;
            }
        } else {
            if (loopPhaseTime >= loopSleepTime) {
                isInSleepPhase = false;
                loopPhaseTime = 0f;
                hasSpawnedInstant = false;
            }
        }
    }

    /**
     * Applies the first rate component present, checked as steady, then instant, then manual; an
     * effect that has several uses only the first that applies. Steady and manual rates stop at
     * the evaluated cap, which counts CPU and GPU particles together.
     */
    private void spawnParticles(Vec3 emitterPosition, float emitterRotation) {
        var components = particleData.particleEffect.components;

        if (components.emitterRateSteady != null) {
            float spawnRate = evaluateNumeric(components.emitterRateSteady.spawnRate, emitterAge);
            int maxParticles = (int) evaluateNumeric(components.emitterRateSteady.maxParticles, emitterAge);

            // A zero or negative rate or cap spawns nothing and leaves the accumulator untouched.
            if (spawnRate > 0 && maxParticles > 0) {
                float spawnInterval = 1.0f / spawnRate;
                // The accumulator grows by a fixed 0.05 per call, whatever deltaTime is. With
                // spawnRate 50 the interval is 0.02: the first tick reaches 0.05 and spawns two,
                // leaving 0.01, and the next reaches 0.06 and spawns about three.
                timeSinceLastSpawn += 0.05f;

                // When the cap ends the loop, the unspent time stays in the accumulator, so spawns
                // catch up in a burst as soon as room frees up.
                while (timeSinceLastSpawn >= spawnInterval && liveCount() < maxParticles) {
                    spawnParticle(emitterPosition, emitterRotation);
                    timeSinceLastSpawn -= spawnInterval;
                }
            }
        } else if (components.emitterRateInstant != null && !hasSpawnedInstant) {
            // A zero or negative count spawns nothing but still marks the burst as done.
            int numParticles = (int) evaluateNumeric(components.emitterRateInstant.numParticles, emitterAge);
            for (int i = 0; i < numParticles; i++) {
                spawnParticle(emitterPosition, emitterRotation);
            }
            hasSpawnedInstant = true;
        } else if (components.emitterRateManual != null && manualSpawnCount > 0) {
            // Requests beyond the cap stay queued for later ticks rather than being dropped.
            int maxParticles = (int) evaluateNumeric(components.emitterRateManual.maxParticles, emitterAge);
            while (manualSpawnCount > 0 && liveCount() < maxParticles) {
                spawnParticle(emitterPosition, emitterRotation);
                manualSpawnCount--;
            }
        }
    }

    /**
     * Adds to the queue; only a manual-rate effect ever drains it, and reset clears it.
     */
    public void requestSpawn(int count) {
        this.manualSpawnCount += count;
    }

    /**
     * Builds one particle. Its lifetime comes first, then its position and direction from the
     * first emitter shape present: disc, sphere, box, entity box, or else point. Motion, spin,
     * collision, local-space and expiry settings are then copied or evaluated at the current
     * emitter age with zeroed particle variables. Finally the particle goes to the GPU or CPU list
     * and its creation events fire.
     */
    private void spawnParticle(Vec3 emitterPosition, float emitterRotation) {
        var components = particleData.particleEffect.components;
        
        // Default lifetime of 2 seconds; probeLifetime computes the same value and must stay in
        // step with this.
        float maxLifetime = 2.0f;
        if (components.particleLifetimeExpression != null &&
            components.particleLifetimeExpression.maxLifetime != null) {
            maxLifetime = evaluateNumeric(components.particleLifetimeExpression.maxLifetime, emitterAge);
        }
        
        Vec3 spawnPosition;
        Vec3 direction;
        
        if (components.emitterShapeDisc != null) {
            var shape = components.emitterShapeDisc;
            Vec3 offset = evaluateVector3OrZero(shape.offset);
            float radius = evaluateNumeric(shape.radius, emitterAge);
            
            double angle = random.nextDouble() * 2 * Math.PI;
            // Taking the square root of a uniform value spreads points evenly over the disc's
            // area, where a plain uniform radius would crowd them at the centre. The disc lies in
            // the XZ plane.
            double r = shape.surfaceOnly ? radius : Math.sqrt(random.nextDouble()) * radius;
            
            Vec3 discOffset = new Vec3(
                Math.cos(angle) * r,
                0,
                Math.sin(angle) * r
            );
            
            spawnPosition = emitterPosition.add(offset).add(discOffset);
            // The outward direction is the normalized disc offset, so outwards and inwards push
            // along the radius.
            direction = getEmitterDirection(shape.direction, discOffset.normalize());
        } else if (components.emitterShapeSphere != null) {
            var shape = components.emitterShapeSphere;
            Vec3 offset = evaluateVector3OrZero(shape.offset);
            float radius = evaluateNumeric(shape.radius, emitterAge);
            
            // The direction is drawn first and reused for the offset, so outwards here is exactly
            // radial.
            Vec3 randomDir = randomDirection();
            // The cube root gives an even spread through the sphere's volume; surfaceOnly puts
            // every particle on the shell.
            double r = shape.surfaceOnly ? radius : Math.cbrt(random.nextDouble()) * radius;
            Vec3 sphereOffset = randomDir.scale(r);
            
            spawnPosition = emitterPosition.add(offset).add(sphereOffset);
            direction = getEmitterDirection(shape.direction, randomDir);
        } else if (components.emitterShapeBox != null) {
            var shape = components.emitterShapeBox;
            Vec3 offset = evaluateVector3OrZero(shape.offset);
            Vec3 halfDims = evaluateVector3OrZero(shape.halfDimensions);
            
            Vec3 boxOffset;
            if (shape.surfaceOnly) {
                // Each of the six faces is equally likely whatever its area; u and v lie in [-1,
                // 1) and scale the two axes within the face.
                int face = random.nextInt(6);
                double u = (random.nextDouble() - 0.5) * 2;
                double v = (random.nextDouble() - 0.5) * 2;
                
                boxOffset = switch (face) {
                    case 0 -> new Vec3(halfDims.x, v * halfDims.y, u * halfDims.z);
                    case 1 -> new Vec3(-halfDims.x, v * halfDims.y, u * halfDims.z);
                    case 2 -> new Vec3(u * halfDims.x, halfDims.y, v * halfDims.z);
                    case 3 -> new Vec3(u * halfDims.x, -halfDims.y, v * halfDims.z);
                    case 4 -> new Vec3(u * halfDims.x, v * halfDims.y, halfDims.z);
                    default -> new Vec3(u * halfDims.x, v * halfDims.y, -halfDims.z);
                };
            } else {
                // Volume fill: each axis is uniform in [-half, half).
                boxOffset = new Vec3(
                    (random.nextDouble() - 0.5) * 2 * halfDims.x,
                    (random.nextDouble() - 0.5) * 2 * halfDims.y,
                    (random.nextDouble() - 0.5) * 2 * halfDims.z
                );
            }
            
            spawnPosition = emitterPosition.add(offset).add(boxOffset);
            direction = getEmitterDirection(shape.direction, boxOffset.normalize());
        } else if (components.emitterShapeEntityAABB != null) {
            var shape = components.emitterShapeEntityAABB;
            Vec3 offset = evaluateVector3OrZero(shape.offset);
            // Fixed half size of 0.5 by 1 by 0.5; no entity bounds are read here.
            Vec3 halfDims = new Vec3(0.5, 1.0, 0.5);
            
            Vec3 boxOffset;
            if (shape.surfaceOnly) {
                int face = random.nextInt(6);
                double u = (random.nextDouble() - 0.5) * 2;
                double v = (random.nextDouble() - 0.5) * 2;
                
                boxOffset = switch (face) {
                    case 0 -> new Vec3(halfDims.x, v * halfDims.y, u * halfDims.z);
                    case 1 -> new Vec3(-halfDims.x, v * halfDims.y, u * halfDims.z);
                    case 2 -> new Vec3(u * halfDims.x, halfDims.y, v * halfDims.z);
                    case 3 -> new Vec3(u * halfDims.x, -halfDims.y, v * halfDims.z);
                    case 4 -> new Vec3(u * halfDims.x, v * halfDims.y, halfDims.z);
                    default -> new Vec3(u * halfDims.x, v * halfDims.y, -halfDims.z);
                };
            } else {
                // Unlike the surface mode, the volume fill puts y in [0, 2) above the offset
                // instead of centring it on the emitter.
                boxOffset = new Vec3(
                    (random.nextDouble() - 0.5) * 2 * halfDims.x,
                    (random.nextDouble() * 2) * halfDims.y,
                    (random.nextDouble() - 0.5) * 2 * halfDims.z
                );
            }
            
            spawnPosition = emitterPosition.add(offset).add(boxOffset);
            direction = getEmitterDirection(shape.direction, boxOffset.normalize());
        } else {
            // Point shape, also used when no shape component exists: spawns at the emitter plus an
            // optional offset and moves straight up unless a direction vector is given.
            Vec3 offset = Vec3.ZERO;
            if (components.emitterShapePoint != null &&
                components.emitterShapePoint.offset != null) {
                offset = evaluateVector3(components.emitterShapePoint.offset, emitterAge);
            }
            spawnPosition = emitterPosition.add(offset);
            direction = new Vec3(0, 1, 0);
            
            if (components.emitterShapePoint != null &&
                components.emitterShapePoint.direction != null) {
                direction = evaluateVector3(components.emitterShapePoint.direction, emitterAge).normalize();
            }
        }

        // Rotate the spawn offset (around the emitter) and the direction.
        if (orientation != null) {
            // Only the offset from the emitter is rotated, so the emitter stays the pivot; the
            // direction is rotated the same way, so outward motion follows the rotation.
            spawnPosition = emitterPosition.add(orientation.apply(spawnPosition.subtract(emitterPosition)));
            direction = orientation.apply(direction);
        }

        // spawnPosition is kept apart from position because parametric motion recomputes position
        // from it on every step; emitterPosition records where the emitter stood at spawn.
        ParticleInstance particle = new ParticleInstance(spawnPosition, maxLifetime);
        particle.spawnPosition = spawnPosition;
        particle.emitterPosition = emitterPosition;

        // Apply initial speed along the emitter direction
        float initialSpeed = 0f;
        if (components.particleInitialSpeed != null) {
            initialSpeed = evaluateNumeric(components.particleInitialSpeed, emitterAge);
        }
        // Velocity is the unit direction times the evaluated speed; with no speed component the
        // particle starts at rest.
        particle.velocity = direction.scale(initialSpeed);

        // Apply initial spin
        if (components.particleInitialSpin != null) {
            if (components.particleInitialSpin.rotation != null) {
                particle.rotation = evaluateNumeric(components.particleInitialSpin.rotation, emitterAge);
                particle.initialRotation = particle.rotation;
            }
            if (components.particleInitialSpin.rotationRate != null) {
                // rotation rate is given in degrees; particles use radians
                particle.rotationSpeed = (float) Math.toRadians(
                        evaluateNumeric(components.particleInitialSpin.rotationRate, emitterAge));
            }
        }

        // Dynamic motion values are evaluated once, at spawn; later steps use the stored numbers,
        // not the expressions.
        if (components.particleMotionDynamic != null) {
            if (components.particleMotionDynamic.linearAcceleration != null) {
                particle.acceleration = evaluateVector3(components.particleMotionDynamic.linearAcceleration, emitterAge);
            }
            if (components.particleMotionDynamic.linearDragCoefficient != null) {
                particle.linearDragCoefficient = evaluateNumeric(components.particleMotionDynamic.linearDragCoefficient, emitterAge);
            }
            // Rotation acceleration is converted from degrees, like the spin rate.
            if (components.particleMotionDynamic.rotationAcceleration != null) {
                particle.rotationAcceleration = (float) Math.toRadians(
                        evaluateNumeric(components.particleMotionDynamic.rotationAcceleration, emitterAge));
            }
            if (components.particleMotionDynamic.rotationDragCoefficient != null) {
                particle.rotationDragCoefficient = evaluateNumeric(components.particleMotionDynamic.rotationDragCoefficient, emitterAge);
            }
        }
        
        // Parametric motion keeps the raw expressions, because updateParametricPosition
        // re-evaluates them on every step with the particle's own age and random slots.
        if (components.particleMotionParametric != null) {
            particle.useParametricMotion = true;
            particle.parametricPositionX = components.particleMotionParametric.relativePosition;
            particle.parametricRotation = components.particleMotionParametric.rotation;
        }
        
        if (components.particleMotionCollision != null) {
            var collision = components.particleMotionCollision;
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
            if (collision.events != null) {
                // events may be a single name or a list of names
                particle.collisionEvents = collision.eventNames();
            }
        }
        
        // Local-space position makes updateParticles carry the particle along as the emitter
        // moves.
        if (components.emitterLocalSpace != null) {
            particle.useLocalSpacePosition = components.emitterLocalSpace.position;
            particle.useLocalSpaceRotation = components.emitterLocalSpace.rotation;
            particle.useLocalSpaceVelocity = components.emitterLocalSpace.velocity;
        }
        
        if (components.particleAppearanceBillboard != null &&
            components.particleAppearanceBillboard.minSpeedThreshold != null) {
            particle.minSpeedThreshold = evaluateNumeric(components.particleAppearanceBillboard.minSpeedThreshold, emitterAge);
        }
        
        if (components.particleExpireIfInBlocks != null &&
            components.particleExpireIfInBlocks.blocks != null) {
            particle.expireIfInBlocks = components.particleExpireIfInBlocks.blocks;
        }
        if (components.particleExpireIfNotInBlocks != null &&
            components.particleExpireIfNotInBlocks.blocks != null) {
            particle.expireIfNotInBlocks = components.particleExpireIfNotInBlocks.blocks;
        }

        // Prefer the GPU path; otherwise simulate the particle on the CPU.
        if (!gpu(particle)) activeParticles.add(particle);
        // Creation events fire after the particle is stored. Any sub-effect particles they start
        // arrive through pendingParticles and join the list at the end of the following particle
        // update.
        fireEvent("minecraft:emitter_lifetime_events.creation_event", particle);
        if (components.particleLifetimeEvents != null) {
            fireEvents(components.particleLifetimeEvents.creationEvent, particle);
        }
    }

    /**
     * Accepts an event reference that is either one name or a list of names; non-string list
     * entries and any other type are ignored, and null fires nothing.
     */
    private void fireEvents(Object names, ParticleInstance particle) {
        if (names instanceof String s) {
            fireEvent(s, particle);
        } else if (names instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String s) fireEvent(s, particle);
            }
        }
    }

    /**
     * Steps each CPU particle in a fixed order: parametric placement, local-space carry, the
     * particle's own tick, then events and appearance. A false result from tick removes the
     * particle once its collision and expiration events have fired.
     */
    private void updateParticles(float deltaTime, Vec3 emitterPosition, float emitterRotation) {
        var components = particleData.particleEffect.components;
        var iterator = activeParticles.iterator();
        
        while (iterator.hasNext()) {
            ParticleInstance particle = iterator.next();
            
            // Parametric placement is rebuilt from spawnPosition on every step, so it overwrites
            // any earlier change to position.
            if (particle.useParametricMotion && components.particleMotionParametric != null) {
                updateParametricPosition(particle, emitterPosition);
            }
            
            // Shifts the particle by the emitter's movement since the last tick. The check on ZERO
            // skips the first tick, when there is no earlier position, and also any tick whose
            // previous position was exactly the origin.
            if (particle.useLocalSpacePosition && !lastEmitterPosition.equals(Vec3.ZERO)) {
                Vec3 emitterDelta = emitterPosition.subtract(lastEmitterPosition);
                particle.position = particle.position.add(emitterDelta);
            }
            
            // Recorded before tick, so a collision that starts during this step can be told apart
            // from one that happened earlier.
            boolean wasCollided = particle.hasCollided;

            if (!particle.tick(deltaTime)) {
                // A particle whose collision starts in the step that ends it reports its collision
                // events here, so a contact that also expires it still fires them.
                if (!wasCollided && particle.hasCollided && particle.collisionEvents != null) {
                    for (String eventName : particle.collisionEvents) {
                        fireEvent(eventName, particle);
                    }
                }

                // expiration events fire once, and never for particles adopted from sub-effects
                if (!particle.expirationEventFired && !particle.adopted) {
                    fireEvent("minecraft:emitter_lifetime_events.expiration_event", particle);
                    if (components.particleLifetimeEvents != null) {
                        fireEvents(components.particleLifetimeEvents.expirationEvent, particle);
                    }
                    particle.expirationEventFired = true;
                }

                // Removal goes through the iterator; removing from the list directly inside this
                // loop would throw ConcurrentModificationException.
                iterator.remove();
                continue;
            }
            
            if (!wasCollided && particle.hasCollided && particle.collisionEvents != null) {
                for (String eventName : particle.collisionEvents) {
                    fireEvent(eventName, particle);
                }
            }
            
            updateParticleAppearance(particle);
        }
        
        // Sub-effect particles are merged only after iteration, because fireEvent above may add
        // them while the list is being walked; their first update comes on the next tick.
        if (!pendingParticles.isEmpty()) {
            activeParticles.addAll(pendingParticles);
            pendingParticles.clear();
        }
    }

    /**
     * Places the particle at its spawn point plus the relative-position vector, evaluated with the
     * particle's own variables and turned about the Y axis by parametricYaw. For example, a
     * relative position of (1, 0, 0) with a yaw of π/2 becomes (0, 0, 1). Rotation is evaluated in
     * degrees and stored in radians, replacing the previous value on each step.
     */
    private void updateParametricPosition(ParticleInstance particle, Vec3 emitterPosition) {
        var parametric = particleData.particleEffect.components.particleMotionParametric;
        
        if (parametric.relativePosition != null) {
            Vec3 relPos = evaluateVector3ForParticle(parametric.relativePosition, particle);
            
            // A zero yaw skips the trigonometry.
            if (parametricYaw != 0) {
                double cos = Math.cos(parametricYaw);
                double sin = Math.sin(parametricYaw);
                relPos = new Vec3(
                    relPos.x * cos - relPos.z * sin,
                    relPos.y,
                    relPos.x * sin + relPos.z * cos
                );
            }
            
            particle.position = particle.spawnPosition.add(relPos);
        }
        
        if (parametric.rotation != null) {
            particle.rotation = (float) Math.toRadians(evaluateNumericForParticle(parametric.rotation, particle));
        }
    }

    /**
     * Refreshes size, color and UV from per-particle expressions. It runs after each CPU step,
     * once before a particle is handed to the GPU, and for probe particles. A missing component
     * leaves the particle's previous values in place.
     */
    private void updateParticleAppearance(ParticleInstance particle) {
        var components = particleData.particleEffect.components;
        
        if (components.particleAppearanceBillboard != null &&
            components.particleAppearanceBillboard.size != null) {
            Object sizeObj = components.particleAppearanceBillboard.size;

            // size is [width, height]; the scalar size keeps the mean of both axes
            if (sizeObj instanceof List<?> sizeList) {
                if (sizeList.size() >= 2) {
                    particle.sizeWidth = evaluateNumericForParticle(sizeList.get(0), particle);
                    particle.sizeHeight = evaluateNumericForParticle(sizeList.get(1), particle);
                    // Example: size [0.2, 0.4] gives a width of 0.2, a height of 0.4 and a size of
                    // 0.3.
                    particle.size = (particle.sizeWidth + particle.sizeHeight) / 2.0f;
                } else if (sizeList.size() == 1) {
                    // A one-element list makes the billboard square.
                    particle.size = evaluateNumericForParticle(sizeList.get(0), particle);
                    particle.sizeWidth = particle.size;
                    particle.sizeHeight = particle.size;
                }
            } else {
                // A scalar or expression string sets both axes; an empty list changes nothing.
                particle.size = evaluateNumericForParticle(sizeObj, particle);
                particle.sizeWidth = particle.size;
                particle.sizeHeight = particle.size;
            }
        }
        
        if (components.particleAppearanceTinting != null) {
            updateParticleColor(particle, components.particleAppearanceTinting);
        }
        
        if (components.particleAppearanceBillboard != null &&
            components.particleAppearanceBillboard.uv != null) {
            updateParticleUV(particle, components.particleAppearanceBillboard.uv);
        }
    }

    /**
     * Handles a gradient map or a list of up to four channels; any other form leaves the color
     * unchanged.
     */
    private void updateParticleColor(ParticleInstance particle, SnowstormParticle.ParticleAppearanceTinting tinting) {
        if (tinting.color != null) {
            Object colorObj = tinting.color;
            
            if (colorObj instanceof Map<?, ?> colorMap) {
                Map<String, Object> colorMapTyped = (Map<String, Object>) colorMap;
                if (colorMapTyped.containsKey("gradient")) {
                    Object gradientObj = colorMapTyped.get("gradient");
                    if (gradientObj instanceof Map) {
                        // The gradient is sampled at lifetime progress unless an interpolant
                        // expression is given, which then replaces it.
                        float t = particle.getLifetimeProgress();
                        if (tinting.interpolant != null) {
                            t = evaluateNumericForParticle(tinting.interpolant, particle);
                        }
                        particle.color = CurveEvaluator.evaluateColorGradient((Map<String, Object>) gradientObj, t);
                        return;
                    }
                }
            }
            
            // List colors are read channel by channel, and entries past the fourth are ignored.
            // With fewer than four entries alpha becomes 1 and missing color channels stay 0, so
            // [1, 0.5] becomes (1, 0.5, 0, 1).
            if (colorObj instanceof List<?> colorList) {
                float[] color = new float[4];
                for (int i = 0; i < 4 && i < colorList.size(); i++) {
                    color[i] = evaluateNumericForParticle(colorList.get(i), particle);
                }
                if (colorList.size() < 4) {
                    color[3] = 1.0f;
                }
                particle.color = color;
            }
        }
    }

    /**
     * A flipbook takes precedence over a fixed UV rectangle. The flipbook sets only currentFrame,
     * while the fixed form sets u, v, width and height. maxFrame is treated as the last frame
     * index, inclusive.
     */
    private void updateParticleUV(ParticleInstance particle, SnowstormParticle.UV uvConfig) {
        if (uvConfig.flipbook != null) {
            var flipbook = uvConfig.flipbook;
            int maxFrame = evaluateNumericIntForParticle(flipbook.maxFrame, particle);
            
            if (flipbook.stretchToLifetime) {
                // Stretched: the frame follows lifetime progress, so progress 0.5 with maxFrame 7
                // gives frame 3.
                particle.currentFrame = (int) (particle.getLifetimeProgress() * maxFrame);
            } else {
                float fps = evaluateNumericForParticle(flipbook.framesPerSecond, particle);
                int frame = (int) (particle.age * fps);
                
                if (flipbook.loop) {
                    // Looping wraps over maxFrame + 1 frames: age 1.3 at 10 fps gives frame 13,
                    // which with maxFrame 7 becomes 13 % 8 = 5; without looping it is clamped to
                    // 7.
                    particle.currentFrame = frame % (maxFrame + 1);
                } else {
                    particle.currentFrame = Math.min(frame, maxFrame);
                }
            }
        } else if (uvConfig.uv != null && uvConfig.uvSize != null) {
            particle.uvU = evaluateUVCoordinate(uvConfig.uv, 0, particle);
            particle.uvV = evaluateUVCoordinate(uvConfig.uv, 1, particle);
            particle.uvWidth = evaluateUVCoordinate(uvConfig.uvSize, 0, particle);
            particle.uvHeight = evaluateUVCoordinate(uvConfig.uvSize, 1, particle);
        }
    }

    /**
     * Looks an event up by the text after the last dot, so
     * minecraft:emitter_lifetime_events.creation_event resolves to creation_event and a name
     * without dots is used whole; an unknown name does nothing. The event's own effect, each
     * sequence entry's own effect and one weighted pick from its randomize options all run, in
     * that order. Sequences or randomize blocks nested inside sequence entries are not followed.
     */
    public void fireEvent(String eventName, ParticleInstance particle) {
        String[] parts = eventName.split("\\.");
        String actualEventName = parts[parts.length - 1];

        SnowstormParticle.Event event = events.get(actualEventName);
        if (event == null) return;

        if (event.particleEffect != null && event.particleEffect.effect != null) {
            spawnSubEffect(event.particleEffect, particle);
        }

        if (event.sequence != null && event.sequence.sequence != null) {
            for (SnowstormParticle.Event subEvent : event.sequence.sequence) {
                if (subEvent.particleEffect != null && subEvent.particleEffect.effect != null) {
                    spawnSubEffect(subEvent.particleEffect, particle);
                }
            }
        }

        // Weights default to 1 and are evaluated with the particle's age; the roll is uniform over
        // the total.
        if (event.randomize != null && event.randomize.options != null && !event.randomize.options.isEmpty()) {
            float totalWeight = 0;
            for (SnowstormParticle.WeightedEvent opt : event.randomize.options) {
                totalWeight += opt.weight != null ? evaluateNumeric(opt.weight, particle.age) : 1.0f;
            }

            // Example: weights 1 and 3 give a total of 4; a roll of 2.5 passes the first option at
            // 1 and picks the second at 4.
            float roll = random.nextFloat() * totalWeight;
            float cumulative = 0;
            // first option past the roll that has an effect; options without one pass the pick on
            for (SnowstormParticle.WeightedEvent opt : event.randomize.options) {
                cumulative += opt.weight != null ? evaluateNumeric(opt.weight, particle.age) : 1.0f;
                if (roll < cumulative && opt.event != null && opt.event.particleEffect != null) {
                    spawnSubEffect(opt.event.particleEffect, particle);
                    break;
                }
            }
        }

    }

    /**
     * Starts a sub-effect at the particle's position. It strips everything up to the first colon,
     * so a:b becomes b, and loads the effect from the client resource manager. It then runs a
     * throwaway emitter for one 0.05 s tick and adopts whatever particles that tick left on its
     * CPU list. That emitter is not kept, so it never spawns again.
     */
    private void spawnSubEffect(SnowstormParticle.EventParticleEffect effectRef, ParticleInstance particle) {
        String effectName = effectRef.effect;
        if (effectName.contains(":")) {
            effectName = effectName.substring(effectName.indexOf(':') + 1);
        }

        Minecraft mc = Minecraft.getInstance();
        // Needs a loaded client level; without one the event does nothing.
        if (mc == null || mc.level == null) return;

        ResourceManager resourceManager = mc.getResourceManager();
        // The effect is loaded on every call; a null result for an unknown name skips the
        // sub-effect.
        SnowstormParticle subParticleData = SnowstormParticleLoader.loadParticle(resourceManager, effectName);
        if (subParticleData == null) return;

        SnowstormEmitter subEmitter = new SnowstormEmitter(subParticleData);
        subEmitter.cpuOnly = true; // sub-effect particles are adopted by this emitter, so keep them on the CPU
        // This single tick both spawns the sub-effect's particles and steps them once, and fires
        // the sub-effect's own events against its own event table.
        subEmitter.tick(0.05f, particle.position);

        // From here on, adopted particles are stepped and styled with this emitter's components,
        // not the sub-effect's.
        for (ParticleInstance p : subEmitter.getActiveParticles()) {
            // adopted particles fire no expiration or collision events
            p.adopted = true;
            p.collisionEvents = null;
            pendingParticles.add(p);
        }
    }

    /**
     * Emitter-scope evaluation: the given age is used as the age, and particle lifetime and random
     * variables are 0.
     */
    private float evaluateNumeric(Object value, float age) {
        return evaluateNumeric(value, age, 0, 0, 0, 0, 0);
    }

    /**
     * Resolves a setting to a float. Null and unknown types give 0, numbers are used directly, and
     * strings go to Molang with both particle and emitter variables. A list yields its first
     * element evaluated recursively, so [2, 5] reads as 2, and an empty list gives 0.
     */
    private float evaluateNumeric(Object value, float age, float maxLifetime,
                                  float random1, float random2, float random3, float random4) {
        if (value == null) return 0f;

        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        
        if (value instanceof String) {
            return MolangExpression.evaluate((String) value, age, maxLifetime,
                                            random1, random2, random3, random4,
                                            emitterAge, emitterLifetime,
                                            emitterRandom1, emitterRandom2, emitterRandom3, emitterRandom4);
        }
        
        if (value instanceof List<?> list) {
            if (!list.isEmpty()) {
                return evaluateNumeric(list.get(0), age, maxLifetime, random1, random2, random3, random4);
            }
        }
        
        return 0f;
    }

    /**
     * Particle-scope evaluation with the particle's own age, lifetime and random slots.
     */
    private float evaluateNumericForParticle(Object value, ParticleInstance particle) {
        return evaluateNumeric(value, particle.age, particle.maxLifetime,
                              particle.random1, particle.random2, particle.random3, particle.random4);
    }

    /**
     * Truncates toward zero, so 7.9 gives 7 and -0.5 gives 0.
     */
    private int evaluateNumericIntForParticle(Object value, ParticleInstance particle) {
        return (int) evaluateNumericForParticle(value, particle);
    }

    /**
     * Reads one entry of a UV pair; a missing index or a non-list value gives 0.
     */
    private float evaluateUVCoordinate(Object uvArray, int index, ParticleInstance particle) {
        if (uvArray instanceof List<?> list && index < list.size()) {
            return evaluateNumericForParticle(list.get(index), particle);
        }
        return 0f;
    }

    /**
     * Builds a vector from the first three list entries using emitter-scope evaluation; extra
     * entries are ignored, and shorter lists or non-list values give the zero vector.
     */
    private Vec3 evaluateVector3(Object value, float age) {
        if (value instanceof List<?> list && list.size() >= 3) {
            float x = evaluateNumeric(list.get(0), age);
            float y = evaluateNumeric(list.get(1), age);
            float z = evaluateNumeric(list.get(2), age);
            return new Vec3(x, y, z);
        }
        return Vec3.ZERO;
    }

    /**
     * Same as evaluateVector3, but with the particle's own variables.
     */
    private Vec3 evaluateVector3ForParticle(Object value, ParticleInstance particle) {
        if (value instanceof List<?> list && list.size() >= 3) {
            float x = evaluateNumericForParticle(list.get(0), particle);
            float y = evaluateNumericForParticle(list.get(1), particle);
            float z = evaluateNumericForParticle(list.get(2), particle);
            return new Vec3(x, y, z);
        }
        return Vec3.ZERO;
    }

    private Vec3 evaluateVector3OrZero(Object value) {
        if (value == null) return Vec3.ZERO;
        return evaluateVector3(value, emitterAge);
    }

    /**
     * Resolves a shape's direction setting. Null or an unknown keyword means straight up. outwards
     * and inwards, matched regardless of case, give the normalized offset or its reverse. Anything
     * else is read as a vector and normalized, falling back to up when its squared length is at
     * most 1e-9 rather than normalizing a near-zero vector.
     */
    private Vec3 getEmitterDirection(Object direction, Vec3 normalizedOffset) {
        if (direction == null) {
            return new Vec3(0, 1, 0);
        }
        
        if (direction instanceof String directionType) {
            return switch (directionType.toLowerCase()) {
                case "outwards" -> normalizedOffset;
                case "inwards" -> normalizedOffset.scale(-1);
                default -> new Vec3(0, 1, 0);
            };
        }
        
        Vec3 v = evaluateVector3(direction, emitterAge);
        return v.lengthSqr() > 1e-9 ? v.normalize() : new Vec3(0, 1, 0);
    }

    /**
     * Picks a uniform point on the unit sphere: theta is uniform around Z, and taking the acos of
     * a uniform value in [-1, 1) makes cos(phi) uniform, which avoids clustering at the poles.
     */
    private Vec3 randomDirection() {
        double theta = random.nextDouble() * 2 * Math.PI;
        double phi = Math.acos(2 * random.nextDouble() - 1);
        double sinPhi = Math.sin(phi);
        return new Vec3(
            sinPhi * Math.cos(theta),
            sinPhi * Math.sin(theta),
            Math.cos(phi)
        );
    }

    /**
     * Returns the live list itself, not a copy, so changes a caller makes are changes to the
     * emitter's particles. GPU-held particles are not in it.
     */
    public List<ParticleInstance> getActiveParticles() {
        return activeParticles;
    }

    /** Hands the particle to the GPU path; false keeps it on the CPU. */
    private boolean gpu(ParticleInstance particle) {
        // Sub-effect emitters and effects that are not GPU-ready stay on the CPU.
        if (cpuOnly || !particleData.gpuReady()) return false;
        // evaluate appearance first so the atlas UV reflects the particle's spawn state
        updateParticleAppearance(particle);
        // The particle stays on the CPU when no atlas UV exists or the GPU side refuses it; the
        // CPU update then refreshes the appearance evaluated above.
        float[] uv = SnowstormParticleRenderer.atlasUv(particle, this);
        if (uv == null || !DecoGpuParticles.spawn(this, particle, uv, SnowstormParticleRenderer.glows(this)))
            return false;
        // Both parallel arrays double together when full, for example from 8 to 16 slots.
        if (gpuCount == gpuEnds.length) {
            gpuEnds = Arrays.copyOf(gpuEnds, gpuCount * 2);
            gpuHeld = Arrays.copyOf(gpuHeld, gpuCount * 2);
        }
        // Expiry is stored as an emitter age: a particle spawned at emitter age 1.0 with a
        // lifetime of 2 expires once the emitter age reaches 3.0, which purgeGpu checks at the
        // start of a tick.
        gpuEnds[gpuCount] = emitterAge + particle.maxLifetime;
        gpuHeld[gpuCount++] = particle;
        return true;
    }

    /** Drops GPU-held particles whose lifetime has run out, expiring each one. */
    private void purgeGpu() {
        // Compacts in place and keeps the order; the test is strict, so a particle whose end
        // equals the current age is purged now.
        int kept = 0;
        for (int i = 0; i < gpuCount; i++) {
            if (gpuEnds[i] > emitterAge) {
                gpuEnds[kept] = gpuEnds[i];
                gpuHeld[kept++] = gpuHeld[i];
            } else {
                expireGpu(gpuHeld[i]);
            }
        }
        // Clears the freed tail so expired particles are no longer held.
        for (int i = kept; i < gpuCount; i++) gpuHeld[i] = null;
        gpuCount = kept;
    }

    /**
     * Mirrors the CPU expiry path for a particle the CPU never stepped. It returns early when the
     * effect has no events at all, since fireEvent could match nothing.
     */
    private void expireGpu(ParticleInstance particle) {
        // same guards as the CPU expiration path
        if (events.isEmpty() || particle.adopted || particle.expirationEventFired) return;

        // The flight tick is the last whole 1/20 s step of the lifetime: a lifetime of 2 gives
        // ceil(40 - 0.0001) - 1 = 39. The 0.0001 keeps a float result such as 40.000001 from
        // rounding up to 41, and max(0, ...) keeps a zero lifetime at tick 0.
        var components = particleData.particleEffect.components;
        // bring the particle to its last simulated tick before firing its expiration events
        DecoGpuParticles.flight(particle, Math.max(0, Math.ceil(particle.maxLifetime * 20 - 1e-4) - 1));
        fireEvent("minecraft:emitter_lifetime_events.expiration_event", particle);
        if (components.particleLifetimeEvents != null) {
            fireEvents(components.particleLifetimeEvents.expirationEvent, particle);
        }
        particle.expirationEventFired = true;
    }

    /**
     * Evaluates the render state (billboard size, atlas UV, color) of a particle with the
     * given age, lifetime and random slots without simulating it; null when no atlas UV exists.
     */
    float @Nullable [] probeLook(float age, float lifetime, float[] randoms) {
        // Probe particles sit at the last emitter position and are never added to any list.
        ParticleInstance p = new ParticleInstance(lastEmitterPosition, lifetime);
        // The caller must pass at least four random values; they fill the particle random
        // variables that appearance expressions read.
        p.age = age;
        p.random1 = randoms[0];
        p.random2 = randoms[1];
        p.random3 = randoms[2];
        p.random4 = randoms[3];
        updateParticleAppearance(p);
        float[] uv = SnowstormParticleRenderer.atlasUv(p, this);
        if (uv == null) return null;
        float[] size = p.getBillboardSize();
        float[] c = p.color != null && p.color.length >= 4
                ? p.color : new float[] {1, 1, 1, 1};
        // Layout: width, height, four UV values, then red, green, blue and alpha; the color falls
        // back to opaque white when none was set or it has fewer than four channels.
        return new float[] {size[0], size[1], uv[0], uv[1], uv[2], uv[3],
                c[0], c[1], c[2], c[3]};
    }

    /** Particle lifetime evaluated at the current emitter age; 2 seconds by default. */
    float probeLifetime() {
        // Evaluated at the current emitter age with no particle variables, the same way
        // spawnParticle does it.
        var components = particleData.particleEffect.components;
        if (components.particleLifetimeExpression != null
                && components.particleLifetimeExpression.maxLifetime != null) {
            return evaluateNumeric(components.particleLifetimeExpression.maxLifetime, emitterAge);
        }
        return 2.0f;
    }

    /**
     * CPU and GPU particles together; the rate caps compare against this count.
     */
    private int liveCount() {
        return activeParticles.size() + gpuCount;
    }

    public boolean hasLiveParticles() {
        return !activeParticles.isEmpty() || gpuCount > 0;
    }

    public boolean hasGpuParticles() {
        return gpuCount > 0;
    }

    public SnowstormParticle getParticleData() {
        return particleData;
    }

    /**
     * Stays true after spawning ends until every CPU and GPU particle is gone, so dropping the
     * emitter once this turns false cuts no particle short.
     */
    public boolean isActive() {
        return isActive || hasLiveParticles();
    }

    /**
     * Restarts spawning from age 0 and re-reads the lifetime, keeping all existing particles,
     * queued manual spawns and the current loop phase.
     */
    public void burst() {
        emitterAge = 0f;
        timeSinceLastSpawn = 0f;
        hasSpawnedInstant = false;
        isActive = true;
        initializeEmitterLifetime();
    }

    /**
     * Full restart: drops every CPU particle, forgets the GPU-held ones and releases them on the
     * GPU side, and clears all spawn and loop state. GPU particles dropped this way fire no
     * expiration events, since expireGpu is never called for them.
     */
    public void reset() {
        activeParticles.clear();
        gpuCount = 0;
        Arrays.fill(gpuHeld, null);
        DecoGpuParticles.release(this);
        emitterAge = 0f;
        timeSinceLastSpawn = 0f;
        hasSpawnedInstant = false;
        manualSpawnCount = 0;
        isActive = true;
        isInSleepPhase = false;
        loopPhaseTime = 0f;
        initializeEmitterLifetime();
    }
}
