// Stand-in of the host (Minecraft): the common fields of a sound instance; the played volume and pitch are its own
// times those of the sound picked.
package net.minecraft.client.resources.sounds;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    @Nullable
    protected Sound sound;
    protected final SoundSource source;
    protected final Identifier identifier;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected Attenuation attenuation = Attenuation.LINEAR;
    protected boolean relative;
    protected RandomSource random;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.location(), source, random);
    }

    protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
        this.identifier = identifier;
        this.source = source;
        this.random = random;
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    @Nullable
    public WeighedSoundEvents getOrResolve(SoundManager manager) {
        WeighedSoundEvents events = manager.getSoundEvent(identifier);
        if (events == null) {
            sound = SoundManager.EMPTY_SOUND;
        } else {
            sound = events.getSound(random);
        }
        return events;
    }

    @Override
    @Nullable
    public Sound getSound() {
        return sound;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public float getVolume() {
        // Before getOrResolve has picked a sound, this stub scales by 1 for volume, and likewise
        // for pitch below. Minecraft's version has no null check: it reads the picked sound's
        // value, so getOrResolve must run first.
        return volume * (sound == null ? 1.0F : sound.getVolume());
    }

    @Override
    public float getPitch() {
        return pitch * (sound == null ? 1.0F : sound.getPitch());
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public Attenuation getAttenuation() {
        return attenuation;
    }

    @Override
    public boolean isRelative() {
        return relative;
    }

    @Override
    public String toString() {
        return "SoundInstance[" + identifier + "]";
    }
}
