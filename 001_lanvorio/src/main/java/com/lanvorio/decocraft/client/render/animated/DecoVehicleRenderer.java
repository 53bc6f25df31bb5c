/*
 * Draws a ridden vehicle: the model of the vehicle block its entry names, with the bones its
 * profile binds (wheels, steering, pedals...) posed for this frame by VehicleProfile.pose from the
 * driving state. The model turns as the seats do (DecoVehicleEntity.seatOffset): the model yaw
 * brings its forward onto +Z, then lean and pitch tilt it and the heading turns it, about the
 * entity's position, which is the model's origin. Extraction copies what the draw needs, so the
 * submitted geometry reads no entity.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.CardinalLighting;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

public class DecoVehicleRenderer extends EntityRenderer<DecoVehicleEntity, DecoVehicleRenderer.VehicleRenderState> {

    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    /** What one frame of a vehicle needs: its block, bone pose and placement. */
    public static class VehicleRenderState extends EntityRenderState {
        @Nullable DecoVehicleBlock block;
        Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes = Map.of();
        float yaw, pitch, lean;
        @Nullable CardinalLighting lighting;
    }

    public DecoVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public VehicleRenderState createRenderState() {
        return new VehicleRenderState();
    }

    @Override
    public void extractRenderState(DecoVehicleEntity vehicle, VehicleRenderState state, float partial) {
        super.extractRenderState(vehicle, state, partial);
        DecoVehicleBlock block = vehicle.block();
        state.block = block;
        // Without a kind no role can read its settings, so the model stays at rest.
        state.keyframes = block != null && block.kind != null
                ? block.profile.pose(vehicle.state, block.kind, partial, new HashMap<>()) : Map.of();
        state.yaw = vehicle.getYRot(partial);
        state.pitch = vehicle.getXRot(partial);
        state.lean = vehicle.state.lean(partial);
        state.lighting = AnimatedRenderer.cardinalLightingOf(vehicle.level());
    }

    @Override
    public void submit(VehicleRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        DecoVehicleBlock block = state.block;
        TextureAtlasSprite sprite = block == null || block.model == null ? null
                : AnimatedRenderer.spriteFor(DecoUnlitSprites.texture(block.meta));
        if (sprite == null) return;
        pose.pushPose();
        // seatOffset's turns, outermost first: heading, pitch, lean, model yaw.
        pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
        pose.mulPose(Axis.XP.rotationDegrees(state.pitch));
        pose.mulPose(Axis.ZP.rotationDegrees(state.lean));
        pose.mulPose(Axis.YP.rotationDegrees(180f - block.profile.modelYaw));
        pose.scale(block.profile.scale, block.profile.scale, block.profile.scale);
        collector.submitCustomGeometry(pose, DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, block.meta.transparency),
                (last, vc) -> {
                    // A fresh stack carrying the submitted pose.
                    PoseStack ps = new PoseStack();
                    ps.mulPose(new Matrix4f(last.pose()));
                    AnimatedRenderer.parseModel(block.meta, block.model, state.keyframes)
                            .renderShaded(ps, vc, state.lightCoords, OverlayTexture.NO_OVERLAY, sprite, state.lighting);
                });
        pose.popPose();
    }
}
