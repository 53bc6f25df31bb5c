package com.lanvorio.decocraft.particles;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads effects under the decocraft namespace and keeps one static cache keyed by the bare
 * particle name.
 */
public class SnowstormParticleLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnowstormParticleLoader.class);
    private static final Gson GSON = new GsonBuilder().create();
    
    // Cache for loaded particles
    private static final Map<String, SnowstormParticle> PARTICLE_CACHE = new HashMap<>();
    
    /**
     * Load a Snowstorm particle from the resource manager
     * @param resourceManager The resource manager
     * @param particleName The particle name (without path or extension)
     * @return The loaded particle, or null if not found
     */
    public static SnowstormParticle loadParticle(class_3300 resourceManager, String particleName) {
        // Only successful parses are cached, so a missing or broken file is looked up again on
        // every call.
        if (PARTICLE_CACHE.containsKey(particleName)) {
            return PARTICLE_CACHE.get(particleName);
        }
        
        // The name "rain" resolves to the path particles/rain.particle.json under decocraft. Any
        // exception inside is logged, and null is returned.
        try {
            // Create the resource identifier
            class_2960 resourceId = class_2960.method_43902("decocraft",
                "particles/" + particleName + ".particle.json");
            
            // Get the resource
            Optional<class_3298> resource = resourceManager.method_14486(resourceId);
            if (resource.isEmpty()) {
                return null;
            }
            
            // Parse the JSON
            try (InputStream stream = resource.get().method_14482()) {
                // The reader decodes as UTF-8. Closing the stream in try-with-resources also
                // releases the stream the reader wraps.
                InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                SnowstormParticle particle = GSON.fromJson(reader, SnowstormParticle.class);
                
                if (particle != null) {
                    PARTICLE_CACHE.put(particleName, particle);
                    return particle;
                } else {
                    LOGGER.error("Failed to parse particle JSON: {}", particleName);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error loading Snowstorm particle: " + particleName, e);
        }
        
        return null;
    }
    
    /**
     * Clear the particle cache
     */
    public static void clearCache() {
        PARTICLE_CACHE.clear();
    }
    
    /**
     * Load a particle from a JSON string and cache it
     */
    public static SnowstormParticle loadFromJson(String particleName, String jsonContent) {
        // Replaces any cached entry under the same name. Gson returns null for empty input, and
        // then nothing is cached.
        try {
            SnowstormParticle particle = GSON.fromJson(jsonContent, SnowstormParticle.class);
            if (particle != null) {
                PARTICLE_CACHE.put(particleName, particle);
            }
            return particle;
        } catch (Exception e) {
            LOGGER.error("Error parsing Snowstorm particle JSON: " + particleName, e);
            return null;
        }
    }
}
