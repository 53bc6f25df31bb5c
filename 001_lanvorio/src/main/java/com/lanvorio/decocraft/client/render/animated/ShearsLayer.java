/*
 * Draws the shears model for an entity holding a shears tool, with its two halves opened by the
 * current snip amount. The layer path reads snip from a VehicleRiderState, where a negative value
 * means no shears, while drawImmediate takes snip from its caller. drawn() resolves tool, rig,
 * model, sprite and per-half rotation keyframes into a Drawn record, and Drawn.draw places the
 * model at the rig's point before rendering. No body transform is applied here, so the rig's own
 * place and rotation carry the whole placement.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.client.render.ShearsPose;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.items.DecoToolBlockItem;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.CardinalLighting;

import org.joml.Matrix4f;

/**
 * Renders the shears rig on players, each half turned about the pivot by the
 * snip amount.
 */
public final class ShearsLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    public ShearsLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
        Minecraft client = Minecraft.getInstance();
        // Render states of other types, or a negative snip, end the layer before any entity
        // lookup.
        if (client.level == null || state.isInvisible || !(state instanceof VehicleRiderState sheared) || sheared.decocraft$snip() < 0.0F) {
            return;
        }

        if (!(client.level.getEntity(state.id) instanceof LivingEntity entity)) {
            return;
        }
        Drawn drawn = drawn(entity, sheared.decocraft$snip());
        if (drawn == null)
            return;

        // Nothing is pushed around this call because Drawn.draw does its own push and pop.
        collector.submitCustomGeometry(pose, drawn.layer, (last, vc) -> {
            PoseStack ps = new PoseStack();           // fresh stack carrying the submitted pose
            ps.mulPose(new Matrix4f(last.pose()));
            drawn.draw(ps, vc, light);
        });
    }


    /** Draws the shears straight into a buffer; nothing if there is nothing to draw. */
    public static void drawImmediate(PoseStack pose, MultiBufferSource.BufferSource buffers, LivingEntity entity, float snip, int light) {
        // This path does not check for a negative snip; it draws whatever value the caller passes,
        // then flushes just this render type.
        Drawn drawn = drawn(entity, snip);
        if (drawn == null)
            return;
        drawn.draw(pose, buffers.getBuffer(drawn.layer), light);
        buffers.endBatch(drawn.layer);
    }


    private static Drawn drawn(LivingEntity entity, float snip) {
        // Each lookup depends on the one before it, so a missing tool, bench entry, model or
        // sprite falls through to the single null return below.
        DecoToolBlockItem tool = ShearsPose.tool(entity);
        ShearsPose.Rig rig = tool == null ? null : ShearsPose.rig(tool);
        JsonContainer.Entry entry = tool == null ? null : DecoBenches.entryOf(tool);
        BBModel model = entry == null ? null : ModuleBlocks.MAT_TO_BB_MODEL.get(DecoBenches.idOf(entry));
        TextureAtlasSprite sprite = entry == null ? null : AnimatedRenderer.spriteFor(DecoUnlitSprites.texture(entry));
        if (rig == null || model == null || sprite == null)
            return null;

        Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes = new HashMap<>();
        // Exactly two halves are driven, so rig.halves needs at least two UUIDs.
        for (int half = 0; half < 2; half++) {
            // Each half's bone gets only a Y rotation, with the turn negated; if rig.turn returns
            // 15 for half 0, that bone is set to {0, -15, 0}.
            keyframes.put(rig.halves[half], Map.of(BBModelParts.Channel.ROTATION,
                    new float[]{0, -rig.turn(half, tool.snip, snip), 0}));
        }
        
        // The model comes from ModuleBlocks.MAT_TO_BB_MODEL rather than being parsed and cached
        // here like the held instruments.
        return new Drawn(entry, model, sprite, rig, keyframes,
                DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, entry.transparency),
                AnimatedRenderer.cardinalLightingOf(entity.level()));
    }

    /** Resolved draw request. */
    private record Drawn(JsonContainer.Entry entry, BBModel model, TextureAtlasSprite sprite,
            ShearsPose.Rig rig, Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes,
            RenderType layer, CardinalLighting lighting) {
        void draw(PoseStack pose, VertexConsumer vc, int light) {
            pose.pushPose();
            // Rig values are in model pixels, so dividing by 16 gives block units: a place.y of 8
            // becomes 0.5.
            pose.translate(rig.place.x / 16F, rig.place.y / 16F, rig.place.z / 16F);
            pose.mulPose(rig.toPlayer);
            // Read right to left, the three steps move the rig's centre to the origin, turn it by
            // toPlayer and set it down at place, so the rig rotates about its centre.
            pose.translate(-rig.centre.x / 16F, -rig.centre.y / 16F, -rig.centre.z / 16F);
            // Keyframes are rebuilt on each drawn() call, so every draw reflects the snip of that
            // frame.
            AnimatedRenderer.parseModel(entry, model, keyframes)
                    .renderShaded(pose, vc, light, OverlayTexture.NO_OVERLAY, sprite, lighting);
            pose.popPose();
        }
    }
}
