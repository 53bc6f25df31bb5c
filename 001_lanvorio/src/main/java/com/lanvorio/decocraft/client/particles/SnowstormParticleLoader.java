/*
 * Turns particle names into parsed SnowstormParticle objects by reading
 * decocraft:particles/<name>.particle.json from a ResourceManager and parsing it with one shared
 * Gson instance. Results go into a static map keyed by name that also remembers failures as null
 * entries, so a missing or broken file is read only once until clearCache empties the map.
 * loadFromJson fills the same map from a string, so a later loadParticle call for that name
 * returns the string-parsed result without touching resources.
 */
package com.lanvorio.decocraft.client.particles;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and parses Snowstorm particle JSON files.
 */
public class SnowstormParticleLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnowstormParticleLoader.class);
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Maps a name to its parsed result or to null; containsKey, not a null check, is what tells a
     * remembered failure from a name never tried.
     */
    private static final Map<String, SnowstormParticle> PARTICLE_CACHE = new HashMap<>();

    /**
     * Loads a particle definition from a resource manager.
     * @param resourceManager The resource manager
     * @param particleName The particle name (without namespace, without .particle.json extension)
     * @return The parsed particle definition, or null if loading failed
     */
    public static SnowstormParticle loadParticle(ResourceManager resourceManager, String particleName) {
        if (PARTICLE_CACHE.containsKey(particleName)) {
            return PARTICLE_CACHE.get(particleName);
        }

        try {
            // Example: "snow" becomes decocraft:particles/snow.particle.json.
            Identifier resourceId = Identifier.fromNamespaceAndPath("decocraft", "particles/" + particleName + ".particle.json");
            Optional<Resource> resource = resourceManager.getResource(resourceId);

            if (resource.isEmpty()) {
                PARTICLE_CACHE.put(particleName, null);
                return null;
            }

            try (InputStream stream = resource.get().open()) {
                InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                SnowstormParticle particle = GSON.fromJson(reader, SnowstormParticle.class);

                // A null parse result falls through to the tail below and is cached as a failure,
                // just like an exception.
                if (particle != null) {
                    PARTICLE_CACHE.put(particleName, particle);
                    return particle;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error loading Snowstorm particle: " + particleName, e);
        }

        PARTICLE_CACHE.put(particleName, null);
        return null;
    }

    /**
     * Clears the particle cache.
     */
    public static void clearCache() {
        // Also forgets remembered failures, so the next loadParticle call for those names reads
        // the resources again.
        PARTICLE_CACHE.clear();
    }

    /**
     * Loads a particle definition directly from a JSON string.
     * @param particleName The particle name to cache under
     * @param jsonContent The JSON content as a string
     * @return The parsed particle definition, or null if parsing failed
     */
    public static SnowstormParticle loadFromJson(String particleName, String jsonContent) {
        try {
            // A success overwrites any earlier entry for this name, including a remembered null; a
            // parse error leaves the cache as it was.
            SnowstormParticle particle = GSON.fromJson(jsonContent, SnowstormParticle.class);
            if (particle != null) {
                PARTICLE_CACHE.put(particleName, particle);
                return particle;
            }
        } catch (Exception e) {
            LOGGER.error("Error parsing Snowstorm particle JSON: " + particleName, e);
        }
        return null;
    }
}
