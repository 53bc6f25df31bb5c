/*
 * One node of a Blockbench model drawn as a tree of parts: a group or a cube with its pivot (its
 * origin relative to the parent's, in pixels), its rest rotation in degrees and, for a cube, the
 * box of its faces. A node whose group is keyframed carries the sampled rotation, position and
 * scale on top of its rest pose and counts as a bone: it and everything under it move. Drawing
 * walks the tree with a pose stack, turning each node about its pivot in the same X, Y, Z order as
 * the baked block model, and writes each textured face as one quad with the sprite's atlas UVs.
 * The Part filter picks the moving or the still parts, and the ModelBox face filter the opaque or
 * the glass faces, so one model can be split over several layers.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader;
import com.lanvorio.decocraft.models.bbmodel.DecoTranslucency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.level.CardinalLighting;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public class AnimatedModelRenderer {

    /** Which parts a draw covers: all, only those that stay still, or only the moving ones. */
    public enum Part {
        ALL, STATIC, ANIMATED;

        boolean takes(boolean moving) {
            return this == ALL || (this == ANIMATED) == moving;
        }
    }

    private final int resX, resY;
    private final BBModelParts.@Nullable Element element;
    public final String name;
    private final BlockbenchLoader.BlockbenchSetting setting;
    private final List<AnimatedModelRenderer> children = new ArrayList<>();
    private final List<ModelBox> boxes = new ArrayList<>();
    private float pivotX, pivotY, pivotZ;
    /** Rest rotation about X, Y and Z, in degrees. */
    public float pitch, yaw, roll;
    /** The group this node draws, matched against keyframes; null for plain cubes. */
    @Nullable UUID uuid;
    /** This frame's sampled channels, or null while the node is not keyframed. */
    private @Nullable Map<BBModelParts.Channel, float[]> anim;

    public AnimatedModelRenderer(int resX, int resY, BBModelParts.@Nullable Element element, String name,
                                 BlockbenchLoader.BlockbenchSetting setting) {
        this.resX = resX;
        this.resY = resY;
        this.element = element;
        this.name = name;
        this.setting = setting;
    }

    public void setPivot(float x, float y, float z) {
        pivotX = x;
        pivotY = y;
        pivotZ = z;
    }

    public void addChild(AnimatedModelRenderer child) {
        children.add(child);
    }

    /** Adds the element's box with its corner at x, y, z and the given size, in pixels from the pivot. */
    public void addCuboid(float x, float y, float z, float w, float h, float d) {
        if (element != null) boxes.add(new ModelBox(this, x, y, z, w, h, d));
    }

    /** Takes this frame's channels for every keyframed group of the tree; other nodes go back to rest. */
    void animate(Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes) {
        anim = uuid == null ? null : keyframes.get(uuid);
        for (AnimatedModelRenderer child : children) child.animate(keyframes);
    }

    /**
     * Shade for a unit normal: each axis contributes its face's light in proportion to its squared
     * component, so an axis-aligned normal gets exactly that face's shade.
     */
    public static float cardinalShade(CardinalLighting lighting, float x, float y, float z) {
        return x * x * (x > 0 ? lighting.east() : lighting.west())
                + y * y * (y > 0 ? lighting.up() : lighting.down())
                + z * z * (z > 0 ? lighting.south() : lighting.north());
    }

    /** Draws the whole tree in white, unshaded. */
    public void renderUnshaded(PoseStack pose, VertexConsumer vc, int light, int overlay, TextureAtlasSprite sprite) {
        renderFiltered(pose, vc, light, overlay, sprite, null, null, 1f, 1f, 1f, 1f, null, Part.ALL);
    }

    public void renderShaded(PoseStack pose, VertexConsumer vc, int light, int overlay, TextureAtlasSprite sprite,
                             @Nullable CardinalLighting lighting) {
        renderShaded(pose, vc, light, overlay, sprite, lighting, Part.ALL);
    }

    public void renderShaded(PoseStack pose, VertexConsumer vc, int light, int overlay, TextureAtlasSprite sprite,
                             @Nullable CardinalLighting lighting, Part part) {
        renderFiltered(pose, vc, light, overlay, sprite, null, null, 1f, 1f, 1f, 1f, lighting, part);
    }

    /**
     * Draws the tree tinted by r, g, b, a and shaded by the lighting (none when null). With
     * onlyNode set only that node's subtree is drawn; the subtree of excludeNode is left out.
     */
    public void renderFiltered(PoseStack pose, VertexConsumer vc, int light, int overlay, TextureAtlasSprite sprite,
                               @Nullable String onlyNode, @Nullable String excludeNode,
                               float r, float g, float b, float a, @Nullable CardinalLighting lighting, Part part) {
        draw(pose, new Draw(vc, light, overlay, sprite, onlyNode, excludeNode, r, g, b, a, lighting, part),
                false, onlyNode == null, false, false);
    }

    /**
     * Visits every keyframed node, parents first, with the pose at that node: its rest pose when
     * rest is set, else its animated one. The subtree of excludeNode is skipped.
     */
    void walkBones(PoseStack pose, boolean rest, @Nullable String excludeNode,
                   BiConsumer<AnimatedModelRenderer, PoseStack> visit) {
        if (named(excludeNode)) return;
        pose.pushPose();
        transform(pose, rest);
        if (anim != null) visit.accept(this, pose);
        for (AnimatedModelRenderer child : children) child.walkBones(pose, rest, excludeNode, visit);
        pose.popPose();
    }

    /** Draws what moves with this bone, the pose already at it: its boxes and the still nodes below it. */
    void renderBone(PoseStack pose, VertexConsumer vc, int light, int overlay, TextureAtlasSprite sprite,
                    @Nullable CardinalLighting lighting) {
        drawContents(pose, new Draw(vc, light, overlay, sprite, null, null, 1f, 1f, 1f, 1f, lighting, Part.ALL),
                true, true, true, true);
    }

    private boolean named(@Nullable String node) {
        return node != null && (node.equals(name) || name.endsWith("/" + node));
    }

    private void draw(PoseStack pose, Draw d, boolean moving, boolean included, boolean rest, boolean stopAtBones) {
        if (named(d.exclude) || (stopAtBones && anim != null)) return;
        pose.pushPose();
        transform(pose, rest);
        drawContents(pose, d, moving || anim != null, included || named(d.only), rest, stopAtBones);
        pose.popPose();
    }

    private void drawContents(PoseStack pose, Draw d, boolean moving, boolean included, boolean rest, boolean stopAtBones) {
        if (included && d.part.takes(moving)) {
            for (ModelBox box : boxes) box.emit(pose.last(), d);
        }
        for (AnimatedModelRenderer child : children) child.draw(pose, d, moving, included, rest, stopAtBones);
    }

    /**
     * Moves to the pivot (shifted by the position channel, X mirrored), turns by the rest rotation
     * combined with the rotation channel (X and Y subtracted, Z added, as BBNodes.degrees does) and
     * applies the scale channel.
     */
    private void transform(PoseStack pose, boolean rest) {
        float rx = pitch, ry = yaw, rz = roll;
        float px = pivotX, py = pivotY, pz = pivotZ;
        float[] scale = null;
        if (!rest && anim != null) {
            float[] rot = anim.get(BBModelParts.Channel.ROTATION);
            if (rot != null) {
                rx -= rot[0];
                ry -= rot[1];
                rz += rot[2];
            }
            float[] pos = anim.get(BBModelParts.Channel.POSITION);
            if (pos != null) {
                px -= pos[0];
                py += pos[1];
                pz += pos[2];
            }
            scale = anim.get(BBModelParts.Channel.SCALE);
        }
        pose.translate(px / 16f, py / 16f, pz / 16f);
        if (rx != 0 || ry != 0 || rz != 0) {
            pose.mulPose(new Quaternionf().rotationZYX((float) Math.toRadians(rz), (float) Math.toRadians(ry),
                    (float) Math.toRadians(rx)));
        }
        if (scale != null) pose.scale(scale[0], scale[1], scale[2]);
    }

    /** One draw request, handed down the tree. */
    private record Draw(VertexConsumer vc, int light, int overlay, TextureAtlasSprite sprite,
                        @Nullable String only, @Nullable String exclude, float r, float g, float b, float a,
                        @Nullable CardinalLighting lighting, Part part) {}

    /** The faces of one cube, with corners in pixels relative to its node's pivot. */
    public static final class ModelBox {

        /** 0 emits every face, 1 only opaque faces, 2 only glass faces. */
        private static int filter;

        /**
         * The box corners each face takes, in quad order, as indices into min x, y, z, max x, y, z;
         * the same winding as the baked block quads, by Direction ordinal.
         */
        private static final int[][] CORNERS = {
                {0, 1, 5, 0, 1, 2, 3, 1, 2, 3, 1, 5}, // down
                {0, 4, 2, 0, 4, 5, 3, 4, 5, 3, 4, 2}, // up
                {3, 4, 2, 3, 1, 2, 0, 1, 2, 0, 4, 2}, // north
                {0, 4, 5, 0, 1, 5, 3, 1, 5, 3, 4, 5}, // south
                {0, 4, 2, 0, 1, 2, 0, 1, 5, 0, 4, 5}, // west
                {3, 4, 5, 3, 1, 5, 3, 1, 2, 3, 4, 2}, // east
        };

        /** Which faces the following draws emit: 0 all, 1 opaque, 2 glass. */
        public static void faceFilter(int mode) {
            filter = mode;
        }

        private final AnimatedModelRenderer node;
        private final List<Face> faces = new ArrayList<>();

        private ModelBox(AnimatedModelRenderer node, float x, float y, float z, float w, float h, float d) {
            this.node = node;
            BBModelParts.Element e = node.element;
            // Inflate grows each side by half its value, as in the baked model.
            float grow = e.inflate / 2f;
            float[] bounds = {x - grow, y - grow, z - grow, x + w + grow, y + h + grow, z + d + grow};
            if (e.faces == null) return;
            for (Map.Entry<Direction, BBModelParts.Face> entry : e.faces.entrySet()) {
                BBModelParts.Face face = entry.getValue();
                if (face == null || face.texture < 0 || face.uv == null) continue;
                int[] c = CORNERS[entry.getKey().ordinal()];
                float[] at = new float[12];
                for (int i = 0; i < 12; i++) at[i] = bounds[c[i]];
                faces.add(new Face(at, face.uv, node.setting));
            }
        }

        private void emit(PoseStack.Pose pose, Draw d) {
            for (Face face : faces) {
                if (filter != 0 && face.glass(d.sprite, node) != (filter == 2)) continue;
                Vector3f n = pose.normal().transform(new Vector3f(face.normal)).normalize();
                float shade = d.lighting != null && node.element.shade ? cardinalShade(d.lighting, n.x, n.y, n.z) : 1f;
                int color = channel(d.a, 1f) << 24 | channel(d.r, shade) << 16 | channel(d.g, shade) << 8 | channel(d.b, shade);
                Vector3f v = new Vector3f();
                for (int i = 0; i < 4; i++) {
                    pose.pose().transformPosition(face.at[i * 3] / 16f, face.at[i * 3 + 1] / 16f, face.at[i * 3 + 2] / 16f, v);
                    float u = d.sprite.getU0() + (d.sprite.getU1() - d.sprite.getU0()) * face.u[i] / node.resX;
                    float vv = d.sprite.getV0() + (d.sprite.getV1() - d.sprite.getV0()) * face.v[i] / node.resY;
                    d.vc.addVertex(v.x, v.y, v.z, color, u, vv, d.overlay, d.light, n.x, n.y, n.z);
                }
            }
        }

        private static int channel(float value, float shade) {
            return Math.max(0, Math.min(255, Math.round(value * shade * 255f)));
        }
    }

    /** One textured face: four corners, their UVs in model pixels and the outward normal. */
    private static final class Face {
        final float[] at;
        final float[] u = new float[4], v = new float[4];
        final Vector3f normal;
        final BBModelParts.UVCoordinate uv;
        private @Nullable TextureAtlasSprite checked;
        private boolean glass;

        Face(float[] at, BBModelParts.UVCoordinate uv, BlockbenchLoader.BlockbenchSetting setting) {
            this.at = at;
            this.uv = uv;
            // Corners 0 and 1 take one u edge and 2 and 3 the other, while 0 and 3 share a v; a
            // rectangle given backwards is mirrored, as in the baked model.
            boolean flipU = uv.u1 < uv.u0 ^ setting.flipU;
            boolean flipV = uv.v1 < uv.v0 ^ setting.flipV;
            for (int i = 0; i < 4; i++) {
                u[i] = (i < 2) != flipU ? Math.min(uv.u0, uv.u1) : Math.max(uv.u0, uv.u1);
                v[i] = (i == 1 || i == 2) != flipV ? Math.max(uv.v0, uv.v1) : Math.min(uv.v0, uv.v1);
            }
            Vector3f c1 = new Vector3f(at[3], at[4], at[5]);
            Vector3f a = new Vector3f(at[6], at[7], at[8]).sub(c1);
            Vector3f b = new Vector3f(at[0], at[1], at[2]).sub(c1);
            Vector3f n = a.cross(b);
            this.normal = n.lengthSquared() > 0 ? n.normalize() : new Vector3f(0, 1, 0);
        }

        /** Whether the face samples translucent pixels of the sprite, or the model is transparent. */
        boolean glass(TextureAtlasSprite sprite, AnimatedModelRenderer node) {
            if (sprite != checked) {
                checked = sprite;
                glass = node.setting.transparency || DecoTranslucency.partial(sprite, uv, node.resX, node.resY);
            }
            return glass;
        }
    }
}
