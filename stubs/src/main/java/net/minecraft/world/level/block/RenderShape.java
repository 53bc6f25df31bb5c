// Stand-in of the host (Minecraft): how a block state is drawn in the chunk mesh.
package net.minecraft.world.level.block;

public enum RenderShape {
    /** Not drawn with the chunk (air, or drawn by a block entity renderer). */
    INVISIBLE,
    /** Drawn from its block model. */
    MODEL
}
