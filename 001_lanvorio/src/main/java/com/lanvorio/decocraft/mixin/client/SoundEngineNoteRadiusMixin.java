/*
 * Widens the spatial source of note sounds. After SoundEngine.play returns, the hook looks up the
 * NoteSound's channel handle in the engine's instanceToChannel map and queues a task on it. That
 * task probes for the OpenAL extension and caches the answer in a static field shared by all
 * engine instances. It then sets the source radius through the channel's source id, read with
 * ChannelSourceAccessor.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.music.NoteSound;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.lwjgl.openal.AL10;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sets the OpenAL source radius of every started {@link NoteSound} to 2.0, on the sound's own
 * channel.
 *
 * <ul>
 *   <li>support for {@code AL_EXT_SOURCE_RADIUS} is probed once; without it the hook does
 *       nothing;</li>
 *   <li>{@code require = 0}: if the injection point is missing, notes keep their vanilla
 *       behaviour instead of the game failing to boot.</li>
 * </ul>
 */
@Mixin(SoundEngine.class)
public abstract class SoundEngineNoteRadiusMixin {

    /** {@code AL_SOURCE_RADIUS} from the extension {@code AL_EXT_SOURCE_RADIUS}. */
    @Unique private static final int AL_SOURCE_RADIUS = 0x1031;

    /** Null until first probed; then whether the extension is present. */
    @Unique private static volatile Boolean decocraft$radius;

    @Shadow @Final private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

    @Inject(method = "play", at = @At("RETURN"), require = 0)
    private void decocraft$noteRadius(SoundInstance instance, CallbackInfoReturnable<?> cir) {
        // All other sounds are left untouched.
        if (!(instance instanceof NoteSound)) return;
        ChannelAccess.ChannelHandle handle = instanceToChannel.get(instance);
        // When no handle is registered for this instance, there is no source to adjust.
        if (handle == null) return;
        // The OpenAL calls are made inside the handle's execute callback, not directly in play.
        handle.execute(channel -> {
            // Once the cached value is set, later notes skip the probe.
            if (decocraft$radius == null) {
                decocraft$radius = AL10.alIsExtensionPresent("AL_EXT_SOURCE_RADIUS");
            }
            if (decocraft$radius) {
                // The channel is cast to ChannelSourceAccessor to reach its OpenAL source id; the
                // radius affects that one source.
                AL10.alSourcef(((ChannelSourceAccessor) channel).decocraft$source(), AL_SOURCE_RADIUS, 2.0F);
            }
        });
    }
}
