// Stand-in of the host (Minecraft): something picked by weight among others: a sound, or a sound event's sounds.
package net.minecraft.client.sounds;

import net.minecraft.util.RandomSource;

public interface Weighted<T> {
    int getWeight();

    T getSound(RandomSource random);
}
