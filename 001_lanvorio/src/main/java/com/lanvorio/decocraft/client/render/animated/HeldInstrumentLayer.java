/*
 * Draws the instrument that HeldPose reports for a living entity, mounted on that entity's posed
 * body. Two entry points share one path: submit queues custom geometry for the avatar renderers,
 * and drawImmediate writes straight into a buffer source and flushes that render type at once.
 * Both first resolve a Held record through held(), and a null result means nothing is drawn.
 * Parsed instrument models are kept in a static name-keyed cache until clear() empties it.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.music.HeldPose;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.DecoException;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.utils.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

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

public final class HeldInstrumentLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

	/**
	 * Keyed by held model name; an empty Optional records a parse that returned null, so a broken
	 * model is not re-read on every frame.
	 */
	private static final Map<String, Optional<BBModel>> MODELS = new HashMap<>();

    /**
     * Drops every cached entry, failed parses included, so the next lookup of each name parses its
     * file again.
     */
    public static void clear() {
        MODELS.clear();
    }

	public HeldInstrumentLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
		super(parent);
	}

	@Override
	public void submit (
        PoseStack pose,
        SubmitNodeCollector collector,
        int light,
        AvatarRenderState state,
        float yRot,
        float xRot
    ) {

        Minecraft client = Minecraft.getInstance();
        // Without a level there is no entity to look up, and invisible avatars get no instrument.
        if (client.level == null || state.isInvisible) {
            return;
        }

        // The render state only carries an id, so the live entity is fetched to ask what it holds;
        // ids that no longer resolve to a LivingEntity are skipped.
        if (!(client.level.getEntity(state.id) instanceof LivingEntity entity)) {
            return;
        }
        Held held = held(entity);
        if (held == null)
            return;
        pose.pushPose();
        onBody(pose, getParentModel());
        collector.submitCustomGeometry(pose, held.layer, (last, vc) -> {
            // Fresh stack carrying the submitted pose.
            PoseStack ps = new PoseStack();
            // Copying into a new Matrix4f leaves the collector's matrix unchanged by whatever
            // transforms draw applies to its own stack.
            ps.mulPose(new Matrix4f(last.pose()));
            held.draw(ps, vc, light);
        });
        pose.popPose();
	}


    /**
     * Draws the held instrument straight into a buffer, mounted on the posed
     * body of the given model.
     */
    public static void drawImmediate(PoseStack pose, MultiBufferSource.BufferSource buffers,
            PlayerModel parent, LivingEntity entity, int light) {
        Held held = held(entity);
        if (held == null)
            return;

        pose.pushPose();
        onBody(pose, parent);
        // Same body transform as the layer path, but drawn now; endBatch flushes only this render
        // type instead of waiting for the caller to end the whole buffer source.
        held.draw(pose, buffers.getBuffer(held.layer), light);
        buffers.endBatch(held.layer);
        pose.popPose();
    }


    /**
     * The pieces needed to draw the entity's held instrument, or null if there
     * is nothing to draw; layer and immediate paths share this gate.
     */
    private static Held held(LivingEntity entity) {
        // HeldPose picks the animated block entity tied to this entity, and its meta supplies the
        // held model name, texture and transparency.
        AnimatedTileEntity te = HeldPose.instrument(entity);
        if (te == null)
            return null;
        JsonContainer.Entry meta = te.getMeta();

        BBModel model = model(meta.music.held.model);
        TextureAtlasSprite sprite = AnimatedRenderer.spriteFor(DecoUnlitSprites.texture(meta));
        // A missing model name, a failed parse or an unresolved sprite all end in null, so a
        // partly configured instrument is never drawn.
        if (model == null || sprite == null)
            return null;
        // Render type and lighting are resolved once here so both draw paths use identical ones.
        return new Held(meta, model, sprite,
                DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, meta.transparency),
                AnimatedRenderer.cardinalLightingOf(entity.level()));
    }


    /**
     * Moves the pose onto the posed body, turned upright and shifted to the
     * hold point.
     */
    private static void onBody(PoseStack pose, PlayerModel parent) {
        parent.body.translateAndRotate(pose); // into the posed body
        pose.mulPose(Axis.ZN.rotationDegrees(180.0F)); // model frame to player upright
        // Because the 180° turn about -Z comes first, this (0, -1.5, 0) shift equals (0, +1.5, 0)
        // in the body's own frame; swapping the two steps would move the hold point the opposite
        // way.
        pose.translate(0, -1.5F, 0); // onto the hold point
    }

    /** Resolved pieces both draw paths request; presence means holding. */
    private record Held(JsonContainer.Entry meta, BBModel model, TextureAtlasSprite sprite,
            RenderType layer, CardinalLighting lighting) {
        void draw(PoseStack pose, VertexConsumer vc, int light) {
            // An empty keyframe map is passed, so the instrument always renders in its rest pose;
            // the model is parsed on every draw call.
            AnimatedRenderer.parseModel(meta, model, Map.of())
                    .renderShaded(pose, vc, light, OverlayTexture.NO_OVERLAY, sprite, lighting);
        }
    }

    /** Cached parse of a bbmodel; failed parses are cached as empty. */
	private static BBModel model(String name) {
		// No held model is configured, so the cache is never touched.
		if (name == null)
			return null;
		// A name such as "guitar" reads assets/decocraft/models/bbmodel/guitar.bbmodel; a parse that
		// throws is stored as empty, and orElse turns it back into null for callers.
		return MODELS.computeIfAbsent(name, n -> {
			try {
				return Optional.of(JsonParser.parseModel("assets/decocraft/models/bbmodel/" + n + ".bbmodel"));
			} catch (DecoException e) {
				Decocraft.LOGGER.warn("Held instrument model {}: {}", n, e.getMessage());
				return Optional.empty();
			}
		}).orElse(null);
    }

}
