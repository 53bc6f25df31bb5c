// Stand-in of the host (Minecraft): a sound ticked while it plays, which may change itself or stop.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
