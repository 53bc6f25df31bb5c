/*
 * Defines a Gson data model for Snowstorm particle JSON: a root with a format version and one
 * particle effect, whose description, named events, components and curves map onto nested static
 * classes through SerializedName keys. Members typed Object take whatever shape the JSON holds,
 * which Gson's default handling turns into Double, String, Boolean, ArrayList or Map, so readers
 * must check types at use, as eventNames does. Fields with initializers keep those values when a
 * key is missing, because Gson builds these classes through their no-argument constructors.
 * Transient fields are skipped by Gson and hold per-instance derived state, such as the cached GPU
 * eligibility.
 */
package com.lanvorio.decocraft.client.particles;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Java classes representing the structure of Snowstorm Particle JSON files.
 */
public class SnowstormParticle {

    /**
     * Kept as a raw string; nothing in this class checks or compares it.
     */
    @SerializedName("format_version")
    public String formatVersion;

    /**
     * Null when the JSON has no particle_effect key, because Gson does not reject missing fields,
     * so callers must check it before reading further.
     */
    @SerializedName("particle_effect")
    public ParticleEffect particleEffect;

    /**
     * Cached eligibility answer, where null means not yet computed. Being transient, it is neither
     * read from nor written to JSON, so every freshly parsed instance starts out null.
     */
    private transient Boolean gpu;

    /** Lazily determines whether this particle can be simulated on the GPU. */
    public boolean gpuReady() {
        // Reads the field once into a local so the null check and the return use the same value.
        Boolean g = gpu;
        if (g == null) {
            // Runs the eligibility check only on the first call for this instance and stores the
            // answer; later calls return the stored value even if the parsed fields have changed
            // since.
            g = gpu = DecoGpuParticles.eligible(this);
        }
        return g;
    }

    /**
     * Transient, so Gson leaves it alone and it starts at Integer.MIN_VALUE on every instance;
     * nothing in this class assigns it.
     */
    transient int gpuCurve = Integer.MIN_VALUE;

    /**
     * Mirrors the particle_effect object; each member stays null when its key is absent.
     */
    public static class ParticleEffect {
        public Description description;
        public Map<String, Event> events;
        public Components components;
        public Curves curves;
    }

    public static class Description {
        public String identifier;
        @SerializedName("basic_render_parameters")
        public BasicRenderParameters basicRenderParameters;
    }

    public static class BasicRenderParameters {
        public String material;
        public String texture;
        public float glow = 0.0f;
    }

    /**
     * Has no fields, so Gson skips every entry inside a curves object; only whether the object was
     * present survives parsing, as a non-null instance.
     */
    public static class Curves {
    }

    /**
     * Each member is one optional component keyed by its full name; a component missing from the
     * JSON leaves its member null, so presence checks stand in for enabled flags. Alternatives
     * such as the rate, lifetime or shape variants are separate members, and nothing here stops
     * more than one being set.
     */
    public static class Components {
        // Emitter initialization
        @SerializedName("minecraft:emitter_rate_steady")
        public EmitterRateSteady emitterRateSteady;

        @SerializedName("minecraft:emitter_rate_instant")
        public EmitterRateInstant emitterRateInstant;

        @SerializedName("minecraft:emitter_rate_manual")
        public EmitterRateManual emitterRateManual;

        @SerializedName("minecraft:emitter_lifetime_expression")
        public EmitterLifetimeExpression emitterLifetimeExpression;

        @SerializedName("minecraft:emitter_lifetime_once")
        public EmitterLifetimeOnce emitterLifetimeOnce;

        @SerializedName("minecraft:emitter_lifetime_looping")
        public EmitterLifetimeLooping emitterLifetimeLooping;

        @SerializedName("minecraft:emitter_shape_point")
        public EmitterShapePoint emitterShapePoint;

        @SerializedName("minecraft:emitter_shape_disc")
        public EmitterShapeDisc emitterShapeDisc;

        @SerializedName("minecraft:emitter_shape_sphere")
        public EmitterShapeSphere emitterShapeSphere;

        @SerializedName("minecraft:emitter_shape_box")
        public EmitterShapeBox emitterShapeBox;

        @SerializedName("minecraft:emitter_shape_entity_aabb")
        public EmitterShapeEntityAABB emitterShapeEntityAABB;

        @SerializedName("minecraft:emitter_shape_custom")
        public EmitterShapeCustom emitterShapeCustom;

        @SerializedName("minecraft:emitter_local_space")
        public EmitterLocalSpace emitterLocalSpace;

        @SerializedName("minecraft:emitter_initialization")
        public EmitterInitialization emitterInitialization;

        // Particle lifetime & lifecycle
        @SerializedName("minecraft:particle_lifetime_expression")
        public ParticleLifetimeExpression particleLifetimeExpression;

        @SerializedName("minecraft:particle_expire_if_in_blocks")
        public ParticleExpireIfInBlocks particleExpireIfInBlocks;

        @SerializedName("minecraft:particle_expire_if_not_in_blocks")
        public ParticleExpireIfNotInBlocks particleExpireIfNotInBlocks;

        // Initial speed
        @SerializedName("minecraft:particle_initial_speed")
        public Object particleInitialSpeed; // Can be array [x,y,z] or expression

        // Initial spin
        @SerializedName("minecraft:particle_initial_spin")
        public ParticleInitialSpin particleInitialSpin;

        // Motion dynamic
        @SerializedName("minecraft:particle_motion_dynamic")
        public ParticleMotionDynamic particleMotionDynamic;

        // Motion parametric
        @SerializedName("minecraft:particle_motion_parametric")
        public ParticleMotionParametric particleMotionParametric;

        // Collision
        @SerializedName("minecraft:particle_motion_collision")
        public ParticleMotionCollision particleMotionCollision;

        // Appearance
        @SerializedName("minecraft:particle_appearance_billboard")
        public ParticleAppearanceBillboard particleAppearanceBillboard;

        @SerializedName("minecraft:particle_appearance_lighting")
        public ParticleAppearanceLighting particleAppearanceLighting;

        @SerializedName("minecraft:particle_appearance_tinting")
        public ParticleAppearanceTinting particleAppearanceTinting;

        // Other
        @SerializedName("minecraft:particle_kill_plane")
        public ParticleKillPlane particleKillPlane;

        @SerializedName("minecraft:particle_lifetime_events")
        public ParticleLifetimeEvents particleLifetimeEvents;
    }

    /**
     * Both fields stay untyped: a plain name arrives as String and an inline object as a Map,
     * never as Event, because Gson's handling of Object fields does not choose Event.
     */
    public static class ParticleLifetimeEvents {
        @SerializedName("creation_event")
        public Object creationEvent; // String event name or Event object

        @SerializedName("expiration_event")
        public Object expirationEvent; // String event name or Event object
    }

    // Emitter Rate Components
    public static class EmitterRateSteady {
        /**
         * A JSON number arrives as Double and an expression as String, so code reading this field
         * and its neighbours must handle both types.
         */
        @SerializedName("spawn_rate")
        public Object spawnRate; // Can be number or expression

        @SerializedName("max_particles")
        public Object maxParticles; // Can be number or expression
    }

    public static class EmitterRateInstant {
        @SerializedName("num_particles")
        public Object numParticles; // Can be number or expression
    }

    public static class EmitterRateManual {
        @SerializedName("max_particles")
        public Object maxParticles; // Can be number or expression
    }

    // Emitter Lifetime Components
    public static class EmitterLifetimeExpression {
        @SerializedName("activation_expression")
        public Object activationExpression; // Can be number or expression

        @SerializedName("expiration_expression")
        public Object expirationExpression; // Can be number or expression
    }

    public static class EmitterLifetimeOnce {
        @SerializedName("active_time")
        public Object activeTime; // Can be number or expression
    }

    public static class EmitterLifetimeLooping {
        @SerializedName("active_time")
        public Object activeTime; // Can be number or expression

        @SerializedName("sleep_time")
        public Object sleepTime; // Can be number or expression
    }

    // Emitter Shape Components
    public static class EmitterShapePoint {
        /**
         * A JSON array arrives as a list whose elements may mix Double and String; for example [0,
         * 1.5, 0] gives 0.0, 1.5 and 0.0 as Doubles.
         */
        public Object offset; // [x, y, z] or expressions

        public Object direction; // [x, y, z], string, or omitted
    }

    public static class EmitterShapeDisc {
        public Object offset; // [x, y, z] or expressions

        public Object radius; // Number or expression

        public Object direction; // [x, y, z], string, or omitted

        @SerializedName("plane_normal")
        public Object planeNormal; // [x, y, z] or expressions

        /**
         * Stays false when the key is missing.
         */
        @SerializedName("surface_only")
        public boolean surfaceOnly = false;
    }

    public static class EmitterShapeSphere {
        public Object offset; // [x, y, z] or expressions

        public Object radius; // Number or expression

        public Object direction; // [x, y, z], string, or omitted

        @SerializedName("surface_only")
        public boolean surfaceOnly = false;
    }

    public static class EmitterShapeBox {
        public Object offset; // [x, y, z] or expressions

        @SerializedName("half_dimensions")
        public Object halfDimensions; // [x, y, z] or expressions

        public Object direction; // [x, y, z], string, or omitted

        @SerializedName("surface_only")
        public boolean surfaceOnly = false;
    }

    public static class EmitterShapeEntityAABB {
        public Object offset; // [x, y, z] or expressions

        public Object direction; // [x, y, z], string, or omitted

        @SerializedName("surface_only")
        public boolean surfaceOnly = false;
    }

    public static class EmitterShapeCustom {
        public Object offset; // [x, y, z] or expressions

        public Object direction; // [x, y, z], string, or omitted
    }

    /**
     * All three flags default to false, so an empty local-space object behaves the same as setting
     * each one to false.
     */
    public static class EmitterLocalSpace {
        public boolean position = false;

        public boolean rotation = false;

        public boolean velocity = false;
    }

    public static class EmitterInitialization {
        /**
         * Typed String, unlike most expression fields here, so a JSON array or object in this slot
         * makes the parse throw, which the loader catches and reports as a null result.
         */
        @SerializedName("creation_expression")
        public String creationExpression; // Expression executed once at creation

        @SerializedName("per_update_expression")
        public String perUpdateExpression; // Expression executed every update
    }

    // Particle Lifetime & Lifecycle Components
    public static class ParticleLifetimeExpression {
        @SerializedName("max_lifetime")
        public Object maxLifetime; // Can be number or expression

        @SerializedName("expiration_expression")
        public Object expirationExpression; // Can be number or expression
    }

    public static class ParticleExpireIfInBlocks {
        /**
         * Null when the key is missing; an empty array gives an empty list.
         */
        public java.util.List<String> blocks; // Array of block names
    }

    public static class ParticleExpireIfNotInBlocks {
        public java.util.List<String> blocks; // Array of block names
    }

    // Initial Speed/Rotation Components
    public static class ParticleInitialSpin {
        public Object rotation; // Can be number/expression

        @SerializedName("rotation_rate")
        public Object rotationRate; // Can be number/expression
    }

    // Motion Components
    public static class ParticleMotionDynamic {
        @SerializedName("linear_acceleration")
        public Object linearAcceleration; // [x, y, z] or expressions

        @SerializedName("linear_drag_coefficient")
        public Object linearDragCoefficient; // Number or expression

        @SerializedName("rotation_acceleration")
        public Object rotationAcceleration; // Number or expression

        @SerializedName("rotation_drag_coefficient")
        public Object rotationDragCoefficient; // Number or expression
    }

    public static class ParticleMotionParametric {
        @SerializedName("relative_position")
        public Object relativePosition; // [x, y, z] or expressions

        public Object direction; // [x, y, z] or expressions

        public Object rotation; // Number or expression
    }

    public static class ParticleMotionCollision {
        /**
         * Starts true, so a collision component that leaves out enabled counts as on; only an
         * explicit false turns it off.
         */
        public boolean enabled = true;

        @SerializedName("collision_drag")
        public Object collisionDrag; // Number or expression

        @SerializedName("coefficient_of_restitution")
        public Object coefficientOfRestitution; // Number or expression

        @SerializedName("collision_radius")
        public Object collisionRadius; // Number or expression

        @SerializedName("expire_on_contact")
        public boolean expireOnContact = false;

        /**
         * Entries are a String or, for an inline object, a Map; eventNames gives the normalized
         * view.
         */
        public java.util.List<Object> events; // Array of event names or Event objects

        /** Event names normalized from the string-or-object entries. */
        public java.util.List<String> eventNames() {
            // Returns null rather than an empty list when events is absent, so callers can tell a
            // missing key from an empty array.
            if (events == null) return null;
            List<String> names = new ArrayList<>();
            // Example: ["hit", {"event": "bounce"}, 3] yields ["hit", "bounce"]; numbers, nulls
            // and maps without a string event value are dropped without notice.
            for (Object e : events) {
                if (e instanceof String s) names.add(s);
                else if (e instanceof Map<?, ?> m && m.get("event") instanceof String s) names.add(s);
            }
            return names;
        }
    }

    // Appearance Components
    public static class ParticleAppearanceBillboard {
        /**
         * Arrives as a list of Double or String entries; its length is not checked here.
         */
        public Object size; // [width, height] or expressions

        @SerializedName("facing_camera_mode")
        public String facingCameraMode; // lookat_xyz, lookat_y, direction_x, etc.

        public Object direction; // [x, y, z] or expressions

        @SerializedName("min_speed_threshold")
        public Object minSpeedThreshold; // Number or expression

        public UV uv;
    }

    public static class UV {
        /**
         * Primitive ints, so an omitted key leaves 0; anything dividing by these sizes has to
         * handle that case.
         */
        @SerializedName("texture_width")
        public int textureWidth;

        @SerializedName("texture_height")
        public int textureHeight;

        public Object uv; // [u, v] - can be array or expressions

        @SerializedName("uv_size")
        public Object uvSize; // [w, h] - can be array or expressions

        /**
         * Null unless the uv object contains a flipbook entry.
         */
        public Flipbook flipbook;
    }

    public static class Flipbook {
        @SerializedName("base_UV")
        public java.util.List<Object> baseUV; // [u, v]

        @SerializedName("size_UV")
        public java.util.List<Object> sizeUV; // [w, h]

        @SerializedName("step_UV")
        public java.util.List<Object> stepUV; // [u, v]

        @SerializedName("frames_per_second")
        public Object framesPerSecond;

        @SerializedName("max_frame")
        public Object maxFrame;

        /**
         * Both flags default to false when omitted.
         */
        @SerializedName("stretch_to_lifetime")
        public boolean stretchToLifetime;

        @SerializedName("loop")
        public boolean loop;
    }

    /**
     * Carries no data; a non-null instance only records that the component was present.
     */
    public static class ParticleAppearanceLighting {
        // Empty object, no properties
    }

    public static class ParticleAppearanceTinting {
        public Object color; // Can be color math, curve, or gradient

        /**
         * Parsed as an object that must itself hold a gradient key, matching the shape
         * GradientColor declares.
         */
        public GradientColor gradient; // Gradient color mapping

        public Object interpolant; // Expression for interpolation
    }

    public static class GradientColor {
        /**
         * JSON object keys always arrive as strings, so stop positions like "0.5" have to be
         * parsed back to numbers; values come in as String, Double, List or Map depending on their
         * JSON shape.
         */
        public Map<String, Object> gradient; // Map of stop positions to colors
    }

    // Other Components
    public static class ParticleKillPlane {
        /**
         * Entries arrive as Double or String; the list length is not checked.
         */
        public java.util.List<Object> plane; // [a, b, c, d] plane equation
    }

    // Curve Definition
    public static class Curve {
        public String type; // linear, bezier, bezier_chain, catmull_rom, step

        /**
         * Entries keep their JSON shape, each a Double, String or Map.
         */
        public java.util.List<Object> nodes; // Curve nodes (can be numbers, expressions, or objects)

        public Object input; // Input expression

        @SerializedName("horizontal_range")
        public Object horizontalRange; // Number or expression
    }

    // Event Definition
    public static class Event {
        public String expression; // Expression string to execute (optional)

        @SerializedName("particle_effect")
        public EventParticleEffect particleEffect; // Spawn particle effect from event

        @SerializedName("sound_effect")
        public EventSoundEffect soundEffect; // Sound to play

        /**
         * Each element of the sequence parses as a full Event, so sequences and randomize options
         * can nest inside one another to any depth.
         */
        public EventSequence sequence; // Events to run in order

        public EventRandomize randomize; // Weighted events to pick from

        public String log; // Log message
    }

    public static class EventParticleEffect {
        public String effect; // Particle identifier

        public String type; // Event type (optional)

        @SerializedName("pre_effect_expression")
        public String preEffectExpression; // Expression executed before spawning
    }

    public static class EventSoundEffect {
        @SerializedName("event_name")
        public String eventName; // Sound identifier
    }

    public static class EventSequence {
        public java.util.List<Event> sequence; // Array of Event objects
    }

    public static class EventRandomize {
        public java.util.List<WeightedEvent> options; // Array of weighted events
    }

    public static class WeightedEvent {
        /**
         * Double for a number and String for an expression; weights are not normalized here.
         */
        public Object weight; // Number or expression

        public Event event; // Event object
    }

}
