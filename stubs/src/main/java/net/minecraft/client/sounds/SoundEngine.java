// Stand-in of the host (Minecraft): plays sound instances. No audio is made: a sound that starts is kept with the
// played ones (id, category, position, volume, pitch) and written to standard output, then counts as playing until
// it ends: a sound ticked while it plays (or a looping one) until it is stopped, any other at the next tick, as its
// length isn't known.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

public class SoundEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundEngine.class);
    private static final float PITCH_MIN = 0.5F;
    private static final float PITCH_MAX = 2.0F;
    private static final float VOLUME_MIN = 0.0F;
    private static final float VOLUME_MAX = 1.0F;
    private static final Set<Identifier> ONLY_WARN_ONCE = new HashSet<>();

    private final SoundManager soundManager;
    private final ChannelAccess channelAccess = new ChannelAccess();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new LinkedHashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
    private final List<PlayedSound> played = new ArrayList<>();

    public SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /**
     * Starts the sound, as the host does: an unknown event or an empty sound is not played (and warned of once), nor
     * a sound at volume zero unless it may start silent.
     */
    public PlayResult play(SoundInstance instance) {
        if (!instance.canPlaySound()) {
            return PlayResult.NOT_STARTED;
        }
        WeighedSoundEvents events = instance.getOrResolve(soundManager);
        Identifier id = instance.getIdentifier();
        if (events == null) {
            if (ONLY_WARN_ONCE.add(id)) {
                LOGGER.warn("Unable to play unknown soundEvent: {}", id);
            }
            return PlayResult.NOT_STARTED;
        }
        Sound sound = instance.getSound();
        if (sound == SoundManager.INTENTIONALLY_EMPTY_SOUND) {
            return PlayResult.NOT_STARTED;
        }
        if (sound == SoundManager.EMPTY_SOUND) {
            if (ONLY_WARN_ONCE.add(id)) {
                LOGGER.warn("Unable to play empty soundEvent: {}", id);
            }
            return PlayResult.NOT_STARTED;
        }
        float volume = Mth.clamp(instance.getVolume(), VOLUME_MIN, VOLUME_MAX);
        float pitch = Mth.clamp(instance.getPitch(), PITCH_MIN, PITCH_MAX);
        if (volume == 0.0F && !instance.canStartSilent()) {
            LOGGER.debug("Skipped playing sound {}, volume was zero.", sound.getLocation());
            return PlayResult.NOT_STARTED;
        }
        stop(instance);
        instanceToChannel.put(instance, channelAccess.createHandle());
        if (instance instanceof TickableSoundInstance tickable) {
            tickingSounds.add(tickable);
        }
        PlayedSound entry = new PlayedSound(id, instance.getSource(), instance.getX(), instance.getY(), instance.getZ(), volume, pitch);
        played.add(entry);
        System.out.println(entry);
        return volume == 0.0F ? PlayResult.STARTED_SILENTLY : PlayResult.STARTED;
    }

    public void stop(SoundInstance instance) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(instance);
        if (handle != null) {
            handle.release();
        }
        if (instance instanceof TickableSoundInstance tickable) {
            tickingSounds.remove(tickable);
        }
    }

    public void stopAll() {
        instanceToChannel.clear();
        tickingSounds.clear();
        channelAccess.clear();
    }

    public boolean isActive(SoundInstance instance) {
        return instanceToChannel.containsKey(instance);
    }

    /**
     * A tick: unless paused, each ticked sound ticks (one that stops, or may no longer play, ends); a sound that is
     * neither ticked nor looping has played.
     */
    public void tick(boolean paused) {
        if (paused) {
            return;
        }
        for (TickableSoundInstance instance : new ArrayList<>(tickingSounds)) {
            if (!instance.canPlaySound()) {
                stop(instance);
                continue;
            }
            instance.tick();
            if (instance.isStopped()) {
                stop(instance);
            }
        }
        for (SoundInstance instance : new ArrayList<>(instanceToChannel.keySet())) {
            if (!(instance instanceof TickableSoundInstance) && !instance.isLooping()) {
                stop(instance);
            }
        }
    }

    /** Every sound started, oldest first. */
    public List<PlayedSound> getPlayedSounds() {
        return Collections.unmodifiableList(played);
    }

    public enum PlayResult {
        STARTED,
        STARTED_SILENTLY,
        NOT_STARTED
    }

    /** A sound that started: its event id, category, position, and the volume and pitch it played at. */
    public record PlayedSound(Identifier id, SoundSource source, double x, double y, double z, float volume, float pitch) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "Sound %s at %.2f %.2f %.2f volume %.2f pitch %.2f", id, x, y, z, volume, pitch);
        }
    }
}
