// Stand-in of the host (Minecraft): a stack of model transforms (a position matrix and its normal matrix per entry), over JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class PoseStack {
    private final List<Pose> poses = new ArrayList<>();
    private int lastIndex;

    public PoseStack() {
        poses.add(new Pose());
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().translate(x, y, z);
    }

    public void translate(Vector3fc offset) {
        translate(offset.x(), offset.y(), offset.z());
    }

    public void scale(float x, float y, float z) {
        last().scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        last().rotate(rotation);
    }

    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
        last().rotateAround(rotation, x, y, z);
    }

    public void mulPose(Matrix4fc matrix) {
        last().mulPose(matrix);
    }

    public void pushPose() {
        Pose current = last();
        lastIndex++;
        if (lastIndex >= poses.size()) {
            poses.add(current.copy());
        } else {
            poses.get(lastIndex).set(current);
        }
    }

    public void popPose() {
        if (lastIndex == 0) {
            throw new java.util.NoSuchElementException();
        }
        lastIndex--;
    }

    public Pose last() {
        return poses.get(lastIndex);
    }

    public boolean isEmpty() {
        return lastIndex == 0;
    }

    public void setIdentity() {
        last().setIdentity();
    }

    public static final class Pose {
        private final Matrix4f pose = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();
        private boolean trustedNormals = true;

        Pose() {
        }

        private Pose(Pose other) {
            set(other);
        }

        void set(Pose other) {
            pose.set(other.pose);
            normal.set(other.normal);
            trustedNormals = other.trustedNormals;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Vector3f transformNormal(Vector3fc normalIn, Vector3f destination) {
            return transformNormal(normalIn.x(), normalIn.y(), normalIn.z(), destination);
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f destination) {
            Vector3f result = normal.transform(x, y, z, destination);
            return trustedNormals ? result : result.normalize();
        }

        public Matrix4f translate(float x, float y, float z) {
            return pose.translate(x, y, z);
        }

        public void scale(float x, float y, float z) {
            pose.scale(x, y, z);
            if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
                if (x < 0.0F || y < 0.0F || z < 0.0F) {
                    normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
                }
            } else {
                normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
                trustedNormals = false;
            }
        }

        public void rotate(Quaternionfc rotation) {
            pose.rotate(rotation);
            normal.rotate(rotation);
        }

        public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
            pose.rotateAround(rotation, x, y, z);
            normal.rotate(rotation);
        }

        public void setIdentity() {
            pose.identity();
            normal.identity();
            trustedNormals = true;
        }

        public void mulPose(Matrix4fc matrix) {
            pose.mul(matrix);
            if (!isPureTranslation(matrix)) {
                if (isOrthonormal(matrix)) {
                    normal.mul(new Matrix3f(matrix));
                } else {
                    normal.set(new Matrix3f(new Matrix4f(pose).invert().transpose()));
                    trustedNormals = false;
                }
            }
        }

        private static boolean isPureTranslation(Matrix4fc m) {
            return (m.properties() & Matrix4fc.PROPERTY_TRANSLATION) != 0;
        }

        private static boolean isOrthonormal(Matrix4fc m) {
            return (m.properties() & Matrix4fc.PROPERTY_ORTHONORMAL) != 0;
        }

        public Pose copy() {
            return new Pose(this);
        }
    }
}
