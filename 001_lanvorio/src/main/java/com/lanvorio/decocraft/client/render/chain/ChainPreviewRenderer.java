/*
 * Draws the ghost of a chain being placed: after the first click of a chain item, a sagging line
 * from the chosen start to the anchor the cursor would pick next (the face-grid dot of the aimed
 * block, else the point the cursor aims at), along the same catenary the chain will take.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.render.DecoPlacementRenderer;
import com.lanvorio.decocraft.common.chains.ChainAnchors;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.utils.CatenaryMath;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class ChainPreviewRenderer {

    private static final int GHOST = 0xC0FFFFFF;
    private static final int SEGMENTS = 16;

    private ChainPreviewRenderer() {}

    public static void renderChainPreview(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.hitResult == null) return;
        Vec3 start = ChainItem.getClientPendingStart(mc.player.getUUID());
        if (start == null) return;
        Vec3 end = mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                ? ChainAnchors.snapToFace(hit.getBlockPos(), hit.getDirection(), hit.getLocation())
                : mc.hitResult.getLocation();
        if (start.distanceToSqr(end) < 1.0e-4) return;

        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
        List<Vec3> points = CatenaryMath.getCurvePoints(start, end, SEGMENTS, mc.level);
        for (int i = 0; i + 1 < points.size(); i++) {
            DecoPlacementRenderer.line(lines, pose, points.get(i).subtract(cam), points.get(i + 1).subtract(cam), GHOST);
        }
        buffers.endBatch(RenderTypes.lines());
    }
}
