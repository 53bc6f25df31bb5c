/*
 * Fits a Blockbench model into each item display context. The vanilla block item transforms are
 * made for a one-block cube; a decoration can be a cup or a three-block wardrobe. fit measures the
 * corners of the model's visible cubes where the bakery puts them (turned, scaled, centred in the
 * block, shifted by the root node), turns them as each context turns its model, and picks the scale
 * and shift that make the turned model take the room the turned cube takes, centred where the cube
 * would be. Tools get the held-tool angles in the hands instead of the block ones.
 */
package com.lanvorio.decocraft.models.bbmodel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Item display transforms fitted to a model's bounds.
 *
 * <p>Each context starts from the vanilla transform of its kind (rotation in degrees, translation
 * in pixels, scale for a unit cube). The model's turned bounds are compared with the turned unit
 * cube's: the scale grows or shrinks by the ratio of the two on the axes that matter for the
 * context (the screen axes in the GUI, all three in the world), within {@link #MIN_ZOOM} to
 * {@link #MAX_ZOOM}, and the translation moves the model's turned centre where the cube's is.
 */
public final class BBItemTransforms {
    private BBItemTransforms() {
    }

    /** A model far larger than a block is shrunk at most this far, a tiny one grown at most this far. */
    private static final float MIN_ZOOM = 0.125F;
    private static final float MAX_ZOOM = 2.0F;

    /**
     * The display transforms of a model baked at {@code scale} under the connect mask (-1 shows
     * every element); {@link ItemTransforms#NO_TRANSFORMS} for a model with no visible cube.
     */
    public static ItemTransforms fit(BBModel model, float scale, int connectMask, boolean tool) {
        float[][] corners = corners(model, scale, connectMask);
        if (corners.length == 0) {
            return ItemTransforms.NO_TRANSFORMS;
        }
        ItemTransform gui = fitted(corners, 30, 225, 0, 0, 0, 0, 0.625F, false, true);
        ItemTransform ground = fitted(corners, 0, 0, 0, 0, 3, 0, 0.25F, false, false);
        ItemTransform fixed = fitted(corners, 0, 0, 0, 0, 0, 0, 0.5F, false, false);
        ItemTransform head = fitted(corners, 0, 0, 0, 0, 0, 0, 1.0F, false, false);
        ItemTransform thirdRight;
        ItemTransform thirdLeft;
        ItemTransform firstRight;
        ItemTransform firstLeft;
        if (tool) {
            // Held like a tool: upright in the fist, tipped forward.
            thirdRight = fitted(corners, 0, -90, 55, 0, 4, 0.5F, 0.85F, false, false);
            thirdLeft = fitted(corners, 0, -90, 55, 0, 4, 0.5F, 0.85F, true, false);
            firstRight = fitted(corners, 0, -90, 25, 1.13F, 3.2F, 1.13F, 0.68F, false, false);
            firstLeft = fitted(corners, 0, -90, 25, 1.13F, 3.2F, 1.13F, 0.68F, true, false);
        } else {
            // Carried like a block.
            thirdRight = fitted(corners, 75, 45, 0, 0, 2.5F, 0, 0.375F, false, false);
            thirdLeft = fitted(corners, 75, 45, 0, 0, 2.5F, 0, 0.375F, true, false);
            firstRight = fitted(corners, 0, 45, 0, 0, 0, 0, 0.4F, false, false);
            firstLeft = fitted(corners, 0, 225, 0, 0, 0, 0, 0.4F, true, false);
        }
        return new ItemTransforms(thirdLeft, thirdRight, firstLeft, firstRight, head, gui, ground, fixed);
    }

    /**
     * The corners of every visible cube in block units, as the bakery places them: turned by the
     * element's and its groups' rotations, scaled about the model origin, moved to the block's
     * centre in x and z and shifted back by the root node.
     */
    private static float[][] corners(BBModel model, float scale, int connectMask) {
        if (model.elements == null) {
            return new float[0][];
        }
        BBModelParts.Locator root = null;
        for (BBModelParts.ElementBase base : model.elements) {
            if (base instanceof BBModelParts.Locator locator && locator.name != null
                    && locator.name.equalsIgnoreCase("root_node")) {
                root = locator;
                break;
            }
        }
        float rx = root != null && root.position != null ? root.position.x / 16F : 0F;
        float ry = root != null && root.position != null ? root.position.y / 16F : 0F;
        float rz = root != null && root.position != null ? root.position.z / 16F : 0F;
        List<float[]> out = new ArrayList<>();
        for (BBModelParts.ElementBase base : model.elements) {
            if (!(base instanceof BBModelParts.Element element) || element.from == null || element.to == null
                    || element.faces == null || element.faces.isEmpty()
                    || !BBConnectCondition.visible(element, connectMask)) {
                continue;
            }
            float grow = element.inflate / 2F;
            float x0 = Math.min(element.from.x, element.to.x) - grow;
            float y0 = Math.min(element.from.y, element.to.y) - grow;
            float z0 = Math.min(element.from.z, element.to.z) - grow;
            float x1 = Math.max(element.from.x, element.to.x) + grow;
            float y1 = Math.max(element.from.y, element.to.y) + grow;
            float z1 = Math.max(element.from.z, element.to.z) + grow;
            for (int i = 0; i < 8; i++) {
                float[] p = BBNodes.placed(element, (i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1,
                        (i & 4) == 0 ? z0 : z1);
                out.add(new float[] {
                        p[0] / 16F * scale + 0.5F - rx,
                        p[1] / 16F * scale - ry,
                        p[2] / 16F * scale + 0.5F - rz});
            }
        }
        return out.toArray(new float[0][]);
    }

    /**
     * One context's transform. The item renderer draws {@code T + R * s * (p - 0.5)}, R turning X,
     * then Y, then Z as written; a left-hand transform is mirrored when applied (rotation y and z
     * and translation x negated), so it is fitted under the mirrored rotation and stored unmirrored.
     *
     * @param screen fit only the x and y extents (the GUI looks along z), not all three
     */
    private static ItemTransform fitted(float[][] corners, float rotX, float rotY, float rotZ,
            float txPixels, float tyPixels, float tzPixels, float cubeScale, boolean leftHand, boolean screen) {
        float ay = leftHand ? -rotY : rotY;
        float az = leftHand ? -rotZ : rotZ;
        Quaternionf turn = new Quaternionf().rotationXYZ((float) Math.toRadians(rotX), (float) Math.toRadians(ay),
                (float) Math.toRadians(az));

        // The turned unit cube about its centre, the room this context gives a block.
        float[] cube = extent(turn, new float[][] {
                {0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 1, 0}, {0, 0, 1}, {1, 0, 1}, {0, 1, 1}, {1, 1, 1}});
        float[] box = extent(turn, corners);

        float zoom = Float.MAX_VALUE;
        for (int axis = 0; axis < (screen ? 2 : 3); axis++) {
            float size = box[axis + 3] - box[axis];
            if (size > 1e-4F) {
                zoom = Math.min(zoom, (cube[axis + 3] - cube[axis]) / size);
            }
        }
        if (zoom == Float.MAX_VALUE) {
            zoom = 1F;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        float s = cubeScale * zoom;

        // Move the turned, scaled centre of the model onto the turned cube's centre, which is the
        // context's own translation (mirrored in x for the left hand, as it is applied).
        float tx = (leftHand ? -txPixels : txPixels) / 16F - s * (box[0] + box[3]) / 2F;
        float ty = tyPixels / 16F - s * (box[1] + box[4]) / 2F;
        float tz = tzPixels / 16F - s * (box[2] + box[5]) / 2F;
        if (leftHand) {
            // Stored unmirrored: the renderer negates x again.
            tx = -tx;
        }
        return new ItemTransform(new Vector3f(rotX, rotY, rotZ), new Vector3f(tx, ty, tz), new Vector3f(s, s, s));
    }

    /** The bounds {min x, y, z, max x, y, z} of the points turned about the block centre. */
    private static float[] extent(Quaternionf turn, float[][] points) {
        float[] out = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        Vector3f v = new Vector3f();
        for (float[] p : points) {
            turn.transform(v.set(p[0] - 0.5F, p[1] - 0.5F, p[2] - 0.5F));
            out[0] = Math.min(out[0], v.x);
            out[1] = Math.min(out[1], v.y);
            out[2] = Math.min(out[2], v.z);
            out[3] = Math.max(out[3], v.x);
            out[4] = Math.max(out[4], v.y);
            out[5] = Math.max(out[5], v.z);
        }
        return out;
    }
}
