/*
 * Keeps one fading ambient loop per block position, started or restarted on demand by want(). A
 * loop that has stopped, changed its sound or been dropped by the sound manager is released and
 * replaced on the next want() for that position. Each loop's wanted() check lets FadingLoop fade
 * it out once its block's script no longer names the sound or the player moves out of earshot.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;

public final class AmbientSounds
{
    private AmbientSounds()
    {
    }

    /**
     * Earshot in blocks; wanted() compares squared distance against 24 * 24 = 576.
     */
    private static final double EARSHOT = 24.0d;

    /**
     * Keyed by immutable positions; an entry is replaced or removed only by a later want() for the
     * same position.
     */
    private static final Map<BlockPos, Loop> PLAYING = new HashMap<>();

    public static void want(BlockPos pos, String sound)
    {
        Loop loop = PLAYING.get(pos);
        if (loop != null && (loop.isStopped() || !loop.name.equals(sound)
                             || !Minecraft.getInstance().getSoundManager().isActive(loop)))
        {
            // Stopped, swapped for another sound or no longer active: forget it and restart.
            loop.end();
            PLAYING.remove(pos);
            loop = null;
        }
        if (loop == null)
        {
            // A name without a namespace is read as a decocraft sound; tryParse gives null for a
            // malformed id, which skips playback.
            Identifier id = sound.indexOf(':') >= 0 ? Identifier.tryParse(sound)
                                                    : Identifier.tryBuild("decocraft", sound);
            if (id == null)
            {
                return;
            }
            // The position is copied immutable because it is kept both as the map key and as the
            // loop's source position.
            loop = new Loop(SoundEvent.createVariableRangeEvent(id), pos.immutable(), sound, FadingLoop.fadeAt(pos));
            PLAYING.put(pos.immutable(), loop);
            Minecraft.getInstance().getSoundManager().play(loop);
        }
    }

    private static final class Loop extends FadingLoop
    {
        Loop(SoundEvent event, BlockPos pos, String name, float[] fade)
        {
            super(event, pos, name, fade);
        }

        /**
         * Only true while the block at pos still names this exact sound as its ambient sound and
         * the player is within earshot, so FadingLoop fades the loop out once either changes.
         */
        @Override
        boolean wanted()
        {
            Minecraft mc = Minecraft.getInstance();
            Block block = mc.level == null ? null : mc.level.getBlockState(pos).getBlock();
            JsonContainer.Entry meta = block instanceof DecocraftBlock deco ? deco.meta
                    : block instanceof DecoAnimatedBlock animated ? animated.meta : null;
            return mc.player != null && meta != null
                   && meta.script != null && name.equals(meta.script.ambient_sound)
                   && mc.player.distanceToSqr(x, y, z) <= EARSHOT * EARSHOT;
        }
    }
}
