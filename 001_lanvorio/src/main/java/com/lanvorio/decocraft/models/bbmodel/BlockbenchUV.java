/*
 * Pure lookups that map a face corner's min or max position on each axis to one of four UV slots,
 * and a slot to its u or v bound.
 */
package com.lanvorio.decocraft.models.bbmodel;

import net.minecraft.core.Direction;

/**
 * UV corner math for baking block-model faces. Pure; no baking state.
 */
public final class BlockbenchUV {

    private BlockbenchUV() {
    }

    /**
     * Vertex slot for a face corner by its three-axis position: 0 top-left, 1 top-right,
     * 2 bottom-left, 3 bottom-right, matching the {@code u0/u1 v0/v1} read order.
     * A vertex reads {@code u0} when bit value 1 is clear and {@code v0} when bit value 2 is clear.
     */
    public static int corner(Direction face, boolean xTo, boolean yTo, boolean zTo) {
        return switch (face) {
            // For NORTH, xTo and yTo both true give 0, the top-left slot reading u0 and v0; both
            // false give 3, reading u1 and v1.
            case NORTH -> (xTo ? 0 : 1) + (yTo ? 0 : 2);
            case SOUTH -> (xTo ? 1 : 0) + (yTo ? 0 : 2);
            case UP -> (xTo ? 1 : 0) + (zTo ? 2 : 0);
            case DOWN -> (xTo ? 1 : 0) + (zTo ? 0 : 2);
            case WEST -> (yTo ? 0 : 2) + (zTo ? 1 : 0);
            case EAST -> (yTo ? 0 : 2) + (zTo ? 0 : 1);
        };
    }

    /** {@code u0} when bit value 1 is clear, {@code u1} when set. */
    public static float u(int corner, float u0, float u1) {
        // Bit value 1 chooses the u bound: slots 0 and 2 read u0, slots 1 and 3 read u1.
        return (corner & 1) == 0 ? u0 : u1;
    }

    /** {@code v0} when bit value 2 is clear, {@code v1} when set. */
    public static float v(int corner, float v0, float v1) {
        return (corner & 2) == 0 ? v0 : v1;
    }
}
