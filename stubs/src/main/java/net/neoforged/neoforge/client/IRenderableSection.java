// Stand-in of the host (NeoForge): a chunk section drawn in a frame, as render stage listeners see it.
package net.neoforged.neoforge.client;

import net.minecraft.core.BlockPos;

public interface IRenderableSection {
    BlockPos getRenderOrigin();

    boolean isEmpty();
}
