package com.lanvorio.decocraft.particles;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Snowstorm particle configuration loaded from JSON files
 */
public class SnowstormParticle {
    @SerializedName("format_version")
    public String formatVersion;
    
    @SerializedName("particle_effect")
    public ParticleEffect particleEffect;
    
    public static class ParticleEffect {
        public Description description;
        /**
         * Events stay as raw Gson maps and lists; nothing here gives them a type.
         */
        public Map<String, Object> events; // Using Object for flexible event structure
        public Components components;
    }
    
    public static class Description {
        public String identifier;
        
        @SerializedName("basic_render_parameters")
        public BasicRenderParameters basicRenderParameters;
    }
    
    public static class BasicRenderParameters {
        public String material;
        public String texture;
    }
    
    /**
     * Each field is one component keyed by its namespaced id. A component missing from the file
     * stays null, and the emitter checks for that before reading it.
     */
    public static class Components {
        @SerializedName("minecraft:emitter_rate_steady")
        public EmitterRateSteady emitterRateSteady;
        
        @SerializedName("minecraft:emitter_lifetime_expression")
        public EmitterLifetimeExpression emitterLifetimeExpression;
        
        @SerializedName("minecraft:emitter_shape_point")
        public EmitterShapePoint emitterShapePoint;
        
        @SerializedName("minecraft:emitter_shape_disc")
        public EmitterShapeDisc emitterShapeDisc;
        
        @SerializedName("minecraft:emitter_shape_sphere")
        public EmitterShapeSphere emitterShapeSphere;
        
        @SerializedName("minecraft:emitter_shape_box")
        public EmitterShapeBox emitterShapeBox;
        
        @SerializedName("minecraft:particle_lifetime_expression")
        public ParticleLifetimeExpression particleLifetimeExpression;
        
        /**
         * Untyped fields receive whatever Gson builds for the JSON value: a Double for numbers, a
         * String, or an ArrayList for arrays. The emitter's evaluators branch on exactly these
         * types.
         */
        @SerializedName("minecraft:particle_initial_speed")
        public Object particleInitialSpeed; // Can be number or MoLang expression
        
        @SerializedName("minecraft:particle_motion_dynamic")
        public ParticleMotionDynamic particleMotionDynamic;
        
        @SerializedName("minecraft:particle_appearance_billboard")
        public ParticleAppearanceBillboard particleAppearanceBillboard;
        
        @SerializedName("minecraft:particle_appearance_lighting")
        public ParticleAppearanceLighting particleAppearanceLighting;
        
        @SerializedName("minecraft:particle_appearance_tinting")
        public ParticleAppearanceTinting particleAppearanceTinting;
        
        @SerializedName("minecraft:particle_motion_collision")
        public ParticleMotionCollision particleMotionCollision;
    }
    
    public static class EmitterRateSteady {
        @SerializedName("spawn_rate")
        public Object spawnRate; // Number or MoLang expression
        
        /**
         * An absent max_particles leaves 0, which stops the steady-rate emitter from spawning
         * anything.
         */
        @SerializedName("max_particles")
        public int maxParticles;
    }
    
    public static class EmitterLifetimeExpression {
        @SerializedName("activation_expression")
        public Object activationExpression; // Number or MoLang expression
        
        @SerializedName("expiration_expression")
        public Object expirationExpression; // Number or MoLang expression
    }
    
    public static class EmitterShapePoint {
        public Object offset; // [x, y, z] - can be numbers or MoLang expressions
        public Object direction; // [x, y, z]
    }
    
    public static class EmitterShapeDisc {
        public Object offset; // [x, y, z]
        public Object radius; // Number or MoLang expression
        public String direction; // "outwards", "inwards", etc.
        
        /**
         * The initializer applies when the key is missing, because Gson builds these classes
         * through their implicit no-argument constructor.
         */
        @SerializedName("surface_only")
        public boolean surfaceOnly = false;
    }
    
    public static class EmitterShapeSphere {
        public Object offset; // [x, y, z]
        public Object radius; // Number or MoLang expression
        public String direction; // "outwards", "inwards", etc.
        
        @SerializedName("surface_only")
        public boolean surfaceOnly = false;
    }
    
    public static class EmitterShapeBox {
        public Object offset; // [x, y, z]
        
        @SerializedName("half_dimensions")
        public Object halfDimensions; // [x, y, z]
        
        public String direction; // "outwards", "inwards", etc.
        
        @SerializedName("surface_only")
        public boolean surfaceOnly = false;
    }
    
    public static class ParticleLifetimeExpression {
        @SerializedName("max_lifetime")
        public Object maxLifetime; // Number or MoLang expression
    }
    
    public static class ParticleMotionDynamic {
        @SerializedName("linear_acceleration")
        public Object linearAcceleration; // [x, y, z]
        
        @SerializedName("linear_drag_coefficient")
        public Object linearDragCoefficient; // Number or MoLang expression
        
        @SerializedName("rotation_acceleration")
        public Object rotationAcceleration; // Number or MoLang expression
        
        @SerializedName("rotation_drag_coefficient")
        public Object rotationDragCoefficient; // Number or MoLang expression
    }
    
    public static class ParticleAppearanceBillboard {
        public Object size; // [width, height] - can be numbers or MoLang expressions
        
        @SerializedName("facing_camera_mode")
        public String facingCameraMode;
        
        public UV uv;
    }
    
    public static class UV {
        @SerializedName("texture_width")
        public int textureWidth;
        
        @SerializedName("texture_height")
        public int textureHeight;
        
        public Object uv; // [x, y] - can be numbers or MoLang expressions
        
        @SerializedName("uv_size")
        public Object uvSize; // [width, height] - can be numbers or MoLang expressions
        
        public Flipbook flipbook;
    }
    
    public static class Flipbook {
        @SerializedName("base_UV")
        public List<Object> baseUV; // Can contain numbers or MoLang expressions
        
        @SerializedName("size_UV")
        public List<Object> sizeUV;
        
        @SerializedName("step_UV")
        public List<Object> stepUV;
        
        @SerializedName("frames_per_second")
        public Object framesPerSecond; // Number or MoLang expression
        
        @SerializedName("max_frame")
        public Object maxFrame; // Number or MoLang expression
        
        @SerializedName("stretch_to_lifetime")
        public boolean stretchToLifetime;
        
        @SerializedName("loop")
        public boolean loop;
    }
    
    /**
     * Empty on purpose: the component key is recognized, and Gson discards its contents.
     */
    public static class ParticleAppearanceLighting {
    }
    
    public static class ParticleAppearanceTinting {
        public Object color; // [r, g, b, a] - can be numbers or MoLang expressions
    }
    
    public static class ParticleMotionCollision {
        /**
         * Defaults to true, so a collision component without an "enabled" key turns collision on.
         */
        public boolean enabled = true;
        
        @SerializedName("collision_drag")
        public Object collisionDrag; // Number or MoLang expression
        
        @SerializedName("coefficient_of_restitution")
        public Object coefficientOfRestitution; // Number or MoLang expression
        
        @SerializedName("collision_radius")
        public Object collisionRadius; // Number or MoLang expression
        
        @SerializedName("expire_on_contact")
        public boolean expireOnContact = false;
    }
}
