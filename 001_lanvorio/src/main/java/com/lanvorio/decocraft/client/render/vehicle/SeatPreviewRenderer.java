/*
 * Draws a light-blue ring each frame over the seat the local player's crosshair points at. The
 * target can be a vehicle block, with filler blocks resolved to their master first, or a vehicle
 * entity. Nothing is drawn while the player is crouching, already riding, or the hit finds no
 * seat. The ring is built from short quads that turn their faces toward the camera, so a thin line
 * reads well from any angle. Each call pushes its own pose and flushes its own batch, so no state
 * is carried between frames.
 */
package com.lanvorio.decocraft.client.render.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Blue ring marking the seat the crosshair points at, drawn in the world as camera-facing
 * quad strips.
 */
public final class SeatPreviewRenderer {
    private SeatPreviewRenderer() {}

    /**
     * Half-width of each edge quad in blocks, so a drawn line is 0.024 wide.
     */
    private static final float EDGE = 0.012f;

    public static void render(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || player.isCrouching() || player.isPassenger())
            return;
        net.minecraft.world.phys.HitResult hit = mc.hitResult;
        if (hit == null) return;

        Vec3 seat = null;
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            net.minecraft.world.phys.BlockHitResult bh = (net.minecraft.world.phys.BlockHitResult) hit;
            net.minecraft.core.BlockPos pos = bh.getBlockPos();
            net.minecraft.world.level.block.state.BlockState s = mc.level.getBlockState(pos);
            if (s.getBlock() instanceof com.lanvorio.decocraft.common.blocks.DecoFillerBlock) {
                pos = com.lanvorio.decocraft.common.blocks.DecoFillerBlock.masterOf(s, pos);
                s = mc.level.getBlockState(pos);
            }
            if (s.getBlock() instanceof DecoVehicleBlock vb) {
                // A negative index means the hit chose no seat, leaving seat null so nothing is
                // drawn.
                int idx = vb.seatFor(s, mc.level, pos, player, bh.getLocation());
                if (idx >= 0) seat = vb.seatWorld(s, mc.level, pos, idx);
            }
        } else if (hit.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY
                && ((net.minecraft.world.phys.EntityHitResult) hit).getEntity()
                        instanceof DecoVehicleEntity vehicle) {
            int idx = vehicle.seatAlongLook(player, hit.getLocation());
            if (idx >= 0) seat = vehicle.seatWorld(idx);
        }
        if (seat == null) return;

        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        // A stage event built without a pose stack draws in plain camera-relative space.
        PoseStack pose = event.getPoseStack() != null ? event.getPoseStack() : new PoseStack();
        pose.pushPose();
        // Level rendering is camera-relative, so translating by seat minus camera makes the seat
        // the local origin for every vertex.
        pose.translate(seat.x - cam.x, seat.y - cam.y, seat.z - cam.z);
        // eye position relative to the seat, which is the pose origin
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType proxy = RenderTypes.debugQuads();
        VertexConsumer vc = buffers.getBuffer(proxy);
        Vec3 eye = new Vec3(cam.x - seat.x, cam.y - seat.y, cam.z - seat.z);
        ring(pose, vc, eye, 0.03f, 0.2f);   // ring just above the seat point
        // Flushes only this render type right away, drawing the ring before the pose is popped.
        buffers.endBatch(proxy);
        pose.popPose();
    }

    private static void ring(PoseStack pose, VertexConsumer vc, Vec3 eye, float y, float r) {
        // Twenty straight edges of 18° each approximate the circle; for example the first edge
        // runs from angle 0 to π/10, all in the XZ plane at height y.
        final int N = 20;
        for (int i = 0; i < N; i++) {
            double a1 = 2 * Math.PI * i / N, a2 = 2 * Math.PI * (i + 1) / N;
            edge(pose, vc, eye, (float) (Math.cos(a1) * r), y, (float) (Math.sin(a1) * r),
                    (float) (Math.cos(a2) * r), y, (float) (Math.sin(a2) * r));
        }
    }

    /** One edge as a camera-facing quad strip. */
    private static void edge(PoseStack pose, VertexConsumer vc, Vec3 eye,
            float x1, float y1, float z1, float x2, float y2, float z2) {
        Vec3 a = new Vec3(x1, y1, z1), b = new Vec3(x2, y2, z2);
        Vec3 dir = b.subtract(a);
        Vec3 mid = a.add(b).scale(0.5);
        // The cross product of the edge with the direction to the eye is perpendicular to both, so
        // widening along it keeps the quad facing the camera.
        Vec3 side = dir.cross(eye.subtract(mid));
        // Looking straight along an edge makes that cross product vanish, so world up is used to
        // pick a side instead.
        if (side.lengthSqr() < 1.0e-8) side = dir.cross(new Vec3(0, 1, 0));
        side = side.normalize().scale(EDGE);
        // The four corners go a+, b+, b−, a− around the quad in one loop, which is the order a
        // quad vertex buffer expects.
        vertex(pose, vc, a.add(side));
        vertex(pose, vc, b.add(side));
        vertex(pose, vc, b.subtract(side));
        vertex(pose, vc, a.subtract(side));
    }

    private static void vertex(PoseStack pose, VertexConsumer vc, Vec3 p) {
        vc.addVertex(pose.last(), (float) p.x, (float) p.y, (float) p.z)
                .setColor(120, 220, 255, 200)   // light blue
                .setLight(LightCoordsUtil.pack(15, 15));   // always full brightness
    }
}
