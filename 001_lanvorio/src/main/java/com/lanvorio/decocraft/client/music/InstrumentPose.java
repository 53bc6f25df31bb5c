/*
 * Poses a player who plays a placed instrument: the musician of a stand-played one, or a player
 * seated at a seat-played one that is playing and claims that seat. The instrument is searched
 * for around the player every REMEMBER ticks and re-checked in between. Each hand goes where the
 * song puts it: over the keys of its half of the keyboard, pressing as MusicPlayer.hand reports,
 * or with its stick between the drum heads of its last and coming strokes, dropping onto a head
 * as MusicPlayer.drum reports. A seated player keeps the seat's pose with the arms aimed on top;
 * a standing one faces the instrument, aims the hands as limb targets and leans in to reach.
 */
package com.lanvorio.decocraft.client.music;

import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.render.vehicle.RiderPose;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.music.MusicPlayer;
import com.lanvorio.decocraft.common.music.SongLibrary;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class InstrumentPose {
	private InstrumentPose() {}

	private static final int REACH = 4;          // blocks searched around the player horizontally
	private static final long REMEMBER = 10L;    // ticks between searches for the instrument
	private static final float KEY_LIFT = 2F;    // pixels a hand hovers over an unpressed key
	private static final float STICK_LIFT = 6F;  // pixels a stick rises off the head between strokes

	private static final class Near {
		BlockPos at;
		/** Starts far in the past so the first call searches. */
		long checked = -1_000_000L;
	}

	/** The instrument last found per player. */
	private static final Map<UUID, Near> NEAR = new HashMap<>();

	/** Whether the player is playing a placed instrument. */
	public static boolean playing(Player player) {
		return instrument(player) != null;
	}

	/** Poses the hands onto the instrument being played; false when the entity plays none. */
	public static boolean apply(LivingEntity entity, LivingEntityRenderState state, VehicleRiderState rider,
			float partial) {
		AnimatedTileEntity te = instrument(entity);
		if (te == null) return false;
		// A seated player's legs and body come from the seat, applied first.
		float[][] seat = entity.getVehicle() instanceof DecoSeatEntity && SeatPose.apply(entity, state, rider, partial)
				? rider.decocraft$rigPose() : null;

		MusicPlayer music = te.music();
		BBModel model = te.getModel();
		SongLibrary.Instrument kit = SongLibrary.instrument(te.getMeta().music.instrument);
		float[] out = new float[6];
		// Hand 0 plays the left half (limb 0, the left hand), hand 1 the right half.
		Vec3[] hands = new Vec3[2];
		for (int hand = 0; hand < 2; hand++) {
			float[] p = kit.percussion ? stick(music, model, kit, entity.level(), hand, out)
					: key(music, model, entity.level(), hand, out);
			if (p != null) hands[hand] = te.modelPoint(p[0], p[1], p[2]);
		}
		Vec3 feet = entity.getPosition(partial);
		if (seat == null) {
			// Standing: face the hands' middle, else the instrument.
			Vec3 aim = hands[0] != null && hands[1] != null ? hands[0].add(hands[1]).scale(0.5)
					: hands[0] != null ? hands[0] : hands[1] != null ? hands[1] : Vec3.atCenterOf(te.getBlockPos());
			state.bodyRot = (float) Math.toDegrees(Math.atan2(-(aim.x - feet.x), aim.z - feet.z));
			state.yRot = Mth.wrapDegrees(Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot) - state.bodyRot);
		}
		float scale = state instanceof AvatarRenderState ? 15F / 16F : 1F;
		float[] left = modelUnits(hands[0], feet, state.bodyRot, scale);
		float[] right = modelUnits(hands[1], feet, state.bodyRot, scale);
		if (seat != null) {
			float[][] parts = seat.clone();
			parts[3] = aimed(parts[3], 5F, left);
			parts[2] = aimed(parts[2], -5F, right);
			rider.decocraft$setRigPose(parts);
		} else {
			rider.decocraft$setLimbTarget(0, left);
			rider.decocraft$setLimbTarget(1, right);
			rider.decocraft$setTorsoLean(RiderPose.torsoLean(left, right));
		}
		return true;
	}

	/** The hand over the keys, in model pixels: at its notes' keys, else resting over its half's middle. */
	private static float @Nullable [] key(MusicPlayer music, BBModel model, Level level, int hand, float[] out) {
		float[] rest = MusicPlayer.keyPos(model, hand == 1 ? 72 : 48);
		if (rest == null) return null;
		boolean near = music.hand(model, level, hand, out);
		return new float[] {near ? out[0] : rest[0], rest[1] + KEY_LIFT * (1F - (near ? out[1] : 0F)), rest[2]};
	}

	/** The stick's tip in model pixels: moving from the last stroke's head to the coming one's. */
	private static float @Nullable [] stick(MusicPlayer music, BBModel model, SongLibrary.Instrument kit, Level level,
			int hand, float[] out) {
		if (!music.drum(level, hand, out)) return null;
		float[] from = MusicPlayer.groupTop(model, kit.targets.get(Math.round(out[2])));
		float[] to = MusicPlayer.groupTop(model, kit.targets.get(Math.round(out[1])));
		if (from == null) from = to;
		if (to == null) to = from;
		if (from == null) return null;
		float f = out[3], up = STICK_LIFT * (1F - out[0]);
		return new float[] {from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f + up,
				from[2] + (to[2] - from[2]) * f};
	}

	/** An arm row aimed at the target, from its seat pivot or the vanilla shoulder at x. */
	private static float[] aimed(float @Nullable [] row, float x, float @Nullable [] target) {
		if (target == null) return row;
		float[] pivot = row != null ? row : new float[] {x, 2F, 0F};
		float[] angles = RiderPose.aimAngles(pivot[0], pivot[1], pivot[2], target);
		return angles == null ? row : new float[] {pivot[0], pivot[1], pivot[2], angles[0], angles[1], angles[2]};
	}

	/** A world point as model units relative to the body, as the model setup reads limb targets. */
	private static float @Nullable [] modelUnits(@Nullable Vec3 world, Vec3 feet, float bodyRot, float scale) {
		if (world == null) return null;
		Vec3 d = world.subtract(feet);
		Vector3f p = Axis.YP.rotationDegrees(180F - bodyRot).conjugate()
				.transform(new Vector3f((float) d.x, (float) d.y, (float) d.z));
		return new float[] {-p.x / scale * 16F, (-p.y / scale + 1.501F) * 16F, p.z / scale * 16F};
	}

	/** The instrument the entity plays, searched again every REMEMBER ticks; null for none. */
	private static @Nullable AnimatedTileEntity instrument(LivingEntity entity) {
		if (!(entity instanceof Player player) || MusicPlayer.riding(player)) return null;
		Level level = entity.level();
		Near near = NEAR.computeIfAbsent(entity.getUUID(), k -> new Near());
		long now = level.getGameTime();
		if (now - near.checked >= REMEMBER || now < near.checked) {
			near.checked = now;
			near.at = null;
			double best = Double.MAX_VALUE;
			BlockPos base = entity.blockPosition();
			for (BlockPos pos : BlockPos.betweenClosed(base.offset(-REACH, -1, -REACH), base.offset(REACH, 1, REACH))) {
				double d = pos.getCenter().distanceToSqr(entity.position());
				if (d < best && plays(player, level, pos, true) != null) {
					best = d;
					near.at = pos.immutable();
				}
			}
		}
		// In between, the song and the player are checked again so the pose ends with them.
		return near.at == null ? null : plays(player, level, near.at, false);
	}

	/**
	 * The instrument at pos if the player plays it: as the musician of a stand-played one, or
	 * seated within reach of a playing seat-played one that, when {@code rank}, wins the player
	 * over the instruments around (MusicPlayer's own seat ranking).
	 */
	private static @Nullable AnimatedTileEntity plays(Player player, Level level, BlockPos pos, boolean rank) {
		if (!(level.getBlockEntity(pos) instanceof AnimatedTileEntity te) || te.getMeta() == null || te.music() == null)
			return null;
		JsonContainer.Music cfg = te.getMeta().music;
		// Carried instruments are HeldPose's.
		if (cfg == null || cfg.held != null || !te.music().playing()) return null;
		if (cfg.stand_play && player.getUUID().equals(te.music().musician())) return te;
		return cfg.seat_play && player.getVehicle() instanceof DecoSeatEntity
				&& Math.abs(player.getY() - pos.getY()) < 2
				&& player.distanceToSqr(pos.getX() + 0.5, player.getY(), pos.getZ() + 0.5) <= cfg.seat_reach * cfg.seat_reach
				&& (!rank || MusicPlayer.playingElsewhere(level, pos, cfg, player) == null) ? te : null;
	}
}
