// Stand-in of the host (Minecraft): plays a song at a block position: tells the clients near it the song started (by its
// registry id) and stopped, counts its ticks, stops it at its end and sends music note particles every second while it plays.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class JukeboxSongPlayer {
    public static final int PLAY_EVENT_INTERVAL_TICKS = 20;
    private long ticksSinceSongStarted;
    @Nullable
    private Holder<JukeboxSong> song;
    private final BlockPos blockPos;
    private final OnSongChanged onSongChanged;

    public JukeboxSongPlayer(OnSongChanged onSongChanged, BlockPos blockPos) {
        this.onSongChanged = onSongChanged;
        this.blockPos = blockPos;
    }

    public boolean isPlaying() {
        return song != null;
    }

    @Nullable
    public JukeboxSong getSong() {
        return song == null ? null : song.value();
    }

    public long getTicksSinceSongStarted() {
        return ticksSinceSongStarted;
    }

    public void play(LevelAccessor level, Holder<JukeboxSong> song) {
        this.song = song;
        this.ticksSinceSongStarted = 0L;
        int id = level.registryAccess().lookupOrThrow(Registries.JUKEBOX_SONG).getId(song.value());
        level.levelEvent(null, LevelEvent.SOUND_PLAY_JUKEBOX_SONG, blockPos, id);
        onSongChanged.notifyChange();
    }

    /**
     * This stub ignores the state argument and raises no game event, whereas Minecraft's stop also
     * emits a jukebox stop-play game event with that state.
     */
    public void stop(LevelAccessor level, @Nullable BlockState state) {
        if (song != null) {
            song = null;
            ticksSinceSongStarted = 0L;
            level.levelEvent(LevelEvent.SOUND_STOP_JUKEBOX_SONG, blockPos, 0);
            onSongChanged.notifyChange();
        }
    }

    public void tick(LevelAccessor level, @Nullable BlockState state) {
        if (song == null) {
            return;
        }
        if (song.value().hasFinished(ticksSinceSongStarted)) {
            stop(level, state);
            return;
        }
        // This stub only sends particles every second, whereas Minecraft also emits a jukebox-play
        // game event at each of these ticks.
        if (ticksSinceSongStarted % PLAY_EVENT_INTERVAL_TICKS == 0L) {
            spawnMusicParticles(level, blockPos);
        }
        ticksSinceSongStarted++;
    }

    private static void spawnMusicParticles(LevelAccessor level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            Vec3 at = Vec3.atBottomCenterOf(pos).add(0.0, 1.2F, 0.0);
            float note = serverLevel.getRandom().nextInt(4) / 24.0F;
            serverLevel.sendParticles(ParticleTypes.NOTE, at.x, at.y, at.z, 0, note, 0.0, 0.0, 1.0);
        }
    }

    @FunctionalInterface
    public interface OnSongChanged {
        void notifyChange();
    }
}
