// Stand-in of the host (Minecraft): passes vertices on with texture coordinates taken from their position in camera space, projected on the face they lie on (the breaking cracks).
package com.mojang.blaze3d.vertex;

import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SheetedDecalTextureGenerator implements VertexConsumer {
    private final VertexConsumer delegate;
    private final Matrix4f cameraInversePose;
    private final Matrix3f normalInversePose;
    private final float textureScale;
    private final Vector3f worldPos = new Vector3f();
    private final Vector3f normal = new Vector3f();
    private float x;
    private float y;
    private float z;

    public SheetedDecalTextureGenerator(VertexConsumer delegate, PoseStack.Pose cameraPose, float textureScale) {
        this.delegate = delegate;
        this.cameraInversePose = new Matrix4f(cameraPose.pose()).invert();
        this.normalInversePose = new Matrix3f(cameraPose.normal()).invert();
        this.textureScale = textureScale;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlayCoords, int lightCoords,
        float nx, float ny, float nz) {
        this.x = x;
        this.y = y;
        this.z = z;
        delegate.addVertex(x, y, z);
        delegate.setColor(-1);
        delegate.setOverlay(overlayCoords);
        delegate.setLight(lightCoords);
        setNormal(nx, ny, nz);
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        delegate.setColor(-1);
        return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
        delegate.setColor(-1);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        delegate.setUv2(u, v);
        return this;
    }

    /** The normal ends the vertex: the texture coordinates are computed from the position seen along the face direction. */
    @Override
    public VertexConsumer setNormal(float nx, float ny, float nz) {
        delegate.setNormal(nx, ny, nz);
        normalInversePose.transform(nx, ny, nz, normal);
        Direction face = Direction.getApproximateNearest(normal.x(), normal.y(), normal.z());
        cameraInversePose.transformPosition(x, y, z, worldPos);
        float u;
        float v;
        // Here u and v are picked straight from two world coordinates by the face's axis, unlike
        // Minecraft, which first rotates the position by the face direction's rotation, so the
        // orientation and sign of the cracks on a face can differ.
        switch (face.getAxis()) {
            case X -> {
                u = worldPos.z();
                v = worldPos.y();
            }
            case Y -> {
                u = worldPos.x();
                v = worldPos.z();
            }
            default -> {
                u = worldPos.x();
                v = worldPos.y();
            }
        }
        delegate.setUv(-u * textureScale, -v * textureScale);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        delegate.setLineWidth(width);
        return this;
    }
}
