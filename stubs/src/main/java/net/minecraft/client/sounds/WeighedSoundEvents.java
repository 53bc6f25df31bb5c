// Stand-in of the host (Minecraft): the sounds of one sound event; each play picks one by weight.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/**
 * Sums the entries' weights, draws below that total and subtracts weights in order until it drops
 * below zero: with weights 3 and 1, draws 0 to 2 give the first entry.
 */
public class WeighedSoundEvents implements Weighted<Sound> {
    private final List<Weighted<Sound>> list = new ArrayList<>();
    @Nullable
    private final Component subtitle;

    public WeighedSoundEvents(Identifier location, @Nullable String subtitle) {
        this.subtitle = subtitle == null ? null : Component.translatable(subtitle);
    }

    @Override
    public int getWeight() {
        int weight = 0;
        for (Weighted<Sound> entry : list) {
            weight += entry.getWeight();
        }
        return weight;
    }

    /** One sound by weight; the empty sound when the event has none. */
    @Override
    public Sound getSound(RandomSource random) {
        int total = getWeight();
        if (list.isEmpty() || total == 0) {
            return SoundManager.EMPTY_SOUND;
        }
        int pick = random.nextInt(total);
        for (Weighted<Sound> entry : list) {
            pick -= entry.getWeight();
            if (pick < 0) {
                return entry.getSound(random);
            }
        }
        return SoundManager.EMPTY_SOUND;
    }

    public void addSound(Weighted<Sound> sound) {
        list.add(sound);
    }

    @Nullable
    public Component getSubtitle() {
        return subtitle;
    }
}
