// Stand-in of the host (Minecraft): the ids of the level events the stand-in sends.
package net.minecraft.world.level.block;

public class LevelEvent {
    public static final int SOUND_PLAY_JUKEBOX_SONG = 1010;
    public static final int SOUND_STOP_JUKEBOX_SONG = 1011;
}
