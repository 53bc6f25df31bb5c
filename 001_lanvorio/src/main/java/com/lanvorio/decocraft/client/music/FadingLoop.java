/*
 * Looping block sound whose volume follows a gain ramped each tick from its block's authored fade
 * times, at 20 ticks per second. While not released and wanted() holds, gain rises toward 1;
 * otherwise it falls and the sound stops once it reaches zero. Subclasses supply wanted(), and
 * end() marks a loop released so it fades out without restarting. fadeAt() reads the fade times
 * from the block's meta at creation.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;

/** A looping block sound that fades in while wanted and fades out, then stops, once it isn't or has
been released. */
abstract class FadingLoop extends AbstractTickableSoundInstance
{
    /**
     * The sound name this loop was started for; subclasses compare it against the block's current
     * sound.
     */
    final String name;
    final BlockPos pos;

    private final float inPerTick;
    private final float outPerTick;
    private float gain;
    private boolean released;

    FadingLoop(SoundEvent event, BlockPos pos, String name, float[] fade)
    {
        super(event, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.name = name;
        this.pos = pos;
        this.x = pos.getX() + 0.5d;
        this.y = pos.getY() + 0.5d;
        this.z = pos.getZ() + 0.5d;
        this.looping = true;
        this.delay = 0;
        // A fade of {2} means two seconds both ways: inPerTick = 1 / 40, so 40 ticks to full
        // volume.
        float in = fade != null && fade.length > 0 ? fade[0] : 0f;
        float out = fade != null && fade.length > 1 ? fade[1] : in; // one number fades both ways
        this.inPerTick = in > 0f ? 1f / (in * 20f) : 1f;
        this.outPerTick = out > 0f ? 1f / (out * 20f) : 1f; // 1f = done in a tick
        // Without a fade-in, gain starts at full so the loop is audible at once.
        this.gain = in > 0f ? 0f : 1f;
        this.volume = gain;
    }

    @Override
    public boolean canStartSilent()
    {
        return true; // a fading loop starts at zero volume when it fades in
    }

    /** True while this loop's block is present, wanted, and close enough to hear. */
    abstract boolean wanted();

    /** Be let go: taper to silence, then die. */
    void end()
    {
        released = true;
        // With a fade-out, tick() keeps lowering gain until it reaches zero and stops the sound.
        if (outPerTick >= 1f)
        {
            stop(); // no fade-out authored: off now
        }
    }

    @Override
    public void tick()
    {
        if (Minecraft.getInstance().level == null)
        {
            stop(); // left the world
            return;
        }
        // A released loop fades out even if its block still wants it.
        if (!released && wanted())
        {
            // Gain is capped at 1.
            gain = Math.min(1f, gain + inPerTick);
        }
        else if ((gain -= outPerTick) <= 0f)
        {
            stop();
            return;
        }
        // The sound manager reads volume, so it mirrors gain each tick.
        volume = gain;
    }

    /** A block's authored sound_fade (seconds in, optional seconds out), or null. */
    static float[] fadeAt(BlockPos pos)
    {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
        {
            return null;
        }
        Block block = mc.level.getBlockState(pos).getBlock();
        // Both block kinds carry meta; any other block gets no fade.
        JsonContainer.Entry meta = block instanceof DecocraftBlock deco ? deco.meta
                : block instanceof DecoAnimatedBlock animated ? animated.meta : null;
        return meta != null ? meta.sound_fade : null;
    }
}
