/*
 * Puts a drum stick in each hand of a player who plays a drum kit. InstrumentPose aims each arm at
 * its stick's tip on or over a drum head, so the stick is drawn along the posed arm, from the fist
 * out to that tip: its length is the distance from the shoulder to the hand's limb target, or a
 * plain stick's length when the arm was aimed by a seat's rig and carries no target. Which kit the
 * player plays is looked for around them every REMEMBER ticks, and only while InstrumentPose has
 * them playing.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.music.InstrumentPose;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.music.MusicPlayer;
import com.lanvorio.decocraft.common.music.SongLibrary;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Drum sticks in the hands of a player at a drum kit, drawn along each posed arm.
 */
public final class DrumSticksLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    /** Light, close-grained wood, as sticks are turned from. */
    private static final String STICK_TEXTURE = "minecraft:block/stripped_birch_log";

    private static final int REACH = 4;          // blocks searched around the player horizontally
    private static final long REMEMBER = 10L;    // ticks between searches for the kit
    private static final float GRIP = 9F;        // pixels down the arm from the shoulder to the stick's end in the fist
    private static final float LENGTH = 13F;     // pixels of stick past the grip when the arm has no target
    private static final float MIN_LENGTH = 6F;  // the shortest stick drawn, however close the target
    private static final float THICK = 1F;       // pixels across the stick

    private static final class Near {
        @Nullable BlockPos at;
        /** Starts far in the past so the first call searches. */
        long checked = -1_000_000L;
    }

    /** The kit last found per player. */
    private static final Map<UUID, Near> NEAR = new HashMap<>();

    public DrumSticksLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot,
            float xRot) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || state.isInvisible) {
            return;
        }
        if (!(client.level.getEntity(state.id) instanceof Player player) || !InstrumentPose.playing(player)
                || kit(player) == null) {
            return;
        }
        TextureAtlasSprite sprite = AnimatedRenderer.spriteFor(STICK_TEXTURE);
        if (sprite == null) {
            return;
        }
        RenderType layer = DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, false);
        CardinalLighting lighting = AnimatedRenderer.cardinalLightingOf(player.level());
        VehicleRiderState rider = state instanceof VehicleRiderState r ? r : null;
        PlayerModel model = getParentModel();
        // Hand 0 is the left hand (limb 0), hand 1 the right, as InstrumentPose plays them.
        ModelPart[] arms = {model.leftArm, model.rightArm};
        for (int hand = 0; hand < 2; hand++) {
            ModelPart arm = arms[hand];
            if (!arm.visible) continue;
            float length = length(arm, rider != null ? rider.decocraft$limbTarget(hand) : null);
            // The fist sits a pixel off the arm's middle toward the outside, as vanilla holds items.
            float side = hand == 0 ? 1F : -1F;
            pose.pushPose();
            arm.translateAndRotate(pose);
            collector.submitCustomGeometry(pose, layer, (last, vc) -> {
                PoseStack ps = new PoseStack();
                ps.mulPose(new Matrix4f(last.pose()));
                stick(ps.last(), vc, side, length, sprite, light, lighting);
            });
            pose.popPose();
        }
    }

    /**
     * Pixels of stick past the grip: out to the hand's target when the arm was aimed at one (the
     * target and the arm's pivot are both in model units), else a plain stick.
     */
    private static float length(ModelPart arm, float @Nullable [] target) {
        if (target == null) {
            return LENGTH;
        }
        float dx = target[0] - arm.x;
        float dy = target[1] - arm.y;
        float dz = target[2] - arm.z;
        return Math.max(MIN_LENGTH, (float) Math.sqrt(dx * dx + dy * dy + dz * dz) - GRIP);
    }

    /**
     * The stick as a box in the arm's frame (pixels, +y down the arm): {@code THICK} across, from
     * the grip to the tip, centred a pixel to the given side of the arm's middle.
     */
    private static void stick(PoseStack.Pose pose, VertexConsumer vc, float side, float length,
            TextureAtlasSprite sprite, int light, CardinalLighting lighting) {
        float x0 = (side - THICK / 2F) / 16F;
        float x1 = (side + THICK / 2F) / 16F;
        float y0 = GRIP / 16F;
        float y1 = (GRIP + length) / 16F;
        float z0 = -THICK / 32F;
        float z1 = THICK / 32F;
        // Each side: four corners (x, y, z) in quad order, and its outward normal. The long sides
        // take a strip of the log's grain, the ends a small square of it.
        face(pose, vc, new float[] {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0}, 0, 0, -1, false, sprite, light, lighting);
        face(pose, vc, new float[] {x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1}, 0, 0, 1, false, sprite, light, lighting);
        face(pose, vc, new float[] {x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0}, -1, 0, 0, false, sprite, light, lighting);
        face(pose, vc, new float[] {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}, 1, 0, 0, false, sprite, light, lighting);
        face(pose, vc, new float[] {x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1}, 0, -1, 0, true, sprite, light, lighting);
        face(pose, vc, new float[] {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0}, 0, 1, 0, true, sprite, light, lighting);
    }

    private static void face(PoseStack.Pose pose, VertexConsumer vc, float[] at, float nx, float ny, float nz,
            boolean end, TextureAtlasSprite sprite, int light, CardinalLighting lighting) {
        Vector3f n = pose.normal().transform(new Vector3f(nx, ny, nz)).normalize();
        int grey = Math.max(0, Math.min(255, Math.round(AnimatedModelRenderer.cardinalShade(lighting, n.x, n.y, n.z) * 255F)));
        int color = 0xFF000000 | grey << 16 | grey << 8 | grey;
        // A column one sixteenth wide running down the grain, or one texel for an end.
        float[] u = {sprite.getU(0.4375F), sprite.getU(0.4375F), sprite.getU(0.5F), sprite.getU(0.5F)};
        float[] v = end
                ? new float[] {sprite.getV(0.4375F), sprite.getV(0.5F), sprite.getV(0.5F), sprite.getV(0.4375F)}
                : new float[] {sprite.getV(0F), sprite.getV(1F), sprite.getV(1F), sprite.getV(0F)};
        Vector3f p = new Vector3f();
        for (int i = 0; i < 4; i++) {
            pose.pose().transformPosition(at[i * 3], at[i * 3 + 1], at[i * 3 + 2], p);
            vc.addVertex(p.x, p.y, p.z, color, u[i], v[i], OverlayTexture.NO_OVERLAY, light, n.x, n.y, n.z);
        }
    }

    /** The drum kit the player plays, searched again every REMEMBER ticks; null for none. */
    private static @Nullable AnimatedTileEntity kit(Player player) {
        Level level = player.level();
        Near near = NEAR.computeIfAbsent(player.getUUID(), k -> new Near());
        long now = level.getGameTime();
        if (now - near.checked >= REMEMBER || now < near.checked) {
            near.checked = now;
            near.at = null;
            double best = Double.MAX_VALUE;
            BlockPos base = player.blockPosition();
            for (BlockPos pos : BlockPos.betweenClosed(base.offset(-REACH, -1, -REACH), base.offset(REACH, 1, REACH))) {
                double d = pos.getCenter().distanceToSqr(player.position());
                if (d < best && playing(player, level, pos, true) != null) {
                    best = d;
                    near.at = pos.immutable();
                }
            }
        }
        // In between, the kit is checked again so the sticks go when the song ends.
        return near.at == null ? null : playing(player, level, near.at, false);
    }

    /**
     * The kit at pos if it is a placed percussion instrument playing a song that this player is
     * playing it: as its musician, or seated within its reach on a kit that, when {@code rank},
     * wins the player over the instruments around (as InstrumentPose chooses).
     */
    private static @Nullable AnimatedTileEntity playing(Player player, Level level, BlockPos pos, boolean rank) {
        if (!(level.getBlockEntity(pos) instanceof AnimatedTileEntity te) || te.getMeta() == null || te.music() == null) {
            return null;
        }
        JsonContainer.Music cfg = te.getMeta().music;
        // Carried instruments are HeldInstrumentLayer's.
        if (cfg == null || cfg.held != null || !te.music().playing()) {
            return null;
        }
        SongLibrary.Instrument kit = SongLibrary.instrument(cfg.instrument);
        if (kit == null || !kit.percussion) {
            return null;
        }
        if (cfg.stand_play && player.getUUID().equals(te.music().musician())) {
            return te;
        }
        return cfg.seat_play && player.getVehicle() instanceof DecoSeatEntity && Math.abs(player.getY() - pos.getY()) < 2
                && player.distanceToSqr(pos.getX() + 0.5, player.getY(), pos.getZ() + 0.5) <= cfg.seat_reach * cfg.seat_reach
                && (!rank || MusicPlayer.playingElsewhere(level, pos, cfg, player) == null) ? te : null;
    }
}
