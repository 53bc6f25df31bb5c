// Stand-in of the host (Minecraft): what the client makes of the level events the server sends: a jukebox song starts
// playing at a block (its sound, and the living things within 3 blocks are told a record plays near them) or stops.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.phys.AABB;

/**
 * Handles level events from the server. Minecraft plays sounds and spawns particles for many event
 * types, but this stub acts only on jukebox start and stop and ignores the rest; starting a song
 * also shows no now-playing message.
 */
public class LevelEventHandler {
    private final Minecraft minecraft;
    private final ClientLevel level;
    private final Map<BlockPos, SoundInstance> playingJukeboxSongs = new HashMap<>();

    public LevelEventHandler(Minecraft minecraft, ClientLevel level) {
        this.minecraft = minecraft;
        this.level = level;
    }

    public void levelEvent(int type, BlockPos pos, int data) {
        switch (type) {
            case LevelEvent.SOUND_PLAY_JUKEBOX_SONG -> {
                JukeboxSong song = level.registryAccess().lookupOrThrow(Registries.JUKEBOX_SONG).byId(data);
                if (song != null) {
                    playJukeboxSong(song, pos);
                }
            }
            case LevelEvent.SOUND_STOP_JUKEBOX_SONG -> {
                stopJukeboxSong(pos);
                notifyNearbyEntities(pos, false);
            }
            default -> {
            }
        }
    }

    private void playJukeboxSong(JukeboxSong song, BlockPos pos) {
        stopJukeboxSong(pos);
        SoundInstance sound = new SimpleSoundInstance(song.soundEvent().value(), SoundSource.RECORDS, 4.0F, 1.0F, RandomSource.create(),
            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        playingJukeboxSongs.put(pos, sound);
        minecraft.getSoundManager().play(sound);
        notifyNearbyEntities(pos, true);
    }

    private void stopJukeboxSong(BlockPos pos) {
        SoundInstance sound = playingJukeboxSongs.remove(pos);
        if (sound != null) {
            minecraft.getSoundManager().stop(sound);
        }
    }

    private void notifyNearbyEntities(BlockPos pos, boolean playing) {
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(3.0))) {
            entity.setRecordPlayingNearby(pos, playing);
        }
    }
}
