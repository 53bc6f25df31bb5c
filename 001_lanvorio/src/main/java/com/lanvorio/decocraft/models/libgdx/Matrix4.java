/*
 * A 4x4 float matrix in column-major order: val[12..14] hold the translation.
 */
package com.lanvorio.decocraft.models.libgdx;

public class Matrix4 {

    /**
     * Sixteen entries in column-major order, so entry (row r, column c) sits at val[c * 4 + r].
     */
    public final float[] val = new float[16];

    /** The identity. */
    public Matrix4() {
        val[0] = val[5] = val[10] = val[15] = 1;
    }

    public Matrix4(float[] values) {
        // Copies the first 16 entries, so a shorter array throws ArrayIndexOutOfBoundsException
        // and later writes to the source don't reach this matrix.
        System.arraycopy(values, 0, val, 0, 16);
    }

    /** The rotation of a unit quaternion. */
    public Matrix4(Quaternion q) {
        // Fields other than the 3x3 block and val[15] keep the new array's zeros. For example, 90°
        // about Z (z = w ≈ 0.7071) gives val[0] = 0, val[1] = 1, val[4] = -1, val[5] = 0, turning
        // x onto y.
        float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
        float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
        float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
        val[0] = 1 - 2 * (yy + zz);
        val[1] = 2 * (xy + wz);
        val[2] = 2 * (xz - wy);
        val[4] = 2 * (xy - wz);
        val[5] = 1 - 2 * (xx + zz);
        val[6] = 2 * (yz + wx);
        val[8] = 2 * (xz + wy);
        val[9] = 2 * (yz - wx);
        val[10] = 1 - 2 * (xx + yy);
        val[15] = 1;
    }

    public Matrix4 setToScaling(float x, float y, float z) {
        // Clearing first discards any earlier rotation or translation, so this replaces the matrix
        // rather than combining with it.
        java.util.Arrays.fill(val, 0);
        val[0] = x;
        val[5] = y;
        val[10] = z;
        val[15] = 1;
        return this;
    }

    public Matrix4 setToTranslation(float x, float y, float z) {
        java.util.Arrays.fill(val, 0);
        val[0] = val[5] = val[10] = val[15] = 1;
        val[12] = x;
        val[13] = y;
        val[14] = z;
        return this;
    }
}
