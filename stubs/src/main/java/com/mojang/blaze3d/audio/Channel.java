// Stand-in of the host (Minecraft): one playing sound source; without OpenAL the source is a number handed out in order.
package com.mojang.blaze3d.audio;

import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

public class Channel {
    private static final AtomicInteger NEXT_SOURCE = new AtomicInteger(1);

    private final int source;

    private Channel(int source) {
        this.source = source;
    }

    public static @Nullable Channel create() {
        return new Channel(NEXT_SOURCE.getAndIncrement());
    }
}
