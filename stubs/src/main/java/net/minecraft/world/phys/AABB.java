// Stand-in of the host (Minecraft): an axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    private static final double EPSILON = 1.0E-7;

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public double min(Direction.Axis axis) {
        return axis.choose(minX, minY, minZ);
    }

    public double max(Direction.Axis axis) {
        return axis.choose(maxX, maxY, maxZ);
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public AABB move(Vec3 offset) {
        return move(offset.x, offset.y, offset.z);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    /** Stretched on each axis towards the side the offset points at. */
    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(dx < 0.0 ? minX + dx : minX, dy < 0.0 ? minY + dy : minY, dz < 0.0 ? minZ + dz : minZ,
            dx > 0.0 ? maxX + dx : maxX, dy > 0.0 ? maxY + dy : maxY, dz > 0.0 ? maxZ + dz : maxZ);
    }

    public AABB expandTowards(Vec3 offset) {
        return expandTowards(offset.x, offset.y, offset.z);
    }

    public AABB minmax(AABB other) {
        return new AABB(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
            Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    public boolean intersects(AABB other) {
        return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean contains(Vec3 point) {
        return contains(point.x, point.y, point.z);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    /** Where the segment from..to first enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] nearest = {1.0};
        Direction face = clipFace(this, from, nearest, null, to.x - from.x, to.y - from.y, to.z - from.z);
        return face == null ? Optional.empty() : Optional.of(along(from, to, nearest[0]));
    }

    /** The first entry of the segment into any of the boxes (block-local boxes moved to pos), or null. */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        double[] nearest = {1.0};
        Direction face = null;
        for (AABB box : boxes) {
            face = clipFace(box.move(pos), from, nearest, face, to.x - from.x, to.y - from.y, to.z - from.z);
        }
        return face == null ? null : new BlockHitResult(along(from, to, nearest[0]), face, pos, false);
    }

    private static Vec3 along(Vec3 from, Vec3 to, double t) {
        return from.add(t * (to.x - from.x), t * (to.y - from.y), t * (to.z - from.z));
    }

    /**
     * Tests the three faces of the box that the ray (from, d) can enter through; a face hit nearer
     * than nearest[0] replaces it and gives its side, otherwise face stays.
     */
    private static Direction clipFace(AABB box, Vec3 from, double[] nearest, Direction face, double dx, double dy, double dz) {
        if (dx > EPSILON) {
            face = clipPoint(nearest, face, dx, dy, dz, box.minX, box.minY, box.maxY, box.minZ, box.maxZ,
                Direction.WEST, from.x, from.y, from.z);
        } else if (dx < -EPSILON) {
            face = clipPoint(nearest, face, dx, dy, dz, box.maxX, box.minY, box.maxY, box.minZ, box.maxZ,
                Direction.EAST, from.x, from.y, from.z);
        }
        if (dy > EPSILON) {
            face = clipPoint(nearest, face, dy, dz, dx, box.minY, box.minZ, box.maxZ, box.minX, box.maxX,
                Direction.DOWN, from.y, from.z, from.x);
        } else if (dy < -EPSILON) {
            face = clipPoint(nearest, face, dy, dz, dx, box.maxY, box.minZ, box.maxZ, box.minX, box.maxX,
                Direction.UP, from.y, from.z, from.x);
        }
        if (dz > EPSILON) {
            face = clipPoint(nearest, face, dz, dx, dy, box.minZ, box.minX, box.maxX, box.minY, box.maxY,
                Direction.NORTH, from.z, from.x, from.y);
        } else if (dz < -EPSILON) {
            face = clipPoint(nearest, face, dz, dx, dy, box.maxZ, box.minX, box.maxX, box.minY, box.maxY,
                Direction.SOUTH, from.z, from.x, from.y);
        }
        return face;
    }

    /** One face: the plane a = plane, bounded by b in [minB, maxB] and c in [minC, maxC]. */
    private static Direction clipPoint(double[] nearest, Direction face, double da, double db, double dc,
        double plane, double minB, double maxB, double minC, double maxC, Direction side,
        double startA, double startB, double startC) {
        double t = (plane - startA) / da;
        double b = startB + t * db;
        double c = startC + t * dc;
        if (0.0 < t && t < nearest[0] && minB - EPSILON < b && b < maxB + EPSILON && minC - EPSILON < c && c < maxC + EPSILON) {
            nearest[0] = t;
            return side;
        }
        return face;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AABB other
            && Double.compare(other.minX, minX) == 0 && Double.compare(other.minY, minY) == 0
            && Double.compare(other.minZ, minZ) == 0 && Double.compare(other.maxX, maxX) == 0
            && Double.compare(other.maxY, maxY) == 0 && Double.compare(other.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int hash = Double.hashCode(minX);
        hash = 31 * hash + Double.hashCode(minY);
        hash = 31 * hash + Double.hashCode(minZ);
        hash = 31 * hash + Double.hashCode(maxX);
        hash = 31 * hash + Double.hashCode(maxY);
        return 31 * hash + Double.hashCode(maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
