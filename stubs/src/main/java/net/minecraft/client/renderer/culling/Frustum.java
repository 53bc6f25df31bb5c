// Stand-in of the host (Minecraft): the view frustum (projection times view) at a camera position; tests boxes against its planes with JOML.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private final Matrix4f matrix = new Matrix4f();
    private Vector4f viewVector;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        calculateFrustum(modelView, projection);
    }

    public Frustum(Frustum other) {
        this.intersection.set(other.matrix);
        this.matrix.set(other.matrix);
        this.camX = other.camX;
        this.camY = other.camY;
        this.camZ = other.camZ;
        this.viewVector = other.viewVector;
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    private void calculateFrustum(Matrix4f modelView, Matrix4f projection) {
        projection.mul(modelView, matrix);
        intersection.set(matrix);
        viewVector = matrix.transformTranspose(new Vector4f(0.0F, 0.0F, 1.0F, 0.0F));
    }

    public boolean isVisible(AABB box) {
        if (Double.isInfinite(box.minX) || Double.isInfinite(box.minY) || Double.isInfinite(box.minZ)
            || Double.isInfinite(box.maxX) || Double.isInfinite(box.maxY) || Double.isInfinite(box.maxZ)) {
            return true;
        }
        return cubeInFrustum(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    private boolean cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        float x0 = (float) (minX - camX);
        float y0 = (float) (minY - camY);
        float z0 = (float) (minZ - camZ);
        float x1 = (float) (maxX - camX);
        float y1 = (float) (maxY - camY);
        float z1 = (float) (maxZ - camZ);
        int result = intersection.intersectAab(x0, y0, z0, x1, y1, z1);
        return result == FrustumIntersection.INTERSECT || result == FrustumIntersection.INSIDE;
    }

    public Vector4f getViewVector() {
        return viewVector;
    }

    public double getCamX() {
        return camX;
    }

    public double getCamY() {
        return camY;
    }

    public double getCamZ() {
        return camZ;
    }
}
