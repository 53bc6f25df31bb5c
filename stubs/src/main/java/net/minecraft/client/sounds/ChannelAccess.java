// Stand-in of the host (Minecraft): the sound channels in use. The stand-in opens no audio device, so a playing
// sound's handle has no channel, and what is run on its channel is not run.
package net.minecraft.client.sounds;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.audio.Channel;

public class ChannelAccess {
    private final Set<ChannelHandle> channels = new LinkedHashSet<>();

    /** A handle for a sound that starts playing. */
    public ChannelHandle createHandle() {
        ChannelHandle handle = new ChannelHandle(null);
        channels.add(handle);
        return handle;
    }

    public void clear() {
        for (ChannelHandle handle : List.copyOf(channels)) {
            handle.release();
        }
    }

    /** A playing sound's hold on a channel (none here). */
    public class ChannelHandle {
        @Nullable
        private Channel channel;
        private boolean stopped;

        ChannelHandle(@Nullable Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        /** Runs the action on the channel, if the sound has one. */
        public void execute(Consumer<Channel> action) {
            if (channel != null) {
                action.accept(channel);
            }
        }

        public void release() {
            stopped = true;
            channel = null;
            channels.remove(this);
        }
    }
}
