/*
 * Draws a ridden vehicle: the model of the vehicle block its entry names, with the bones its
 * profile binds (wheels, steering, pedals...) posed for this frame by VehicleProfile.pose from the
 * driving state. The model turns as the seats do (DecoVehicleEntity.seatOffset): the model yaw
 * brings its forward onto +Z, then lean and pitch tilt it and the heading turns it, about the
 * entity's position, which is the model's origin. Extraction copies what the draw needs, so the
 * submitted geometry reads no entity. A vehicle that holds its pose is drawn from a mesh cached on
 * the GPU (AnimatedGpuRenderer.queueVehicle).
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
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
        RenderType type = DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, block.meta.transparency);
        // The cached mesh holds the turned model about the entity; it is drawn at the entity's
        // place relative to the camera. While it is not built, the vehicle is drawn the immediate way.
        Matrix4f turn = new Matrix4f(pose.last().pose()).setTranslation(0f, 0f, 0f);
        boolean cached = AnimatedGpuRenderer.queueVehicle(state.id, meshKey(state), type,
                (float) (state.x - camera.pos.x), (float) (state.y - camera.pos.y), (float) (state.z - camera.pos.z),
                vc -> draw(state, block, sprite, turn, vc));
        if (!cached) collector.submitCustomGeometry(pose, type, (last, vc) -> draw(state, block, sprite, last.pose(), vc));
        pose.popPose();
    }

    private static void draw(VehicleRenderState state, DecoVehicleBlock block, TextureAtlasSprite sprite, Matrix4f at, VertexConsumer vc) {
        // A fresh stack carrying the given pose.
        PoseStack ps = new PoseStack();
        ps.mulPose(new Matrix4f(at));
        AnimatedRenderer.parseModel(block.meta, block.model, state.keyframes)
                .renderShaded(ps, vc, state.lightCoords, OverlayTexture.NO_OVERLAY, sprite, state.lighting);
    }

    /** What the vehicle's mesh is built from: its block, turn, bone pose and light. */
    private static long meshKey(VehicleRenderState state) {
        long key = Objects.hash(state.block, state.yaw, state.pitch, state.lean, state.lightCoords, state.lighting);
        for (Map.Entry<UUID, Map<BBModelParts.Channel, float[]>> bone : state.keyframes.entrySet()) {
            key = 31 * key + bone.getKey().hashCode();
            for (Map.Entry<BBModelParts.Channel, float[]> channel : bone.getValue().entrySet()) {
                key = 31 * key + channel.getKey().hashCode() * 31L + Arrays.hashCode(channel.getValue());
            }
        }
        return key;
    }
}
