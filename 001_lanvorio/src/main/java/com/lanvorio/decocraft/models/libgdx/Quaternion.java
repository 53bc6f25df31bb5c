/*
 * A rotation quaternion; set(axis, degrees) makes the turn about a unit axis.
 */
package com.lanvorio.decocraft.models.libgdx;

public class Quaternion {

    public float x;
    public float y;
    public float z;
    public float w = 1;

    /** The turn by {@code degrees} about the unit {@code axis}. */
    public Quaternion set(Vector3 axis, float degrees) {
        double half = Math.toRadians(degrees) / 2;
        float sin = (float) Math.sin(half);
        this.x = axis.x * sin;
        this.y = axis.y * sin;
        this.z = axis.z * sin;
        this.w = (float) Math.cos(half);
        return this;
    }
}
