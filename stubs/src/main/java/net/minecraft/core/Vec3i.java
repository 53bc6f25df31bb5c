// Stand-in of the host (Minecraft): an integer vector of three coordinates.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    protected Vec3i setX(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i setY(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i setZ(int z) {
        this.z = z;
        return this;
    }

    public Vec3i offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(getX() + dx, getY() + dy, getZ() + dz);
    }

    public Vec3i offset(Vec3i other) {
        return offset(other.getX(), other.getY(), other.getZ());
    }

    public Vec3i relative(Direction direction, int steps) {
        return steps == 0 ? this : new Vec3i(getX() + direction.getStepX() * steps,
            getY() + direction.getStepY() * steps, getZ() + direction.getStepZ() * steps);
    }

    public Vec3i relative(Direction direction) {
        return relative(direction, 1);
    }

    public Vec3i above() {
        return relative(Direction.UP);
    }

    public Vec3i below() {
        return relative(Direction.DOWN);
    }

    public double distSqr(Vec3i other) {
        return distToLowCornerSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distToLowCornerSqr(double px, double py, double pz) {
        double dx = getX() - px;
        double dy = getY() - py;
        double dz = getZ() - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = getX() + 0.5 - px;
        double dy = getY() + 0.5 - py;
        double dz = getZ() + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(Position position) {
        return distToCenterSqr(position.x(), position.y(), position.z());
    }

    public boolean closerToCenterThan(Position position, double distance) {
        return distToCenterSqr(position) < distance * distance;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i other
            && getX() == other.getX() && getY() == other.getY() && getZ() == other.getZ();
    }

    @Override
    public int hashCode() {
        return (getY() + getZ() * 31) * 31 + getX();
    }

    @Override
    public int compareTo(Vec3i other) {
        if (getY() != other.getY()) {
            return getY() - other.getY();
        }
        return getZ() == other.getZ() ? getX() - other.getX() : getZ() - other.getZ();
    }

    @Override
    public String toString() {
        // Minecraft prints the class name and fields instead, such as BlockPos{x=1, y=2, z=3},
        // where this stub gives [1, 2, 3].
        return "[" + getX() + ", " + getY() + ", " + getZ() + "]";
    }

    public String toShortString() {
        return getX() + ", " + getY() + ", " + getZ();
    }
}
