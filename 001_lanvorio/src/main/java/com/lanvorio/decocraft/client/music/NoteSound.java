/*
 * Plays a pitched tone as a sound instance that keeps full volume for a set number of ticks and
 * then fades to silence. play resolves the sound name to a cached event, records whether the local
 * player was close enough to hear it, and hands a new instance to the sound manager. The manager
 * then calls getOrResolve, which raises the attenuation distance to at least RANGE, and calls tick
 * once per tick, which moves the tone to any carrier and drives the fade. The static lastHeard
 * timestamp, shared across all tones, backs instrumentsHeard.
 */
package com.lanvorio.decocraft.client.music;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * A short tone played at an instrument, held for a number of ticks and then faded out. Follows
 * whoever carries the instrument, while the heard check uses the position it was played at.
 */
public final class NoteSound extends AbstractTickableSoundInstance {

    /**
     * Caches events by the name passed to play. A name that fails to parse maps to null, which
     * computeIfAbsent does not store, so that name is parsed again on every call.
     */
    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

    /** Smallest attenuation distance a tone is given. */
    private static final int RANGE = 32;

    /**
     * Block the tone was played at. It is kept fixed so follow can look up the carrier there even
     * after x, y and z have moved.
     */
    private final BlockPos at;
    /**
     * Starting volume, kept as the base of the fade because volume itself is overwritten in tick.
     */
    private final float level;
    private final int hold;
    private final int release;
    private int age;

    @Override
    public WeighedSoundEvents getOrResolve(SoundManager manager) {
        // Resolving first lets the superclass pick the concrete Sound. Only afterwards can its
        // attenuation distance be checked and raised.
        WeighedSoundEvents events = super.getOrResolve(manager);
        Sound picked = this.sound;
        if (picked != null && picked != SoundManager.EMPTY_SOUND
                && picked != SoundManager.INTENTIONALLY_EMPTY_SOUND
                && picked.getAttenuationDistance() < RANGE) {
            // Rebuilds the picked sound with every field copied except the attenuation distance,
            // which becomes RANGE. Sounds already at RANGE or beyond are left as they are.
            this.sound = new Sound(picked.getLocation(), picked.getVolume(), picked.getPitch(),
                    picked.getWeight(), picked.getType(), picked.shouldStream(),
                    picked.shouldPreload(), RANGE);
        }
        return events;
    }

    private NoteSound(SoundEvent event, BlockPos pos, float volume, float pitch,
            int holdTicks, int releaseTicks) {
        super(event, SoundSource.RECORDS, SoundInstance.createUnseededRandom());
        this.at = pos;
        // Centres the tone on its block. follow below replaces this position when a player carries
        // the instrument.
        this.x = pos.getX() + 0.5;
        this.y = pos.getY() + 0.5;
        this.z = pos.getZ() + 0.5;
        follow();
        this.volume = volume;
        this.pitch = pitch;
        this.level = volume;
        this.hold = holdTicks;
        // Clamped to at least 1 so the division in tick can never be by zero.
        this.release = Math.max(1, releaseTicks);
    }

    @Override
    public void tick() {
        age++;
        follow();
        if (age <= hold) {
            return;
        }
        // Fraction of the release still left. With hold 10 and release 4, age 12 gives 1 - 2/4 =
        // 0.5, so volume is level × 0.25. At age 14 the fraction reaches 0 and the tone stops.
        float left = 1f - (float) (age - hold) / release;
        if (left <= 0f) {
            stop();
            return;
        }
        volume = level * left * left;
    }

    /** Moves the tone to the player carrying the instrument at its position, if any. */
    private void follow() {
        Player carrier = HeldPose.carrier(Minecraft.getInstance().level, at);
        if (carrier != null) {
            this.x = carrier.getX();
            // Raised one block above the carrier's feet.
            this.y = carrier.getY() + 1.0;
            this.z = carrier.getZ();
        }
    }

    /**
     * Last time an instrument sounded within range of the player, or {@link #heard()} was called.
     */
    private static volatile long lastHeard;
    private static final long QUIET_NANOS = 5_000_000_000L;

    public static boolean instrumentsHeard() {
        // Zero means nothing has been heard yet, so the method returns false until the first hit.
        // After that it stays true for five seconds.
        long at = lastHeard;
        return at != 0L && System.nanoTime() - at < QUIET_NANOS;
    }

    public static void heard() {
        lastHeard = System.nanoTime();
    }

    public static void play(BlockPos pos, String sound, float volume, float pitch,
            int holdTicks, int releaseTicks) {
        SoundEvent event = EVENTS.computeIfAbsent(sound, name -> {
            // Names that contain a colon are parsed as full identifiers. Other names go into the
            // decocraft namespace.
            Identifier id = name.indexOf(':') >= 0
                    ? Identifier.tryParse(name)
                    : Identifier.tryBuild("decocraft", name);
            return id == null
                    ? null
                    : SoundEvent.createVariableRangeEvent(id);
        });
        if (event == null) {
            return;
        }
        Player listener = Minecraft.getInstance().player;
        // The heard check uses the block centre, not the carrier, and a 32-block radius compared
        // as a square (1024). The tone is played whether or not this check passes.
        if (listener != null && volume > 0f
                && listener.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                    <= 32.0 * 32.0) {
            lastHeard = System.nanoTime();
        }
        Minecraft.getInstance().getSoundManager()
                .play(new NoteSound(event, pos, volume, pitch, holdTicks, releaseTicks));
    }
}
