// Stand-in of the host (Minecraft): a model transform (translation, rotations, scale) as one matrix.
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class Transformation {
    private static final Transformation IDENTITY = new Transformation(new Matrix4f());

    private final Matrix4fc matrix;

    public Transformation(@Nullable Matrix4fc matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    /** translation x left rotation x scale x right rotation; a null part is left out. */
    public Transformation(@Nullable Vector3fc translation, @Nullable Quaternionfc leftRotation,
        @Nullable Vector3fc scale, @Nullable Quaternionfc rightRotation) {
        Matrix4f m = new Matrix4f();
        if (translation != null) {
            m.translation(translation);
        }
        if (leftRotation != null) {
            m.rotate(leftRotation);
        }
        if (scale != null) {
            m.scale(scale);
        }
        if (rightRotation != null) {
            m.rotate(rightRotation);
        }
        this.matrix = m;
    }

    public static Transformation identity() {
        return IDENTITY;
    }

    public Matrix4fc getMatrix() {
        return matrix;
    }
}
