/*
 * Animates a seated rider's arms so they appear to type on a nearby computer model. A rider counts
 * as typing only while seated on a DecoSeatEntity, inside the play part of a per-rider cycle, and
 * with a block within reach whose metadata names a keyboard element group. target finds and caches
 * that block for each rider; ends and keys turn the model's key elements into world-space left and
 * right key ends. apply then steps each wrist between hashed key positions and converts the point
 * into model units for the limb state.
 */
package com.lanvorio.decocraft.client.music;

import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TypingPose {
	private TypingPose() {}

	// Bounds of a model's named key elements: x span, top y and press depth along z.
	private record Keys(float x0, float x1, float y, float z) {}
	/**
	 * Weak keys let an unloaded model drop its cache; misses are stored as null so an unmatched
	 * group is not rescanned.
	 */
	private static final Map<BBModel, Map<String, Keys>> KEYS =
			new WeakHashMap<>();
	private static final int REACH = 2;        // blocks searched around the rider horizontally
	private static final int REMEMBER = 20;    // ticks between searches for a computer
	private static final float NEAR = 1.4F;    // blocks: max horizontal distance to the keys
	private static final float TURN = 75F;     // deg: keys must be ahead of the torso
	private static final int BURST = 140;      // ticks of play, then the arms rest
	private static final int CYCLE = 230;      // ticks per play/rest cycle
	private static final float TAPS = 5.5F;    // key strikes per second
	private static final float LIFT = 1.3F;    // extra lift between strikes, in units of the up vector

	private static final class Near {
		BlockPos computer;
		/**
		 * Starts far in the past so the first call to target always searches.
		 */
		long checked = -1000000L;
	}
	/**
	 * Keyed by rider UUID and never cleared here, so one entry persists per rider seen.
	 */
	private static final Map<UUID, Near> SEATED = new HashMap<>();

	// True while a seated rider is in a typing burst near a computer.
	public static boolean typing(LivingEntity rider) {
		return rider.getVehicle() instanceof DecoSeatEntity && bursting(rider)
				&& target(rider, rider.yBodyRot) != null;
	}

	private static boolean bursting(LivingEntity rider) {
		// The UUID's low bits offset the cycle so riders do not rest in step; e.g. offset 100 at
		// game time 50 gives 150, which is past BURST, so that rider rests.
		long local = Math.floorMod(rider.level().getGameTime()
				+ Math.floorMod(rider.getUUID().getLeastSignificantBits(), (long) CYCLE), (long) CYCLE);
		return local < BURST;
	}

	// Pins both wrists onto the keyboard; returns true when it did.
	public static boolean apply(LivingEntity rider, LivingEntityRenderState state,
			VehicleRiderState limb, float partial) {
		if (!(rider.getVehicle() instanceof DecoSeatEntity) || !bursting(rider)) return false;
		Vec3[] t = target(rider, state.bodyRot);
		if (t == null) return false;
		float scale = state instanceof AvatarRenderState ? 15F / 16F : 1F;
		// Inverse of the body's yaw, used to express world offsets in the rider's body frame.
		Quaternionf unRot = Axis.YP.rotationDegrees(180F - state.bodyRot).conjugate();
		Vec3 pPos = rider.getPosition(partial);
		// Each wrist hops between hashed key positions at TAPS beats per second,
		// gliding over the first 30% of a beat, pressed until 55%, then lifting.
		double beat = (rider.level().getGameTime() + (double) partial) / 20.0;
		long gid = rider.getUUID().getMostSignificantBits();
		for (int i = 0; i < 2; i++) {
			// The half-beat offset for wrist 1 makes the hands strike alternately.
			double b = beat * TAPS + i * 0.5;
			long n = (long) Math.floor(b);
			float f = (float) (b - n);
			float from = hitXFrac(gid, n - 1, i);
			float to = hitXFrac(gid, n, i);
			float k = from + (to - from) * Math.min(1F, f / 0.3F);  // glide to the next key
			// E.g. f = 0.2 gives pressing 0.67, f = 0.7 gives 0.5, and from f = 0.85 on it is 0,
			// where the wrist hovers 1.6 up-vectors above the keys.
			float pressing = f < 0.3F ? f / 0.3F : f < 0.55F ? 1F
					: Math.max(0F, 1F - (f - 0.55F) / 0.3F);
			// t[0] to t[1] spans the keys, and t[2] is one model pixel upward, so the wrist never
			// drops below 0.3 of it.
			Vec3 place = t[0].add(t[1].subtract(t[0]).scale(k))
					.add(t[2].scale((0.3 + LIFT * (1F - pressing))));
			limb.decocraft$setLimbTarget(i == 1 ? 1 : 0, modelUnits(place, pPos, unRot, scale));
		}
		limb.decocraft$setTorsoLean(0F);        // no torso lean while typing
		return true;
	}

	// Hashed fraction along the keyboard for a beat; wrist 1 stays toward the
	// right end, wrist 0 toward the left end.
	private static float hitXFrac(long gid, long n, int wrist) {
		// A mixing hash of rider, beat and wrist, so the same beat always picks the same key and
		// replays stay stable.
		long h = gid ^ n * -7046029254386353131L ^ wrist * -4417276706812531889L;
		h ^= h >>> 29; h *= -4658895280553007687L; h ^= h >>> 32;
		// The low 16 bits give r in 0..1; wrist 1 lands in 0.55..0.95 and wrist 0 in 0.05..0.45,
		// so the hands never cross.
		float r = (h & 0xFFFF) / 65535F;
		return wrist == 1 ? 0.55F + 0.4F * r : 0.05F + 0.4F * r;
	}

	// Key ends of the nearest computer in reach and ahead of the body,
	// searched again every REMEMBER ticks.
	private static Vec3[] target(LivingEntity rider, float riderYaw) {
		Level level = rider.level();
		Near e = SEATED.computeIfAbsent(rider.getUUID(), k -> new Near());
		long t = level.getGameTime();
		// A rescan is also forced when game time moves backwards, such as after a world change.
		if (t - e.checked >= REMEMBER || t < e.checked) {
			e.checked = t;
			e.computer = null;
			BlockPos base = rider.blockPosition();
			BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
			double best = Double.MAX_VALUE;
			// Searches 3 by 5 by 5 = 75 positions around the rider's block.
			for (int dy = -1; dy <= 1; dy++)
			for (int dx = -REACH; dx <= REACH; dx++)
			for (int dz = -REACH; dz <= REACH; dz++) {
				mp.set(base.getX() + dx, base.getY() + dy, base.getZ() + dz);
				Vec3[] ends = ends(level, mp);
				if (ends == null) continue;
				Vec3 mid = ends[0].add(ends[1]).scale(0.5);
				double ox = mid.x - rider.getX(), oz = mid.z - rider.getZ();
				double d2 = ox * ox + oz * oz;
				// Uses the yaw convention where 0 faces +z and 90 faces -x, so it compares
				// directly with the body yaw.
				float seen = (float) Math.toDegrees(Math.atan2(-ox, oz));
				if (d2 > NEAR * NEAR || d2 >= best
						|| Math.abs(Mth.wrapDegrees(seen - riderYaw)) > TURN) continue;
				best = d2;
				e.computer = mp.immutable();
			}
		}
		if (e.computer == null) return null;
		// Between scans the cached position is re-read, so a removed block stops typing at once.
		return ends(level, e.computer);
	}

	// {left end, right end, up} in world space, null if not a typing block.
	private static Vec3[] ends(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		Block block = state.getBlock();
		JsonContainer.Entry meta;
		BBModel model;
		if (block instanceof DecocraftBlock d) { meta = d.meta; model = d.model; }
		else if (block instanceof DecoAnimatedBlock d) { meta = d.meta; model = d.model; }
		else return null;
		if (meta == null || meta.typing == null || model == null) return null;
		Keys keys = keys(model, meta.typing.keys);
		if (keys == null) return null;
		float facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
				? state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot() : 180F;
		// A positive sub-rotation overrides the facing in 45-degree steps; e.g. sub-rotation 3
		// gives 90.
		if (level.getBlockEntity(pos) instanceof AnimatedTileEntity ate && ate.getSubRotation() > 0)
			facing = (ate.getSubRotation() - 1) * 45F;
		float scale = meta.scale > 0 ? meta.scale : 1F;
		// The left-hand end comes from the model's max x and the right-hand end from its min x.
		Vec3 lh = world(pos, facing, scale, keys.x1, keys.y, keys.z);
		Vec3 rh = world(pos, facing, scale, keys.x0, keys.y, keys.z);
		return new Vec3[] {lh, rh, new Vec3(0, scale / 16.0, 0)};
	}

	private static Keys keys(BBModel model, String group) {
		Map<String, Keys> byGroup = KEYS.computeIfAbsent(model, k -> new HashMap<>());
		if (byGroup.containsKey(group)) return byGroup.get(group);
		float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y = -Float.MAX_VALUE;
		float z0 = Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
		if (model.elements != null)
			for (BBModelParts.ElementBase base : model.elements)
				if (base instanceof BBModelParts.Element el && el.from != null && el.to != null
						&& group.equalsIgnoreCase(el.name)) {
					x0 = Math.min(x0, Math.min(el.from.x, el.to.x));
					x1 = Math.max(x1, Math.max(el.from.x, el.to.x));
					y = Math.max(y, Math.max(el.from.y, el.to.y));
					z0 = Math.min(z0, Math.min(el.from.z, el.to.z));
					z1 = Math.max(z1, Math.max(el.from.z, el.to.z));
				}
		// The press point sits 40% along the elements' z span.
		Keys k = x1 < x0 ? null : new Keys(x0, x1, y, z0 + (z1 - z0) * 0.4F);
		byGroup.put(group, k);
		return k;
	}

	// Block-local key point -> world, using the block's vanilla y-rotation.
	private static Vec3 world(BlockPos pos, float yaw, float scale, float x, float y, float z) {
		// Model pixels become blocks (16 per block) scaled by the block's model scale.
		double px = x / 16.0 * scale, py = y / 16.0 * scale, pz = z / 16.0 * scale;
		// Facing 180 gives angle 0, so pixel (8, y, 8) at scale 1 maps to pos + (1.0, y/16, 1.0).
		double a = Math.toRadians(yaw - 180.0);
		double cos = Math.cos(a), sin = Math.sin(a);
		return new Vec3(pos.getX() + 0.5 + px * cos - pz * sin,
				pos.getY() + py,
				pos.getZ() + 0.5 + px * sin + pz * cos);
	}

	private static float[] modelUnits(Vec3 world, Vec3 riderPos, Quaternionf unRot, float scale) {
		Vec3 d = world.subtract(riderPos);
		Vector3f p = unRot.transform(new Vector3f((float) d.x, (float) d.y, (float) d.z));
		// World offset from the rider -> model units relative to the model origin
		return new float[] {(-p.x / scale) * 16F, (-p.y / scale + 1.501F) * 16F,
				(p.z / scale) * 16F};
	}
}
