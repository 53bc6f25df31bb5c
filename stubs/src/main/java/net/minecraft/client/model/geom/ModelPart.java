// Stand-in of the host (Minecraft): a part of an entity model: boxes in pixels, a placement (offset, rotation, scale) relative to its parent, and child parts.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
        loadPose(pose);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** This part and all parts below it. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> parts = new ArrayList<>();
        parts.add(this);
        for (ModelPart child : children.values()) {
            parts.addAll(child.getAllParts());
        }
        return parts;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int lightCoords, int overlayCoords) {
        render(poseStack, buffer, lightCoords, overlayCoords, -1);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int lightCoords, int overlayCoords, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) {
                cube.compile(poseStack.last(), buffer, lightCoords, overlayCoords, color);
            }
        }
        for (ModelPart child : children.values()) {
            child.render(poseStack, buffer, lightCoords, overlayCoords, color);
        }
        poseStack.popPose();
    }

    /** A box of the part, in pixels, with the usual box texture layout starting at texU, texV. */
    public static class Cube {
        private final float[][] polygons;

        /**
         * All six faces are always built, with no growth and no mirroring. Minecraft's Cube takes
         * grow amounts, a mirror flag and the set of faces to build.
         */
        public Cube(int texU, int texV, float minX, float minY, float minZ, float width, float height, float depth, float texWidth, float texHeight) {
            float maxX = minX + width;
            float maxY = minY + height;
            float maxZ = minZ + depth;
            float u0 = texU;
            float u1 = texU + depth;
            float u2 = texU + depth + width;
            float u3 = texU + depth + width + width;
            float u4 = texU + depth + width + depth;
            float u5 = texU + depth + width + depth + width;
            float v0 = texV;
            float v1 = texV + depth;
            float v2 = texV + depth + height;
            this.polygons = new float[][] {
                face(0, -1, 0, texWidth, texHeight, u1, v0, u2, v1, maxX, minY, maxZ, minX, minY, maxZ, minX, minY, minZ, maxX, minY, minZ),
                face(0, 1, 0, texWidth, texHeight, u2, v1, u3, v0, maxX, maxY, minZ, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ),
                face(-1, 0, 0, texWidth, texHeight, u0, v1, u1, v2, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, minX, minY, minZ),
                face(0, 0, -1, texWidth, texHeight, u1, v1, u2, v2, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ),
                face(1, 0, 0, texWidth, texHeight, u2, v1, u4, v2, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ),
                face(0, 0, 1, texWidth, texHeight, u4, v1, u5, v2, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, minX, minY, maxZ)
            };
        }

        private static float[] face(float nx, float ny, float nz, float texWidth, float texHeight, float uA, float vA, float uB, float vB,
            float... corners) {
            float[] polygon = new float[3 + 4 * 5];
            polygon[0] = nx;
            polygon[1] = ny;
            polygon[2] = nz;
            float[][] uvs = {{uA, vB}, {uA, vA}, {uB, vA}, {uB, vB}};
            for (int i = 0; i < 4; i++) {
                polygon[3 + i * 5] = corners[i * 3];
                polygon[4 + i * 5] = corners[i * 3 + 1];
                polygon[5 + i * 5] = corners[i * 3 + 2];
                polygon[6 + i * 5] = uvs[i][0] / texWidth;
                polygon[7 + i * 5] = uvs[i][1] / texHeight;
            }
            return polygon;
        }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int lightCoords, int overlayCoords, int color) {
            Vector3f normal = new Vector3f();
            Vector3f position = new Vector3f();
            for (float[] polygon : polygons) {
                pose.transformNormal(polygon[0], polygon[1], polygon[2], normal);
                for (int i = 0; i < 4; i++) {
                    int at = 3 + i * 5;
                    pose.pose().transformPosition(polygon[at] / 16.0F, polygon[at + 1] / 16.0F, polygon[at + 2] / 16.0F, position);
                    buffer.addVertex(position.x(), position.y(), position.z(), color, polygon[at + 3], polygon[at + 4], overlayCoords, lightCoords,
                        normal.x(), normal.y(), normal.z());
                }
            }
        }
    }
}
