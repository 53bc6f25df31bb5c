// Stand-in of the host (Minecraft): the data component of a music disc: the song a jukebox plays from it.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public record JukeboxPlayable(Holder<JukeboxSong> song) {
}
