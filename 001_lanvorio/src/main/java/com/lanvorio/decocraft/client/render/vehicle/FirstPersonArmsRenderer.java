/*
 * Draws the local player's own posed limbs in first person while riding a deco vehicle, where the
 * vanilla hand is hidden (ItemInHandRendererMixin): the arms when the player grips the bars, or
 * with an empty hand on the first seat of a kind that shows the body in first person, and then
 * also the body and legs. The player's render state is extracted as for a third-person frame, so
 * the rider mixins fill in the vehicle pose, and the model is set up and placed as the living
 * renderer places it: at the render position, vehicle tilt, body yaw, flipped, scaled and lowered
 * by 1.501. The head is never drawn, as the camera sits inside it.
 */
package com.lanvorio.decocraft.client.render.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class FirstPersonArmsRenderer {
    private FirstPersonArmsRenderer() {}

    @SuppressWarnings("unchecked")
    public static void render(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || !mc.options.getCameraType().isFirstPerson()
                || !(player.getVehicle() instanceof DecoVehicleEntity vehicle)) return;
        VehicleKind kind = vehicle.kind();
        boolean body = kind != null && kind.rider_pose && kind.first_person_body && vehicle.seatOf(player) == 0;
        boolean arms = vehicle.holdsBars(player) || body && player.getMainHandItem().isEmpty();
        if (!body && !arms) return;
        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof AvatarRenderer<?> found)) return;
        AvatarRenderer<AbstractClientPlayer> renderer = (AvatarRenderer<AbstractClientPlayer>) found;

        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        AvatarRenderState state = renderer.createRenderState(player, partial);
        PlayerModel model = renderer.getModel();
        model.setupAnim(state);

        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        // A stage event built without a pose stack draws in plain camera-relative space.
        PoseStack pose = event.getPoseStack() != null ? event.getPoseStack() : new PoseStack();
        pose.pushPose();
        pose.translate(state.x - cam.x, state.y - cam.y, state.z - cam.z);
        if (state instanceof VehicleRiderState rider) RiderPose.tilt(pose, rider);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - state.bodyRot));
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.scale(0.9375F, 0.9375F, 0.9375F);
        pose.translate(0.0F, -1.501F, 0.0F);

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderTypes.entityTranslucent(renderer.getTextureLocation(state));
        VertexConsumer vc = buffers.getBuffer(type);
        int light = LevelRenderer.getLightCoords(mc.level, player.blockPosition());
        // Sleeves and trousers are children of the limbs, so they come along.
        if (body) for (ModelPart part : new ModelPart[] {model.body, model.leftLeg, model.rightLeg})
            part.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        if (arms) for (ModelPart part : new ModelPart[] {model.leftArm, model.rightArm})
            part.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        buffers.endBatch(type);
        pose.popPose();
    }
}
