/*
 * Draws one mirror's reflection into its target. The viewer's eye is mirrored through the pane's
 * plane, and the scene is drawn from that eye through the pane as through a window: an off-axis
 * frustum whose near plane lies on the pane, so nothing behind the mirror shows and the image
 * fills the texture exactly as the pane's corners span it. What is drawn is Decocraft's own: the
 * cached block geometry of AnimatedGpuRenderer, with the mirror's own block cut at the pane, and
 * the underlays in front of the mirror. RENDERING_MIRROR is set for the length of the pass, so the
 * renderers called queue and draw for the mirror rather than the main view.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.UnderlayAnimations;
import com.lanvorio.decocraft.client.render.UnderlayWorldRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class MirrorWorldRenderer {

    private MirrorWorldRenderer() {}

    /** Set while a reflection is being drawn. */
    public static boolean RENDERING_MIRROR;

    /** How far from the pane the reflected scene reaches, in blocks. */
    static final double RANGE = 32.0;
    /** The mirror's own block shows only where it reaches this far in front of the pane. */
    private static final float OWN_MARGIN = 1f / 32f;
    /** Reflection texels along the longer side of the pane when no density is set. */
    private static final int FIXED_SIZE = 512;
    private static final int MAX_SIZE = 2048;

    private static final ProjectionMatrixBuffer PROJECTION = new ProjectionMatrixBuffer("decocraft mirror");

    private static MirrorTextureManager.@Nullable Entry current;
    private static Vec3 eye = Vec3.ZERO;

    /** The mirror being drawn, or null outside a pass. */
    static MirrorTextureManager.@Nullable Entry current() {
        return current;
    }

    /** The mirrored eye of the pass in progress. */
    static Vec3 eye() {
        return eye;
    }

    /**
     * Whether the moving parts of the block at {@code pos} show in the mirror being drawn: the
     * block stands in front of the pane and within reach of it.
     */
    public static boolean animatedPartsVisible(BlockPos pos) {
        MirrorTextureManager.Entry entry = current;
        if (!RENDERING_MIRROR || entry == null || entry.corner == null) return false;
        double dx = pos.getX() + 0.5 - entry.corner.x;
        double dy = pos.getY() + 0.5 - entry.corner.y;
        double dz = pos.getZ() + 0.5 - entry.corner.z;
        double front = dx * entry.normal.x + dy * entry.normal.y + dz * entry.normal.z;
        return front > -0.5 && dx * dx + dy * dy + dz * dz <= RANGE * RANGE;
    }

    /**
     * Draws the reflection of what {@code camera} sees in the entry's pane. Returns false, drawing
     * nothing, when the camera is not in front of the pane.
     */
    static boolean render(MirrorTextureManager.Entry entry, Vec3 camera) {
        Vec3 a = entry.corner;
        if (a == null) return false;
        // Snapped eyes move the reflection in steps, as the pixel grid of a pixelated mirror.
        float snap = Config.mirrorSnapBlocks;
        Vec3 viewer = snap > 0f ? new Vec3(Math.round(camera.x / snap) * snap,
                Math.round(camera.y / snap) * snap, Math.round(camera.z / snap) * snap) : camera;
        Vector3f n = entry.normal;
        double side = (viewer.x - a.x) * n.x + (viewer.y - a.y) * n.y + (viewer.z - a.z) * n.z;
        if (side <= 0.01) return false;
        Vec3 mirrored = viewer.add(-2 * side * n.x, -2 * side * n.y, -2 * side * n.z);

        // Seen from the mirrored eye, behind the pane, left and right swap: the screen's lower-left
        // corner (pa) is the pane's lower-right one, its right runs along -right, its lower-right
        // (pb) is the pane's corner, and it faces back along -n, toward that eye.
        Vector3f right = new Vector3f(entry.right).negate().normalize();
        Vector3f up = new Vector3f(entry.up).normalize();
        Vector3f toEye = new Vector3f(n).negate();
        Vector3f pa = offset(a, entry.right, mirrored);
        Vector3f pb = offset(a, null, mirrored);
        Vector3f pc = offset(a, entry.right, mirrored).add(entry.up);
        float distance = -pa.dot(toEye);
        float near = Math.max(0.05f, distance - 0.01f);
        float scale = near / distance;
        Matrix4f projection = new Matrix4f().frustum(right.dot(pa) * scale, right.dot(pb) * scale,
                up.dot(pa) * scale, up.dot(pc) * scale, near, (float) (distance + RANGE));
        // The view turns only: positions are given relative to the mirrored eye.
        Matrix4f view = new Matrix4f().setLookAlong(new Vector3f(toEye).negate(), up);

        // The target's size follows the pane: the set density, else a fixed longer side.
        float w = entry.right.length(), h = entry.up.length();
        int ppb = Config.mirrorPixelsPerBlock;
        float texels = ppb > 0 ? ppb : FIXED_SIZE / Math.max(w, h);
        entry.ensure(Math.clamp(Math.round(w * texels), 1, MAX_SIZE), Math.clamp(Math.round(h * texels), 1, MAX_SIZE));

        Frustum frustum = new Frustum(view, projection);
        frustum.prepare(mirrored.x, mirrored.y, mirrored.z);

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.clearColorTexture(entry.colorView.texture(), 0xFF000000);
        encoder.clearDepthTexture(entry.depthView.texture(), 1.0);

        GpuTextureView oldColor = RenderSystem.outputColorTextureOverride;
        GpuTextureView oldDepth = RenderSystem.outputDepthTextureOverride;
        GpuBufferSlice oldProjection = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType oldType = RenderSystem.getProjectionType();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.set(view);
        RenderSystem.setProjectionMatrix(PROJECTION.getBuffer(projection), ProjectionType.PERSPECTIVE);
        RenderSystem.outputColorTextureOverride = entry.colorView;
        RenderSystem.outputDepthTextureOverride = entry.depthView;
        RENDERING_MIRROR = true;
        current = entry;
        eye = mirrored;
        try {
            // The plane point and normal in the world, for cutting the mirror's own block.
            AnimatedGpuRenderer.renderForMirrorPass(frustum, mirrored, entry.pos,
                    new Vector3f((float) a.x, (float) a.y, (float) a.z), new Vector3f(n), OWN_MARGIN);
            drawUnderlays(entry, frustum, mirrored);
        } finally {
            RENDERING_MIRROR = false;
            current = null;
            RenderSystem.outputColorTextureOverride = oldColor;
            RenderSystem.outputDepthTextureOverride = oldDepth;
            if (oldProjection != null) RenderSystem.setProjectionMatrix(oldProjection, oldType);
            modelView.popMatrix();
        }
        entry.drawn = true;
        return true;
    }

    /** {@code corner}, plus {@code edge} unless null, relative to {@code eye}. */
    private static Vector3f offset(Vec3 corner, @Nullable Vector3f edge, Vec3 eye) {
        Vector3f out = new Vector3f((float) (corner.x - eye.x), (float) (corner.y - eye.y), (float) (corner.z - eye.z));
        return edge != null ? out.add(edge) : out;
    }

    /**
     * The underlays in front of the pane and within reach, except the mirror's own. Animated ones
     * are left out: their cached geometry is already among AnimatedGpuRenderer's sections.
     */
    private static void drawUnderlays(MirrorTextureManager.Entry entry, Frustum frustum, Vec3 mirrored) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Map<BlockPos, UnderlayData> underlays = UnderlayManager.get(mc.level).getAllUnderlays();
        if (underlays.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack pose = new PoseStack();
        for (Map.Entry<BlockPos, UnderlayData> underlay : underlays.entrySet()) {
            BlockPos pos = underlay.getKey();
            UnderlayData data = underlay.getValue();
            if (!data.isValid() || pos.equals(entry.pos) || UnderlayAnimations.animated(data)) continue;
            if (!animatedPartsVisible(pos) || !frustum.isVisible(new AABB(pos).inflate(1.0))) continue;
            JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
            BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
            if (meta != null && meta.mirror && model != null) {
                UnderlayWorldRenderer.renderMirrorUnderlay(pose, buffers, pos, data, meta, model, mirrored);
            } else {
                UnderlayWorldRenderer.renderReflectedUnderlay(pose, buffers, pos, data, mirrored);
            }
        }
        buffers.endBatch();
    }
}
