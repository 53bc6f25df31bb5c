/*
 * Outlines where a held blueprint would be built: its footprint at the locked anchor (or, before
 * the first click, at the block the cursor aims at, turned the way the player faces), green while
 * it fits and red while it does not, with every blocked cell outlined in red. The placement check
 * is BlueprintClicks' cached one, so drawing each frame costs at most one check per game tick.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.BlueprintClicks;
import com.lanvorio.decocraft.common.blueprints.DecoBlueprint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class DecoPlacementRenderer {

    private static final int FITS = 0xFF40FF40;
    private static final int BLOCKED = 0xFFFF4040;

    private DecoPlacementRenderer() {}

    public static void renderPlacementPreview(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        BlueprintClicks.Held held = BlueprintClicks.held(mc.player);
        DecoBlueprint structure = held == null ? null : held.item().structure();
        if (structure == null) return;
        BlueprintClicks.Lock lock = BlueprintClicks.lock();
        BlockPos anchor = lock != null ? lock.anchor() : BlueprintClicks.aimedAnchor(mc);
        if (anchor == null) return;
        int turns = lock != null ? lock.turns() : DecoBlueprint.turnsFor(mc.player.getDirection());
        DecoBlueprint.Check check = BlueprintClicks.check(mc.level, structure, anchor, turns);

        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
        box(lines, pose, structure.box(anchor, turns).move(-cam.x, -cam.y, -cam.z), check.fits() ? FITS : BLOCKED);
        for (BlockPos cell : check.blocked()) {
            box(lines, pose, new AABB(cell).move(-cam.x, -cam.y, -cam.z), BLOCKED);
        }
        buffers.endBatch(RenderTypes.lines());
    }

    /** The twelve edges of a box. */
    private static void box(VertexConsumer lines, PoseStack.Pose pose, AABB b, int argb) {
        double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                line(lines, pose, new Vec3(b.minX, ys[i], zs[j]), new Vec3(b.maxX, ys[i], zs[j]), argb);
                line(lines, pose, new Vec3(xs[i], b.minY, zs[j]), new Vec3(xs[i], b.maxY, zs[j]), argb);
                line(lines, pose, new Vec3(xs[i], ys[j], b.minZ), new Vec3(xs[i], ys[j], b.maxZ), argb);
            }
        }
    }

    /** One line segment from a to b, in the pose's space, with its direction as the normal. */
    public static void line(VertexConsumer lines, PoseStack.Pose pose, Vec3 a, Vec3 b, int argb) {
        Vec3 n = b.subtract(a).normalize();
        lines.addVertex(pose, (float) a.x, (float) a.y, (float) a.z).setColor(argb).setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
        lines.addVertex(pose, (float) b.x, (float) b.y, (float) b.z).setColor(argb).setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
