// Stand-in of the host (Minecraft): a flip of a structure, left to right or front to back.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** The rotation that flips a facing as this mirror does: a half turn for a facing across the mirror, else none. */
    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        return this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X
            ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
