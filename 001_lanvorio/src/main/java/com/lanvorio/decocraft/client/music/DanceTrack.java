/*
 * Plays one non-looping music track per dance block on the records channel with linear falloff,
 * centred on the block and raised one block. start() halts any track already at that position
 * before playing the new one. Each tick the track stops itself and drops its map entry once the
 * position no longer holds an AnimatedTileEntity. While within 32 blocks of the player it keeps
 * calling NoteSound.heard().
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** The music a dance block plays, one track per block position. It stops itself once the block entity
is gone. */
public final class DanceTrack extends AbstractTickableSoundInstance
{
    /**
     * Concurrent map keyed by immutable positions; at most one track per position is tracked.
     */
    private static final Map<BlockPos, DanceTrack> PLAYING = new ConcurrentHashMap<>();
    // Distance within which a playing track keeps NoteSound's quiet window fresh.
    private static final double QUIET_RANGE = 32d;

    private final BlockPos at;

    private DanceTrack(SoundEvent event, BlockPos pos, float volume)
    {
        super(event, SoundSource.RECORDS, SoundInstance.createUnseededRandom());
        this.at = pos.immutable();
        this.x = pos.getX() + 0.5d;
        this.y = pos.getY() + 1.0d;
        this.z = pos.getZ() + 0.5d;
        this.volume = volume;
        this.looping = false;
        this.attenuation = Attenuation.LINEAR;
    }

    @Override
    public void tick()
    {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getBlockEntity(at) instanceof AnimatedTileEntity))
        {
            stop(); // block gone or replaced: release the handle ourselves
            // Removing by both key and value leaves in place a newer track that start() has
            // already put at this position.
            PLAYING.remove(at, this);
            return;
        }
        // Keep NoteSound's quiet window fresh while this track plays within earshot.
        if (mc.player != null && mc.player.distanceToSqr(x, y, z) <= QUIET_RANGE * QUIET_RANGE)
        {
            NoteSound.heard();
        }
    }

    /** Start the dance block's music, replacing whatever was playing there. No-op if the sound name
    is not a valid id. */
    public static void start(BlockPos pos, String sound, float volume)
    {
        // Halting the old track first keeps two tracks from playing at one position.
        stop(pos);
        // A bare name is read as a decocraft sound; a malformed id gives null and nothing plays.
        Identifier id = sound.indexOf(':') >= 0 ? Identifier.tryParse(sound) : Identifier.tryBuild("decocraft", sound);
        if (id == null)
        {
            return;
        }
        DanceTrack track = new DanceTrack(SoundEvent.createVariableRangeEvent(id), pos, volume);
        PLAYING.put(pos.immutable(), track);
        // The quiet window starts fresh before the sound manager begins playback.
        NoteSound.heard();
        Minecraft.getInstance().getSoundManager().play(track);
    }

    /** Stop whatever is playing for this dance block. */
    public static void stop(BlockPos pos)
    {
        DanceTrack track = PLAYING.remove(pos);
        if (track != null)
        {
            Minecraft.getInstance().getSoundManager().stop(track);
        }
    }
}
