/*
 * Generated getter for a sound channel's private OpenAL source id, so code can make AL calls on
 * the source behind a playing sound.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The OpenAL source id of a live channel. */
@Mixin(Channel.class)
public interface ChannelSourceAccessor {

    @Accessor("source")
    int decocraft$source();
}
