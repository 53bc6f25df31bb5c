/*
 * Poses a player who is sleeping in a deco bed or sitting on a deco seat by sampling an animation
 * of the player model onto the rider's rig state, and sets the body and head yaw around that pose.
 * Both apply and posesArms resolve the block behind the bed or seat to its meta, then choose a
 * pose name from that meta's list. If a seat names no pose, they fall back to the pose of the
 * player's place at a table. The model is read lazily on the first pose lookup, which fills the
 * shared animations and BONES caches. clear() empties those caches, so the next lookup reads the
 * model again.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.music.PlayerAnimPose.Bones;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.TablePlay;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.entities.DecoSleepEntity;
import com.lanvorio.decocraft.common.rig.Expr;
import com.lanvorio.decocraft.common.rig.RigExpressions;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBAnimationSampler;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts.Channel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerGroup;
import com.lanvorio.decocraft.utils.JsonParser;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Poses players who sit on a deco seat, sleep in a deco bed or play at a deco
 * table, using the animations of the player model.
 *
 * A seat picks its animation from the block's <code>seat_pose</code> list by
 * {@link DecoSeatEntity#poseIndex}; a bed picks from <code>sleep_pose</code> by
 * the sleeper's UUID. Without a seat pose, the pose of the player's place at a
 * table is used. A pose the model does not carry is reported once and poses
 * nobody.
 */
public final class SeatPose {

	private SeatPose() {}

	/**
	 * Classpath resource handed to JsonParser.parseModel; it is also quoted in both error
	 * messages.
	 */
	private static final String MODEL = "assets/decocraft/models/bbmodel/player.bbmodel";

	/** The player model's animations by name, read on first use. */
	private static Map<String, BBAnimationSampler> animations;
	/** The player model's group ids by their lower-cased names. */
	private static final Map<String, UUID> BONES = new HashMap<>();
	/** Pose names already reported as missing from the model. */
	private static final Set<String> UNKNOWN = new HashSet<>();

	/**
	 * Dropping the animations map makes the next animation(name) call run read() again; emptying
	 * UNKNOWN lets a missing pose be logged once more.
	 */
	public static void clear() {
		animations = null;
		BONES.clear();
		UNKNOWN.clear();
	}

	/**
	 * Whether the seated player's pose animates the right or left arm.
	 */
	public static boolean posesArms(LivingEntity e) {
		if (!(e instanceof Player) || !(e.getVehicle() instanceof DecoSeatEntity seat)) {
			return false;
		}
		// The block at the seat's source decides the pose; meta is null for a block that is
		// neither deco kind, and animation(meta, seat) then gives null.
		JsonContainer.Entry meta = meta(e.level().getBlockState(source(seat)).getBlock());
		BBAnimationSampler anim = animation(meta, seat);
		if (anim == null) {
			// Partial 0 is enough here, because only which bones the animation touches matters,
			// not when it is sampled.
			TablePose table = tablePose(e, 0);
			if (table == null) {
				return false;
			}
			anim = table.animation();
		}
		// A non-null anim means read() has run, so BONES holds the model's groups; the keys are
		// lower-cased names.
		UUID right = BONES.get("rightarm");
		UUID left = BONES.get("leftarm");
		return right != null && anim.animates(right) || left != null && anim.animates(left);
	}

	/**
	 * Sets the pose of a sleeping or seated player onto its render state.
	 *
	 * A sleeper gets the bed's sleep pose and a head turn limited to the bed's
	 * axis. A seated player gets the seat's pose, or the table's pose if the
	 * seat names none, and faces the seat or table.
	 *
	 * @return whether a pose was set
	 */
	public static boolean apply(LivingEntity e, LivingEntityRenderState out, VehicleRiderState rigState,
			float partial) {
		if (e instanceof Player player && player.isSleeping()) {
			// sleeping() decides the body pose; the head handling below also runs for a napping
			// player whose bed has no sleep pose.
			boolean posed = sleeping(player, rigState, partial);
			Direction facing = player.getBedOrientation();
			boolean napping = DecoSleepEntity.isNapping(player);
			if (posed || napping) {
				Minecraft mc = Minecraft.getInstance();
				rigState.decocraft$setHideHead(
						player == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson());
			}
			if (facing != null && (posed || napping)) {
				// Head yaw relative to the bed's axis, facing.toYRot() - 180, wrapped into [-180,
				// 180).
				float relative = Mth.wrapDegrees(Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot)
						- (facing.toYRot() - 180));
				// Beyond 85 degrees the head turn winds back toward the bed's axis.
				float reach = Math.abs(relative) <= 85 ? 1 : (180 - Math.abs(relative)) / 95;
				// Up to 85 degrees the head follows the turn exactly; past that, reach shrinks
				// linearly from 1 at 85 to 0 at 180, so 132.5 gives reach 0.5 and a yRot of 42.5.
				if (Math.abs(relative) <= 85) {
					out.yRot = relative;
				}
				else {
					out.yRot = Math.signum(relative) * 85 * reach;
				}
				if (napping) {
					// Pitch relative to the rig's head rotation, limited and faded with the turn.
					float[][] pose = rigState.decocraft$rigPose();
					// The neck angle is element 3 of the rig pose's first entry, converted from
					// radians; it is 0 when no rig pose has been set.
					float neck = pose != null && pose[0] != null ? pose[0][3] * Mth.RAD_TO_DEG : 0;
					out.xRot = Mth.clamp(out.xRot + 90 - neck, -40, 40) * reach;
				}
			}
			return posed;
		}
		if (e instanceof Player && e.getVehicle() instanceof DecoSeatEntity seat) {
			BlockPos pos = source(seat);
			JsonContainer.Entry meta = meta(e.level().getBlockState(pos).getBlock());
			BBAnimationSampler anim = animation(meta, seat);
			// Seconds since the seat spawned; 40 ticks at partial 0 gives 2. This value always
			// drives life_time, even when clock comes from the table or the block.
			float seconds = (seat.tickCount + partial) / 20;
			float clock = seconds;
			float yaw = seat.getYRot();
			if (anim == null) {
				TablePose table = tablePose(e, partial);
				if (table == null) {
					return false;
				}
				anim = table.animation();
				// The table's clock and the yaw toward the player's place replace the seat's
				// values.
				clock = table.clock();
				yaw = table.yaw();
			} else {
				// A seat with an on_sit script follows the block's animation clock.
				if (meta.script != null && meta.script.on_sit != null) {
					// The block entity at the seat's source, the same position the meta came from,
					// supplies the shared animation clock.
					BlockEntity cast = e.level().getBlockEntity(pos);
					if (cast instanceof AnimatedTileEntity stage) {
						clock = ((float) stage.animationTime()) + partial / 20;
					}
				}
			}
			pose(anim, clock, seconds, rigState);
			out.bodyRot = yaw;
			// The body is set to the seat's or the table's yaw, and the head is given as an offset
			// from that yaw.
			out.yRot = Mth.wrapDegrees(Mth.rotLerp(partial, e.yHeadRotO, e.yHeadRot) - yaw);
			return true;
		}
		return false;
	}

	/** Poses a sleeper with the bed's sleep pose, on the sleep timer's clock. */
	private static boolean sleeping(Player player, VehicleRiderState rigState, float partial) {
		// No sleeping position means no bed to read a pose from.
		BlockPos pos = player.getSleepingPos().orElse(null);
		if (pos == null) {
			return false;
		}
		JsonContainer.Entry meta = meta(player.level().getBlockState(pos).getBlock());
		if (meta == null || meta.sleep_pose == null || meta.sleep_pose.isEmpty()) {
			return false;
		}
		// Each sleeper takes a pose picked by his UUID.
		BBAnimationSampler anim = animation(meta.sleep_pose.get(
			Math.floorMod(player.getUUID().hashCode(), meta.sleep_pose.size())));
		if (anim == null) {
			return false;
		}
		// The sleep timer in seconds serves both as the animation clock and as life_time.
		float clock = (player.getSleepTimer() + partial) / 20;
		pose(anim, clock, clock, rigState);
		return true;
	}

	/**
	 * The lean of the sleep pose's <code>waist</code> group.
	 *
	 * @return the absolute x rotation of the waist, or 0 if the pose or the
	 *         waist is unknown
	 */
	public static float sleepLean(Player player, float partial) {
		// Chooses the same pose as sleeping() by the same UUID pick, so the lean matches the pose
		// that is shown.
		BlockPos pos = player.getSleepingPos().orElse(null);
		if (pos == null) {
			return 0;
		}
		JsonContainer.Entry meta = meta(player.level().getBlockState(pos).getBlock());
		if (meta == null || meta.sleep_pose == null || meta.sleep_pose.isEmpty()) {
			return 0;
		}
		BBAnimationSampler anim = animation(meta.sleep_pose.get(
			Math.floorMod(player.getUUID().hashCode(), meta.sleep_pose.size())));
		UUID waist = BONES.get("waist");
		if (anim == null || waist == null) {
			return 0;
		}
		float clock = (player.getSleepTimer() + partial) / 20;
		// Converts seconds into the animation's own time, and that time is what gets sampled.
		float t = anim.clock(clock);
		Expr.Vars vars = name -> switch (name) {
			case "life_time" -> clock;
			case "anim_time" -> t;
			default -> 0f;
		};
		// The rig expressions are updated with this frame's variables before the waist is sampled.
		RigExpressions.update(anim.animation(), vars);
		Map<Channel, float[]> seated = new EnumMap<>(Channel.class);
		// Only the waist group is sampled, with weight 1.
		anim.sampleInto(waist, t, 1.0F, seated);
		float[] rot = seated.get(Channel.ROTATION);
		// The x rotation's sign is dropped; a pose that never rotates the waist gives 0.
		return rot != null ? Math.abs(rot[0]) : 0;
	}

	/** Samples a posed animation onto the rig, head included. */
	private static void pose(BBAnimationSampler anim, float clock, float lifeTime, VehicleRiderState rigState) {
		// life_time may differ from clock, for example the seat's age against a table's or a
		// block's animation clock.
		float t = anim.clock(clock);
		Expr.Vars vars = name -> switch (name) {
			case "life_time" -> lifeTime;
			case "anim_time" -> t;
			default -> 0f;
		};
		RigExpressions.update(anim.animation(), vars);
		// Each part is sampled only once, even when both its rotation and its position are read.
		Map<String, Map<Channel, float[]>> sampled = new HashMap<>();
		rigState.decocraft$setRigPose(PlayerAnimPose.parts(new Bones() {
			@Override
			public float[] get(String part, boolean rot) {
				float[] v = channels(part).get(rot ? Channel.ROTATION : Channel.POSITION);
				// A channel the animation lacks reads as a zero vector, so the part stays at rest.
				return v != null ? v : new float[3];
			}

			@Override
			public boolean turns(String part) {
				return channels(part).containsKey(Channel.ROTATION);
			}

			private Map<Channel, float[]> channels(String part) {
				return sampled.computeIfAbsent(part, p -> {
					Map<Channel, float[]> ch = new EnumMap<>(Channel.class);
					// Part names are lower-cased to match the BONES keys; a part the model lacks
					// gets no channels.
					UUID bone = BONES.get(p.toLowerCase(Locale.ROOT));
					if (bone != null) {
						anim.sampleInto(bone, t, 1, ch);
					}
					return ch;
				});
			}
		}));
	}

	/**
	 * A pose at a table: the animation, its clock and the yaw facing the
	 * player's place.
	 */
	private record TablePose(BBAnimationSampler animation, float clock, float yaw) {
	}

	/**
	 * The pose of a player at a table: the table's pose for his spot, on his
	 * own clock for an {@code .idle} pose and on the table's animation clock
	 * otherwise, turned to face the place.
	 */
	private static TablePose tablePose(LivingEntity e, float partial) {
		if (e instanceof Player player) {
			TablePlay.Place place = TablePlay.placeOf(player);
			if (place == null) {
				return null;
			}
			BlockEntity tile = e.level().getBlockEntity(place.table());
			if (!(tile instanceof AnimatedTileEntity stage)) {
				return null;
			}
			String name = TablePlay.poseOf(stage, place.spot());
			BBAnimationSampler anim = name == null ? null : animation(name);
			if (anim == null) {
				return null;
			}
			// A pose name ending in ".idle" runs on the player's own tick count; any other pose
			// follows the table's animation time plus the partial tick in seconds.
			float clock = name.endsWith(".idle")
				? (e.tickCount + partial) / 20
				: ((float) stage.animationTime()) + partial / 20;
			double dx = place.face().x - e.getX();
			double dz = place.face().z - e.getZ();
			// In Minecraft's yaw convention 0 faces +z: a place one block east (dx 1, dz 0) gives
			// atan2(-1, 0), which is -90 degrees.
			float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
			return new TablePose(anim, clock, yaw);
		}
		return null;
	}

	/** The seat's source block, or the seat's own position if it has none. */
	private static BlockPos source(DecoSeatEntity seat) {
		BlockPos pos = seat.sourcePos();
		// With no source position recorded, the seat's own block stands in as the source.
		return pos != null ? pos : seat.blockPosition();
	}

	/**
	 * Reads the meta of either deco block kind; any other block has none.
	 */
	private static JsonContainer.Entry meta(Block block) {
		if (block instanceof DecocraftBlock deco) {
			return deco.meta;
		}
		if (block instanceof DecoAnimatedBlock animated) {
			return animated.meta;
		}
		return null;
	}

	/**
	 * The seat's animation from the block's <code>seat_pose</code>, picked by
	 * {@link DecoSeatEntity#poseIndex}, or null if the block names no pose.
	 */
	private static BBAnimationSampler animation(JsonContainer.Entry meta, DecoSeatEntity seat) {
		if (meta == null || meta.seat_pose == null || meta.seat_pose.isEmpty()) {
			return null;
		}
		// floorMod keeps the index in range for any poseIndex: -7 with 3 poses picks index 2.
		return animation(meta.seat_pose.get(Math.floorMod(seat.poseIndex(), meta.seat_pose.size())));
	}

	/** A pose by name; a name the model lacks is reported once and gives null. */
	private static BBAnimationSampler animation(String name) {
		if (animations == null) {
			animations = read();
		}
		BBAnimationSampler a = animations.get(name);
		// UNKNOWN.add is true only the first time a name is added, so each missing name is logged
		// once until clear().
		if (a == null && UNKNOWN.add(name)) {
			Decocraft.LOGGER.error(
				"A seat or bed names the pose \"{}\", which is not an animation of {}: nobody is posed by it",
				name, MODEL);
		}
		return a;
	}

	private static Map<String, BBAnimationSampler> read() {
		Map<String, BBAnimationSampler> out = new HashMap<>();
		// BONES is refilled from scratch so that no group survives from an earlier read.
		BONES.clear();
		try {
			BBModel model = JsonParser.parseModel(MODEL);
			if (model.outlinerFlatList != null) {
				for (BBModelParts.ElementBase element : model.outlinerFlatList) {
					if (element instanceof OutlinerGroup group && group.name != null && group.uuid != null) {
						// If two groups share a lower-cased name, the first one in the flat list
						// wins.
						BONES.putIfAbsent(group.name.toLowerCase(Locale.ROOT), group.uuid);
					}
				}
			}
			if (model.animations != null) {
				for (BBModelParts.Animation animation : model.animations) {
					if (animation.name != null) {
						// Unnamed animations are skipped; a later animation with the same name
						// replaces an earlier one.
						out.put(animation.name, new BBAnimationSampler(animation));
					}
				}
			}
		} catch (Exception e) {
			// animations still becomes the map returned below, possibly empty, so the model is not
			// read again until clear().
			Decocraft.LOGGER.error("The player model {} could not be read, seats pose nobody: {}",
				MODEL, e.toString());
		}
		return out;
	}
}
