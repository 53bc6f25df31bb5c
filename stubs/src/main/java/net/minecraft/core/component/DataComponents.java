// Stand-in of the host (Minecraft): the data component types the mod asks stacks about.
package net.minecraft.core.component;

import net.minecraft.world.item.JukeboxPlayable;

public class DataComponents {
    /** Carried by music discs: the song a jukebox plays from the disc. */
    public static final DataComponentType<JukeboxPlayable> JUKEBOX_PLAYABLE = DataComponentType.<JukeboxPlayable>builder().build();
}
