// Stand-in of the host (Minecraft): a sink of vertices: a position starts a vertex, the other attributes follow.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setColor(int color);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlayCoords, int lightCoords,
        float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlayCoords);
        setLight(lightCoords);
        setNormal(nx, ny, nz);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }

    default VertexConsumer setLight(int lightCoords) {
        return setUv2(lightCoords & 0xFFFF, lightCoords >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int overlayCoords) {
        return setUv1(overlayCoords & 0xFFFF, overlayCoords >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(Vector3fc position) {
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3fc position) {
        return addVertex(pose, position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x(), p.y(), p.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x(), n.y(), n.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, Vector3fc normal) {
        return setNormal(pose, normal.x(), normal.y(), normal.z());
    }

    /** Puts the quad's four vertices through the pose, tinted by the instance colour and lit with its light and overlay. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        BakedNormals normals = quad.bakedNormals();
        Vector3f faceNormal = new Vector3f(quad.direction().getStepX(), quad.direction().getStepY(), quad.direction().getStepZ());
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc local = quad.position(vertex);
            pose.pose().transformPosition(local.x(), local.y(), local.z(), position);
            int packedNormal = normals.normal(vertex);
            if (packedNormal == 0) {
                pose.transformNormal(faceNormal, normal);
            } else {
                pose.transformNormal(BakedNormals.unpackX(packedNormal), BakedNormals.unpackY(packedNormal),
                    BakedNormals.unpackZ(packedNormal), normal);
            }
            long uv = quad.packedUV(vertex);
            int color = QuadInstance.multiply(instance.getColor(vertex), quad.bakedColors().color(vertex));
            addVertex(position.x(), position.y(), position.z(), color, UVPair.unpackU(uv), UVPair.unpackV(uv),
                instance.overlayCoords(), instance.getLightCoords(vertex), normal.x(), normal.y(), normal.z());
        }
    }
}
