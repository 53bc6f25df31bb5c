// Stand-in of the host (Minecraft): the vanilla jukebox songs the stand-in's discs play. The host loads songs as data; here each is a holder bound at once,
// and the server's registry of songs (whose ids the clients are sent) is filled from them.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public interface JukeboxSongs {
    Holder.Reference<JukeboxSong> CAT = create("cat", SoundEvents.MUSIC_DISC_CAT, 185.0F, 2);

    static void bootstrap(Registry<JukeboxSong> registry) {
        registry.register(CAT.key(), CAT.value());
    }

    private static Holder.Reference<JukeboxSong> create(String name, Holder<SoundEvent> sound, float lengthInSeconds, int comparatorOutput) {
        ResourceKey<JukeboxSong> key = ResourceKey.create(Registries.JUKEBOX_SONG, Identifier.withDefaultNamespace(name));
        return new Holder.Reference<>(key, new JukeboxSong(sound, Component.translatable("jukebox_song.minecraft." + name),
            lengthInSeconds, comparatorOutput));
    }
}
