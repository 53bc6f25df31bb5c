/*
 * Encodes the six sides of a block as bits of an int mask and turns a world-frame neighbor mask
 * into the block's local frame by rotating its horizontal bits against the facing. It also writes
 * and reads the model-path suffix that carries such a mask. The horizontal bits sit at positions
 * 0..3 in north, east, south, west order, the same order as HORIZONTAL, so a quarter turn moves
 * bit i to bit (i+1)%4.
 */
package com.lanvorio.decocraft.common.properties;

import net.minecraft.core.Direction;

/**
 * The bit vocabulary of adjacency-connected blocks.
 *
 * <p>Each side is one bit (bit set = "treat that side as connected"); {@link #SUFFIX} marks a
 * model path that carries such a mask.
 */
public final class ConnectMask {
    public static final int NORTH = 1;
    public static final int EAST = 2;
    public static final int SOUTH = 4;
    public static final int WEST = 8;
    public static final int UP = 16;
    public static final int DOWN = 32;

    /** Sentinel value meaning "no mask". */
    public static final int UNFILTERED = -1;

    /** Number of horizontal-only variants (every mix of the four sides). */
    public static final int HORIZONTAL_COUNT = 16;

    /** Number of all-sides (horizontal + vertical) variants. */
    public static final int ALL_COUNT = 64;

    /** Model-path suffix marking a mask variant: {@code <id>__c<mask>}. */
    public static final String SUFFIX = "__c";

    /**
     * Must stay in the bit order NORTH=1<<0 through WEST=1<<3, because rotate and facingSteps
     * treat an array index as a bit position.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private ConnectMask() {
    }

    /** The mask bit for a single direction. */
    public static int bit(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }

    /** Index of a horizontal facing in {@code north, east, south, west} order. */
    public static int facingSteps(Direction facing) {
        for (int i = 0; i < HORIZONTAL.length; i++) {
            if (HORIZONTAL[i] == facing) {
                return i;
            }
        }
        // A vertical facing, or any facing not in the array, gives 0, the same result as north.
        return 0;
    }

    /** Rotates a mask steps x 90 degrees clockwise (viewed from above); vertical bits untouched. */
    public static int rotate(int mask, int steps) {
        // Negative steps fold into 0..3.
        int normalized = (steps % 4 + 4) % 4;
        // Only the vertical bits are carried over unchanged; bits above DOWN are dropped.
        int result = mask & (UP | DOWN);

        for (int i = 0; i < HORIZONTAL.length; i++) {
            if ((mask & (1 << i)) != 0) {
                // Example: mask EAST (bit 1) with steps 1 sets bit 2, giving SOUTH (4).
                result |= 1 << (i + normalized) % 4;
            }
        }

        return result;
    }

    /** Converts a world-frame neighbor mask to the block's local frame (the inverse of placement rotation). */
    public static int toLocal(int worldMask, Direction facing) {
        // Example: facing EAST gives steps 1, so world NORTH (1) is rotated by -1, which
        // normalizes to 3, and becomes local WEST (8).
        return rotate(worldMask, -facingSteps(facing));
    }

    /** The model-path suffix for a local mask. */
    public static String modelSuffix(int localMask) {
        return SUFFIX + localMask;
    }

    /**
     * Extracts the trailing variant mask from a model path, or {@code -1} when the path is
     * not a {@code <id>__c<mask>} variant. Only a suffix carrying a valid
     * {@code 0..(1<<6)-1} mask counts.
     */
    public static int parseSuffix(String path) {
        int index = path.lastIndexOf(SUFFIX);
        if (index < 0) {
            return -1;
        }

        try {
            // Everything after the last suffix must parse as a whole int, so trailing text after
            // the digits yields -1.
            int mask = Integer.parseInt(path.substring(index + SUFFIX.length()));
            // Values of 64 or more are rejected, so "x__c70" gives -1.
            return mask >= 0 && mask < ALL_COUNT ? mask : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Strips a valid variant suffix from a model path, returning the plain id path. */
    public static String stripSuffix(String path) {
        int index = path.lastIndexOf(SUFFIX);
        if (index < 0) {
            return path;
        }

        // A suffix that does not parse leaves the path untouched, so "a__cfoo" is returned whole.
        return parseSuffix(path) == -1 ? path : path.substring(0, index);
    }
}
