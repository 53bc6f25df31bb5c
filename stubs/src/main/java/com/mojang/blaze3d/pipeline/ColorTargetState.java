// Stand-in of the host (Minecraft): a pipeline's colour target: the blend function (none = replace) and the channel write mask.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
    public static final int WRITE_RED = 1;
    public static final int WRITE_GREEN = 2;
    public static final int WRITE_BLUE = 4;
    public static final int WRITE_ALPHA = 8;
    public static final int WRITE_COLOR = WRITE_RED | WRITE_GREEN | WRITE_BLUE;
    public static final int WRITE_ALL = WRITE_COLOR | WRITE_ALPHA;
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), WRITE_ALL);

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), WRITE_ALL);
    }

    public boolean writesColor() {
        return (writeMask & WRITE_COLOR) != 0;
    }

    public boolean writesAlpha() {
        return (writeMask & WRITE_ALPHA) != 0;
    }
}
