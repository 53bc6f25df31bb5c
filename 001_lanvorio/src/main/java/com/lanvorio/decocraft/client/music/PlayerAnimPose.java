/*
 * Poses a player's model from keyframed bone animations tied to an animated block the player is
 * acting for. pose() finds that block, caching one position per player UUID in NEAR and searching
 * again every REMEMBER ticks. It maps the block's playing animation to a clip through the block's
 * player_poses config, and loads and caches the clip's JSON file in FILES. It then samples the
 * bones at the block's animation time and builds six parts, each a pivot x, y, z followed by ZYX
 * euler angles in radians. apply() writes those parts, the stand yaw and the waist slide into the
 * render state, while slide() and posing() read the same result. clear() empties both static
 * caches, so files are read again and the search is redone.
 */
package com.lanvorio.decocraft.client.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Poses a player's model from the player animation of a nearby animated block the player acts for
 */
public final class PlayerAnimPose {
	/**
	 * Never instantiated; all state lives in the two static maps.
	 */
	private PlayerAnimPose() {
	}

	/** Horizontal search radius around the player, in blocks */
	private static final int REACH = 4;
	/** Ticks between searches for the block */
	private static final long REMEMBER = 10L;

	/** One keyframe */
	private record Key(float time, float x, float y, float z) {
	}

	/** One animated bone: its rotation and position keyframes */
	private static final class Track {
		/**
		 * Kept sorted by time by keys(); sample() relies on the ascending order.
		 */
		final List<Key> rotation = new ArrayList<>();
		/**
		 * build() reads these as model units, sixteen to a block.
		 */
		final List<Key> position = new ArrayList<>();
	}

	/** One named animation */
	private static final class Anim {
		/**
		 * Zero when the file gives no animation_length; a looping clip of length zero is always
		 * sampled at time 0.
		 */
		float length;
		/**
		 * True only when the JSON "loop" value is the boolean true.
		 */
		boolean loop;
		final Map<String, Track> bones = new HashMap<>();
	}

	/**
	 * Parsed files by name, with null stored under "", filled lazily by file(). A file that fails
	 * to read is also cached, as whatever it yielded, until clear().
	 */
	private static final Map<String, Map<String, Anim>> FILES = new HashMap<>();

	/** The block last found for a player and the game time of that search */
	private static final class Near {
		/**
		 * Null when the last search found nothing.
		 */
		BlockPos block;
		/**
		 * Starts far in the past so that the first block() call always searches.
		 */
		long checked = -1_000_000;
	}

	/** The bone channels an animation supplies */
	public interface Bones {
		/** rotation in degrees or position, per axis */
		float[] get(String bone, boolean rotation);

		/** true if the animation has rotation keys for this bone */
		boolean turns(String bone);
	}

	/** Cached block per player */
	private static final Map<UUID, Near> NEAR = new HashMap<>();

	public static void clear() {
		FILES.clear();
		NEAR.clear();
	}

	/**
	 * The horizontal offset the pose moves the entity by, or null when there is none.
	 */
	public static Vec3 slide(LivingEntity entity, float partialTicks) {
		// found holds the parts, the stand yaw (a Float or null) and the slide (a Vec3 or null).
		Object[] found = pose(entity, partialTicks);
		return found == null ? null : (Vec3) found[2];
	}

	/** Whether the entity is currently playing a pose */
	public static boolean posing(LivingEntity entity) {
		// Only the presence of a result matters here, so partial tick 0 is enough.
		return pose(entity, 0) != null;
	}

	/**
	 * Applies the pose this entity is playing.
	 */
	public static boolean apply(LivingEntity entity, LivingEntityRenderState state, VehicleRiderState rider,
			float partialTicks) {
		Object[] found = pose(entity, partialTicks);
		if (found == null) {
			return false;
		}
		float[][] parts = (float[][]) found[0];

		// parts[0], the head, is null unless the clip turns the head.
		rider.decocraft$setRigPose(parts);
		/*
		 * The slide is applied on top of any vanilla movement
		 */
		Vec3 slide = (Vec3) found[2];
		if (slide != null) {
			state.x += slide.x;
			state.z += slide.z;
		}
		/*
		 * The body follows the stand's yaw. The head keeps the local aim relative to the new body yaw,
		 * so a head the pose does not turn still looks where the player looks.
		 */
		Float yaw = (Float) found[1];
		if (yaw != null) {
			state.bodyRot = yaw;
			// Example: a head yaw of 100 and a stand yaw of 90 give yRot 10, so the head still
			// faces world yaw 100.
			state.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot) - yaw);
		}
		/*
		 * A rig with a head carries the whole head turn, so the vanilla head angles are cleared.
		 */
		if (parts[0] != null) {
			state.xRot = 0;
			state.yRot = 0;
		}
		return true;
	}

	/**
	 * Null when there is no actor block, no mapping for the playing animation, no such clip, a
	 * finished non-looping clip, or the entity stands more than 1.5 blocks from the stand.
	 */
	private static Object[] pose(LivingEntity entity, float partialTicks) {
		AnimatedTileEntity te = block(entity);
		if (te == null) {
			return null;
		}
		JsonContainer.PlayerPoses cfg = te.getMeta().player_poses;
		String playing = te.getAnimationName();
		// cfg.poses maps the block's animation names to clip names inside cfg.file.
		String name = playing == null || cfg.poses == null ? null : cfg.poses.get(playing);
		if (name == null) {
			return null;
		}
		Anim anim = file(cfg.file).get(name);
		if (anim == null) {
			return null;
		}
		float t = (float) te.animationTime();
		if (anim.loop) {
			// Example: a loop of length 2.0 at block time 5.3 samples t = 1.3.
			t = anim.length > 0 ? t % anim.length : 0;
		} else if (t > anim.length) {
			/*
			 * A non-looping clip that has finished no longer poses.
			 */
			return null;
		}
		// Read here as x at [0], z at [2] and yaw in degrees at [3].
		double[] stand = te.standFor(playing);
		/*
		 * Only an entity within 1.5 blocks of the stand is posed
		 */
		if (stand != null) {
			double dx = entity.getX() - stand[0], dz = entity.getZ() - stand[2];
			if (dx * dx + dz * dz > 1.5 * 1.5) {
				return null;
			}
		}
		float[] shift = new float[2];
		float[][] parts = build(at(anim, t), shift);
		if (stand != null) {
			// The false flag picks the hand for the left-arm part and the true flag the hand for
			// the right-arm part.
			aim(parts[3], te.handFor(playing, false, t), entity, partialTicks, stand);
			aim(parts[2], te.handFor(playing, true, t), entity, partialTicks, stand);
		}
		Vec3 slide = null;
		if (stand != null && (shift[0] != 0 || shift[1] != 0)) {
			// the waist's horizontal offset moves the whole entity, turned by the stand's yaw
			float k = entity instanceof Player ? 15F / 16F : 1;
			// Shift is in model units, so dividing by 16 gives blocks. Example: a player with
			// shift (16, 0) and stand yaw 180 gets no turn, so the slide is (-0.9375, 0, 0).
			Vector3f w = Axis.YP.rotationDegrees(180 - (float) stand[3])
					.transform(new Vector3f(-k * shift[0] / 16, 0, k * shift[1] / 16));
			slide = new Vec3(w.x, 0, w.z);
		}
		return new Object[] { parts, stand == null ? null : (float) stand[3], slide };
	}

	/**
	 * Turns an arm so it points at the hand position. {@code arm} holds the pivot x, y, z followed by the euler
	 * angles.
	 */
	private static void aim(float @Nullable [] arm, @Nullable Vec3 hand, LivingEntity entity, float partialTicks,
			double[] stand) {
		// Without an arm part or a hand, the arm keeps its animated angles.
		if (arm == null || hand == null) {
			return;
		}
		float k = entity instanceof Player ? 15F / 16F : 1;
		Vec3 w = hand.subtract(entity.getPosition(partialTicks));
		// The conjugate undoes the stand-yaw turn used for slides, bringing the world offset into
		// the model's frame.
		Vector3f pre = Axis.YP.rotationDegrees(180 - (float) stand[3]).conjugate()
				.transform(new Vector3f((float) w.x, (float) w.y, (float) w.z));
		float mx = 16 * (-pre.x / k);
		// Model y grows downward from a point 1.501 blocks above the feet. Example: for a player,
		// a hand 1.0 block up gives my = 16 * (1.501 - 1.0667), about 6.95.
		float my = 16 * (-pre.y / k + 1.501F);
		float mz = 16 * (pre.z / k);

		// direction from the arm's pivot to the hand, in model units
		float dx = mx - arm[0], dy = my - arm[1], dz = mz - arm[2];
		// Length in model units; the limit of 24 below is 1.5 blocks for an unscaled entity.
		float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		/*
		 * Only a hand at a reachable distance is aimed at.
		 */
		if (len > 0.001F && len < 24) {
			// Pitch comes from the z share and roll from x against y, and yaw is cleared. Example:
			// a hand straight below the pivot (dx = dz = 0, dy > 0) gives both angles 0, so the
			// arm hangs.
			arm[3] = (float) Math.asin(Mth.clamp(dz / len, -1, 1));
			arm[4] = 0;
			arm[5] = (float) Math.atan2(-dx, dy);
		}
	}

	/** The bone's interpolated rotation (degrees) or position at time */
	public static float[] sample(String file, @Nullable String animation, String bone, boolean rotation,
			float time) {
		// A null animation, or one missing from the file, samples as zeros.
		Anim anim = animation == null ? null : file(file).get(animation);
		return anim == null ? new float[3] : sample(anim, bone, rotation, time);
	}

	/**
	 * Whether the animation has rotation keys for bone.
	 */
	public static boolean turns(String file, @Nullable String animation, String bone) {
		Anim anim = animation == null ? null : file(file).get(animation);
		Track track = anim == null ? null : anim.bones.get(bone);
		return track != null && !track.rotation.isEmpty();
	}

	/** The animation's own length */
	public static float length(String file, @Nullable String animation) {
		Anim anim = animation == null ? null : file(file).get(animation);
		return anim == null ? 0 : anim.length;
	}

	/**
	 * The waist's horizontal offset still moves the legs back, but the matching entity slide is
	 * not returned.
	 */
	public static float[][] parts(Bones anim) {
		return build(anim, new float[2]);
	}

	/**
	 * A Bones view that freezes the clip at time t.
	 */
	private static Bones at(Anim anim, float t) {
		return new Bones() {
			@Override
			public float[] get(String bone, boolean rotation) {
				return sample(anim, bone, rotation, t);
			}

			@Override
			public boolean turns(String bone) {
				Track track = anim.bones.get(bone);
				return track != null && !track.rotation.isEmpty();
			}
		};
	}

	/**
	 * Returns head, body, right arm, left arm, right leg and left leg in slots 0 to 5. shift needs
	 * at least two slots and is overwritten.
	 */
	private static float[][] build(Bones anim, float[] shift) {
		/*
		 * "waist" is the hips - one channel turning and lowering the whole upper body. Its horizontal offset is
		 * handed out through shift and only its height stays on the hips.
		 */
		float[] waistR = anim.get("waist", true);
		float[] waistP = anim.get("waist", false);
		shift[0] = waistP[0];
		shift[1] = waistP[2];
		waistP = new float[] { 0, waistP[1], 0 };
		/*
		 * The body turns on top of the hips; the two are combined as quaternions.
		 */
		float[] bodyR = anim.get("body", true);
		Quaternionf torso = quat(waistR).mul(quat(bodyR));
		/*
		 * The hips pivot at the top of the legs, 12 units above the feet
		 */
		Vector3f hips = new Vector3f(waistP[0], 12 - waistP[1], waistP[2]);
		// Example: with no waist height and no turn, the hips sit at y 12 and the neck at y 0,
		// since y grows downward.
		Vector3f neck = torso.transform(new Vector3f(0, -12, 0)).add(hips); // 12 units above the hips
		float[][] parts = new float[6][];
		/*
		 * The head only gets a part of its own when the animation turns it.
		 */
		if (anim.turns("head")) {
			// torso is copied because Quaternionf.mul changes the receiver, and torso is reused
			// for the body and arms.
			parts[0] = part(neck, new Quaternionf(torso).mul(quat(anim.get("head", true))));
		}
		parts[1] = part(neck, torso);
		// The -5 and 5 are the shoulders' x offsets, and the -1.9 and 1.9 below are the legs' x
		// offsets.
		parts[2] = arm(anim, "rightArm", -5, torso, hips);
		parts[3] = arm(anim, "leftArm", 5, torso, hips);
		parts[4] = leg(anim, "rightLeg", -1.9F, shift);
		parts[5] = leg(anim, "leftLeg", 1.9F, shift);
		return parts;
	}

	private static Quaternionf quat(float[] degrees) {
		// euler degrees (x, y, z) -> quaternion
		float rad = (float) (Math.PI / 180);
		// The ZYX order matches getEulerAnglesZYX in part(), so a turn about a single axis
		// round-trips unchanged.
		return new Quaternionf().rotationZYX(degrees[2] * rad, degrees[1] * rad, degrees[0] * rad);
	}

	private static float[] part(Vector3f pivot, Quaternionf turn) {
		Vector3f e = turn.getEulerAnglesZYX(new Vector3f()); // ZYX euler angles in radians
		return new float[] { pivot.x, pivot.y, pivot.z, e.x, e.y, e.z };
	}

	private static float[] arm(Bones anim, String bone, float side, Quaternionf torso, Vector3f hips) {
		float[] r = anim.get(bone, true);
		float[] p = anim.get(bone, false);
		// the shoulders move with the turned torso
		Vector3f shoulder = new Vector3f(side + p[0], -10 - p[1], p[2]);
		// Example: with an unturned torso and hips at y 12, the shoulder lands at y 2 and x ±5.
		torso.transform(shoulder).add(hips); // shoulders ride the hips
		return part(shoulder, new Quaternionf(torso).mul(quat(r)));
	}

	private static float[] leg(Bones anim, String bone, float side, float[] shift) {
		// Legs take only their own rotation; the waist and body turns never reach them.
		float[] r = anim.get(bone, true);
		float[] p = anim.get(bone, false);
		// legs are offset back by the waist's horizontal shift, which moves the whole entity instead
		return part(new Vector3f(side + p[0] - shift[0], 12 - p[1], p[2] - shift[1]), quat(r));
	}

	/** Linear interpolation between the keyframes around t; rotation is in degrees */
	private static float[] sample(Anim anim, String bone, boolean rotation, float t) {
		Track track = anim.bones.get(bone);
		List<Key> keys = track == null ? null : rotation ? track.rotation : track.position;
		if (keys == null || keys.isEmpty()) {
			return new float[3];
		}
		// Starting at the first key means a time before the first key holds that key's value.
		Key a = keys.get(0), b = a;
		// This ends with a as the last key at or before t and b as the next key. Example: keys 0 →
		// 0 and 1 → 10 at t = 0.25 give 2.5.
		for (Key k : keys) {
			if (k.time <= t) {
				a = k;
				b = k;
			} else {
				b = k;
				break;
			}
		}
		// Past the last key, a equals b and f is 0, so the last value holds; equal key times also
		// give 0.
		float f = b.time > a.time ? Mth.clamp((t - a.time) / (b.time - a.time), 0, 1) : 0;
		return new float[] { a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f, a.z + (b.z - a.z) * f };
	}

	/**
	 * The animated block near this player that has player poses and names the player as its actor, or null. The
	 * search runs at most every REMEMBER ticks; in between the found block is checked again.
	 */
	private static AnimatedTileEntity block(LivingEntity entity) {
		// Only players who are not riding anything are posed.
		if (!(entity instanceof Player) || entity.isPassenger()) {
			return null;
		}
		Level level = entity.level();
		Near near = NEAR.computeIfAbsent(entity.getUUID(), id -> new Near());
		long time = level.getGameTime();
		// A game time below the last check, as after a world change, also forces a new search.
		if (time - near.checked >= REMEMBER || time < near.checked) {
			near.checked = time;
			near.block = null;
			BlockPos at = entity.blockPosition();
			BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
			// Scans 3 layers by 9 by 9 blocks, 243 positions in all; the first match in dy, dx, dz
			// order wins.
			search: for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -REACH; dx <= REACH; dx++) {
					for (int dz = -REACH; dz <= REACH; dz++) {
						p.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
						if (level.getBlockEntity(p) instanceof AnimatedTileEntity te
								&& te.getMeta() != null
								&& te.getMeta().player_poses != null
								&& entity.getUUID().equals(te.actor())) {
							// Copied because p keeps changing.
							near.block = p.immutable();
							break search;
						}
					}
				}
			}
		}
		if (near.block == null) {
			return null;
		}
		// Checked again on every call, so a removed block or a changed actor ends the pose at
		// once.
		return level.getBlockEntity(near.block) instanceof AnimatedTileEntity te
				&& te.getMeta() != null
				&& te.getMeta().player_poses != null
				&& entity.getUUID().equals(te.actor()) ? te : null;
	}

	private static Map<String, Anim> file(String name) {
		// A null name becomes "", for which read() returns an empty map.
		return FILES.computeIfAbsent(name == null ? "" : name, PlayerAnimPose::read);
	}

	private static Map<String, Anim> read(String name) {
		Map<String, Anim> out = new HashMap<>();
		if (name.isEmpty()) {
			return out;
		}
		Identifier id = Identifier.fromNamespaceAndPath("decocraft", "player_animations/" + name + ".json");
		// Any failure, such as a missing resource, malformed JSON or an absent "animations"
		// object, is logged, and the clips parsed before it stay in out.
		try (InputStream in = Minecraft.getInstance().getResourceManager().open(id)) {
			JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("animations").entrySet()) {
				JsonObject a = e.getValue().getAsJsonObject();
				Anim anim = new Anim();
				anim.length = a.has("animation_length") ? a.get("animation_length").getAsFloat() : 0;
				JsonElement loop = a.get("loop");
				anim.loop = loop != null && loop.isJsonPrimitive() && loop.getAsJsonPrimitive().isBoolean()
						&& loop.getAsBoolean();
				if (a.has("bones")) {
					for (Map.Entry<String, JsonElement> b : a.getAsJsonObject("bones").entrySet()) {
						Track track = new Track();
						JsonObject bone = b.getValue().getAsJsonObject();
						// A missing channel leaves its list empty, and sampling it gives zeros.
						keys(bone.get("rotation"), track.rotation);
						keys(bone.get("position"), track.position);
						anim.bones.put(b.getKey(), track);
					}
				}
				out.put(e.getKey(), anim);
			}
		} catch (Exception e) {
			Decocraft.LOGGER.warn("Player animations {} could not be read: {}", id, e.toString());
		}
		return out;
	}

	// reads a channel: either an object of time -> value keyframes or a single value held at time 0
	private static void keys(JsonElement channel, List<Key> into) {
		if (channel == null) {
			return;
		}
		if (channel.isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : channel.getAsJsonObject().entrySet()) {
				float time;
				try {
					// keyframes with a malformed time are skipped
					time = Float.parseFloat(e.getKey());
				} catch (NumberFormatException ex) {
					continue;
				}
				JsonElement v = e.getValue();
				if (v.isJsonObject()) {
					JsonObject o = v.getAsJsonObject();
					// An object keyframe uses its "post" value, or "pre" when there is no "post".
					v = o.has("post") ? o.get("post") : o.get("pre");
				}
				float[] p = point(v);
				if (p != null) {
					into.add(new Key(time, p[0], p[1], p[2]));
				}
			}
			// The sort is stable, so keys with equal times keep their file order, and sample()
			// lands on the later one.
			into.sort((a, b) -> Float.compare(a.time, b.time));
		} else {
			float[] p = point(channel);
			if (p != null) {
				// A lone value becomes one key at time 0, held for all times.
				into.add(new Key(0, p[0], p[1], p[2]));
			}
		}
	}

	private static float[] point(JsonElement v) {
		if (v == null) {
			return null;
		}
		// an array gives up to three axes; a single number applies to all three
		if (v.isJsonArray()) {
			JsonArray a = v.getAsJsonArray();
			float[] out = new float[3];
			// Entries beyond three are ignored and missing ones stay 0; a non-number entry rejects
			// the whole point, and its keyframe is dropped.
			for (int i = 0; i < 3 && i < a.size(); i++) {
				if (!a.get(i).isJsonPrimitive() || !a.get(i).getAsJsonPrimitive().isNumber()) {
					return null;
				}
				out[i] = a.get(i).getAsFloat();
			}
			return out;
		}
		if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
			float f = v.getAsFloat();
			return new float[] { f, f, f };
		}
		return null;
	}
}
