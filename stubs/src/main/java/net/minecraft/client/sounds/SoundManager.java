// Stand-in of the host (Minecraft): the sound events of the resources (the host's own sound events, then each
// namespace's sounds.json, packs above adding to or replacing those below) and the engine that plays them.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * prepare fills a separate Preparations map, so the live registry changes only in apply, which
 * clears it, copies the prepared events in and then puts the intentionally empty event, so no
 * pack's entry under that name survives. An exception in one sounds.json, such as an unknown sound
 * type or an entry that is not an object, ends the loop for that resource with a warning: events
 * read before it stay registered, and the rest of that file is skipped.
 */
public class SoundManager extends SimplePreparableReloadListener<SoundManager.Preparations> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);
    private static final String SOUNDS_PATH = "sounds.json";
    private static final int DEFAULT_ATTENUATION_DISTANCE = 16;
    public static final Identifier EMPTY_SOUND_LOCATION = Identifier.withDefaultNamespace("empty");
    public static final Sound EMPTY_SOUND = new Sound(EMPTY_SOUND_LOCATION, 1.0F, 1.0F, 1, Sound.Type.FILE, false, false,
        DEFAULT_ATTENUATION_DISTANCE);
    public static final Identifier INTENTIONALLY_EMPTY_SOUND_LOCATION = Identifier.withDefaultNamespace("intentionally_empty");
    public static final WeighedSoundEvents INTENTIONALLY_EMPTY_SOUND_EVENT = new WeighedSoundEvents(INTENTIONALLY_EMPTY_SOUND_LOCATION, null);
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(INTENTIONALLY_EMPTY_SOUND_LOCATION, 0.0F, 0.0F, 1, Sound.Type.FILE,
        false, false, DEFAULT_ATTENUATION_DISTANCE);

    static {
        INTENTIONALLY_EMPTY_SOUND_EVENT.addSound(INTENTIONALLY_EMPTY_SOUND);
    }

    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine = new SoundEngine(this);

    @Override
    protected Preparations prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        Preparations preparations = new Preparations();
        // The host's own pack defines a sound for each of its sound events; the stand-in has neither that pack nor
        // sound files, so each registered vanilla event gets one sound of its own name.
        for (Identifier id : BuiltInRegistries.SOUND_EVENT.keySet()) {
            if (id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE)) {
                WeighedSoundEvents events = new WeighedSoundEvents(id, null);
                events.addSound(new Sound(id, 1.0F, 1.0F, 1, Sound.Type.FILE, false, false, DEFAULT_ATTENUATION_DISTANCE));
                preparations.registry.put(id, events);
            }
        }
        for (String namespace : resourceManager.getNamespaces()) {
            for (Resource resource : resourceManager.getResourceStack(Identifier.fromNamespaceAndPath(namespace, SOUNDS_PATH))) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject events = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> event : events.entrySet()) {
                        preparations.handleRegistration(Identifier.fromNamespaceAndPath(namespace, event.getKey()),
                            event.getValue().getAsJsonObject(), resourceManager);
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Invalid {} in resourcepack: '{}'", SOUNDS_PATH, resource.sourcePackId(), e);
                }
            }
        }
        return preparations;
    }

    @Override
    protected void apply(Preparations preparations, ResourceManager resourceManager, ProfilerFiller profiler) {
        // The host's apply reloads its sound engine after swapping the registry, while this stub
        // only stops every playing sound before the swap.
        soundEngine.stopAll();
        registry.clear();
        registry.putAll(preparations.registry);
        registry.put(INTENTIONALLY_EMPTY_SOUND_LOCATION, INTENTIONALLY_EMPTY_SOUND_EVENT);
    }

    @Nullable
    public WeighedSoundEvents getSoundEvent(Identifier location) {
        return registry.get(location);
    }

    public Collection<Identifier> getAvailableSounds() {
        return registry.keySet();
    }

    public SoundEngine.PlayResult play(SoundInstance instance) {
        return soundEngine.play(instance);
    }

    public void stop(SoundInstance instance) {
        soundEngine.stop(instance);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    public boolean isActive(SoundInstance instance) {
        return soundEngine.isActive(instance);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    /** Every sound started, oldest first. */
    public List<SoundEngine.PlayedSound> getPlayedSounds() {
        return soundEngine.getPlayedSounds();
    }

    /** The sound events read from the sounds.json files, before they are taken into use. */
    protected static class Preparations {
        final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();

        /**
         * One event of a sounds.json: its sounds (by name, or objects with name, volume, pitch, weight, type, stream,
         * preload, attenuation_distance) are added, after the earlier packs' when replace isn't set; a sound file
         * that no pack has is left out, with a warning.
         */
        void handleRegistration(Identifier event, JsonObject registration, ResourceManager resourceManager) {
            WeighedSoundEvents events = registry.get(event);
            boolean replace = registration.has("replace") && registration.get("replace").getAsBoolean();
            if (events == null || replace) {
                String subtitle = registration.has("subtitle") ? registration.get("subtitle").getAsString() : null;
                events = new WeighedSoundEvents(event, subtitle);
                registry.put(event, events);
            }
            if (!registration.has("sounds")) {
                return;
            }
            for (JsonElement element : registration.getAsJsonArray("sounds")) {
                Sound sound = readSound(element);
                if (sound == null) {
                    continue;
                }
                switch (sound.getType()) {
                    case FILE -> {
                        Identifier file = Identifier.fromNamespaceAndPath(sound.getLocation().getNamespace(),
                            "sounds/" + sound.getLocation().getPath() + ".ogg");
                        if (resourceManager.getResource(file).isEmpty()) {
                            LOGGER.warn("File {} does not exist, cannot add it to event {}", file, event);
                            continue;
                        }
                        events.addSound(sound);
                    }
                    case SOUND_EVENT -> events.addSound(new Weighted<>() {
                        @Override
                        public int getWeight() {
                            WeighedSoundEvents target = registry.get(sound.getLocation());
                            return target == null ? 0 : target.getWeight();
                        }

                        @Override
                        public Sound getSound(RandomSource random) {
                            WeighedSoundEvents target = registry.get(sound.getLocation());
                            return target == null ? EMPTY_SOUND : target.getSound(random);
                        }
                    });
                }
            }
        }

        @Nullable
        private static Sound readSound(JsonElement element) {
            if (element.isJsonPrimitive()) {
                Identifier name = Identifier.tryParse(element.getAsString());
                return name == null ? null : new Sound(name, 1.0F, 1.0F, 1, Sound.Type.FILE, false, false, DEFAULT_ATTENUATION_DISTANCE);
            }
            JsonObject object = element.getAsJsonObject();
            Identifier name = Identifier.tryParse(object.get("name").getAsString());
            if (name == null) {
                return null;
            }
            Sound.Type type = object.has("type") ? Sound.Type.getByName(object.get("type").getAsString()) : Sound.Type.FILE;
            if (type == null) {
                throw new IllegalArgumentException("Invalid type '" + object.get("type").getAsString() + "' for sound");
            }
            return new Sound(name,
                object.has("volume") ? object.get("volume").getAsFloat() : 1.0F,
                object.has("pitch") ? object.get("pitch").getAsFloat() : 1.0F,
                object.has("weight") ? object.get("weight").getAsInt() : 1,
                type,
                object.has("stream") && object.get("stream").getAsBoolean(),
                object.has("preload") && object.get("preload").getAsBoolean(),
                object.has("attenuation_distance") ? object.get("attenuation_distance").getAsInt() : DEFAULT_ATTENUATION_DISTANCE);
        }
    }
}
