/*
 * Block entity of the animated decos. It holds the playing animation (null stands for the entry's
 * default) and the game tick it started at, the 45-degree sub-rotation, the items shown in the
 * model's display slots, the player who last played it, the seats of a table and, for entries with
 * music or dance, one MusicPlayer and one DancePlayer. All of it is saved with the block and sent
 * to clients in the update tag. Each tick, on the server it runs the music, dance, table and belt
 * logic and the script's timed and seat keys, returns a set animation that has played its rounds
 * to the default, and plays the sound keyframes the animation clock passes; on the client it sounds the
 * music, runs the dance track, reports the state sound and throws the particle keyframes through
 * the particleCues hook. The same class, made with an explicit entry and model, animates underlay
 * surfaces and items shown in another holder's slots.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.common.blocks.DecoSeating;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.TablePlay;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.music.DancePlayer;
import com.lanvorio.decocraft.common.music.MusicPlayer;
import com.lanvorio.decocraft.models.bbmodel.BBAnimationSampler;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The block entity of animated decos: animation, display slots, music, dance and table state.
 */
public class AnimatedTileEntity extends BlockEntity {

	/** Receives an animation's particle keyframe: the effect and the world point of its locator. */
	public interface ParticleCues {
		void play(Level level, Vec3 at, String effect);
	}

	/** Set by the client: throws the particle keyframes the animation clock passes. */
	public static ParticleCues particleCues;
	/** Set by the client: told every client tick which looping state sound the block wants (null for none). */
	public static BiConsumer<BlockPos, String> stateSounds;

	/** One sampler per animation, built once. */
	private static final Map<BBModelParts.Animation, BBAnimationSampler> SAMPLERS =
			Collections.synchronizedMap(new WeakHashMap<>());

	private final JsonContainer.Entry meta;
	private final BBModel model;
	@Nullable
	private final MusicPlayer music;
	@Nullable
	private final DancePlayer dance;

	/** The playing animation; null plays the entry's default. */
	@Nullable
	private String animationName;
	/** The game tick the animation started at. */
	private long animationStart;
	/** The animation clock at the last tick, for the keyframe cues; -1 after a start or a load. */
	private float lastCue = -1;
	/** How many rounds the set animation plays before the default returns; 0 as its clip's loop mode says. */
	private int plays;
	/** Server: a set animation started whose animation_start script has not run yet. */
	private boolean starting;
	/** Server: whether a player sat within the script's seat reach at the last tick. */
	private boolean seated;
	/** Server: the day time at the last tick, so a day time that stands still runs at_time once. */
	private long lastDay = -1;
	/** 0 follows the facing; 1..8 turn the model in 45-degree steps. */
	private int subRotation;
	/** The player who last played the block. */
	@Nullable
	private UUID actor;

	/** An item shown in a display slot, its yaw relative to the model, and its own animation state. */
	private static final class Shown {
		final ItemStack item;
		final float yaw;
		@Nullable
		AnimatedTileEntity state;

		Shown(ItemStack item, float yaw) {
			this.item = item;
			this.yaw = yaw;
		}
	}

	private final Map<String, Shown> shown = new LinkedHashMap<>();
	/** The holder whose slot shows this entity's item; changes are saved and synced through it. */
	@Nullable
	private AnimatedTileEntity holder;

	private UUID[] tableSeats = new UUID[0];
	private int tableDealt;
	/** The groups the renderer leaves out, set by the table logic. */
	private Set<UUID> hidden = Set.of();
	/** The table logic's cache of its hidden-group set, with the key it was made for. */
	public Object tableHideKey;
	public Set<UUID> tableHide;

	/** Client: when the last tick ran, and the clock and pose of the frame being drawn. */
	private long tickNanos;
	private float frameTime;
	private final FlatPose pose = new FlatPose();

	public AnimatedTileEntity(BlockPos pos, BlockState state) {
		this(ModuleTileEntities.ANIMATED_TE.get(), pos, state);
	}

	/** The entry and model are those of the block: the ones registered under its id. */
	public AnimatedTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		this(type, pos, state, entryOf(state.getBlock()), modelOf(state.getBlock()));
	}

	/** An entity for an entry drawn outside a block of its own: an underlay surface or a shown item. */
	public AnimatedTileEntity(BlockPos pos, BlockState state, JsonContainer.Entry meta, BBModel model) {
		this(ModuleTileEntities.ANIMATED_TE.get(), pos, state, meta, model);
	}

	protected AnimatedTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
			@Nullable JsonContainer.Entry meta, @Nullable BBModel model) {
		super(type, pos, state);
		this.meta = meta;
		this.model = model;
		this.music = meta != null && meta.music != null ? new MusicPlayer() : null;
		this.dance = meta != null && meta.dance != null ? new DancePlayer() : null;
	}

	@Nullable
	private static JsonContainer.Entry entryOf(Block block) {
		Identifier id = BuiltInRegistries.BLOCK.getKey(block);
		return id == null ? null : ModuleBlocks.MAT_TO_ENTRY.get(id.getPath());
	}

	@Nullable
	private static BBModel modelOf(Block block) {
		Identifier id = BuiltInRegistries.BLOCK.getKey(block);
		return id == null ? null : ModuleBlocks.MAT_TO_BB_MODEL.get(id.getPath());
	}

	/** Underlay surfaces and shown items use the state of blocks of other kinds too. */
	@Override
	public boolean isValidBlockState(BlockState state) {
		return true;
	}

	public JsonContainer.Entry getMeta() {
		return meta;
	}

	public BBModel getModel() {
		return model;
	}

	@Nullable
	public MusicPlayer music() {
		return music;
	}

	@Nullable
	public DancePlayer dance() {
		return dance;
	}

	private float scale() {
		return meta != null && meta.scale > 0 ? meta.scale : 1f;
	}

	/** Saves and, on the server, sends the change to clients (through the holder for a shown item). */
	public void sync() {
		if (holder != null) {
			holder.sync();
			return;
		}
		setChanged();
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}

	// ---------------------------------------------------------------- animation

	/** The animation set on the block, or null while it plays its default. */
	@Nullable
	public String getAnimationName() {
		return animationName;
	}

	/** The animation being played: the one set, else the entry's default. */
	@Nullable
	public String playing() {
		return animationName != null ? animationName : meta != null ? meta.default_animation : null;
	}

	/** Switches to the animation (null for the default) and starts its clock again. */
	public void setAnimationName(@Nullable String name) {
		play(name, 0);
	}

	/**
	 * Plays the animation for {@code repeat} rounds: repeat[0], or between repeat[0] and repeat[1];
	 * without a count, as its clip's loop mode says.
	 */
	public void play(@Nullable String name, @Nullable int[] repeat, RandomSource random) {
		play(name, drawn(repeat, 0, random));
	}

	/** A script's count: range[0], or between range[0] and range[1]; {@code none} without one. */
	public static int drawn(@Nullable int[] range, int none, RandomSource random) {
		return range == null || range.length == 0 ? none
				: range.length == 1 ? range[0] : range[0] + random.nextInt(Math.max(1, range[1] - range[0] + 1));
	}

	// A set animation's start runs its animation_start script at the next tick; a table's round changes.
	private void play(@Nullable String name, int plays) {
		animationName = name;
		animationStart = level != null ? level.getGameTime() : 0;
		lastCue = -1;
		this.plays = plays;
		starting = name != null;
		if (level != null && !level.isClientSide() && meta != null && meta.table_play != null) TablePlay.roundChanged(this);
		sync();
	}

	/** Whether the playing clip has run to its end once (or it has none). */
	public boolean clipEnded() {
		BBAnimationSampler sampler = sampler();
		return sampler == null || animationTime() >= sampler.animation().length;
	}

	/** Switches to the animation only while {@code previous} is still the one set. */
	public void setAnimationName(@Nullable String name, @Nullable String previous) {
		if (Objects.equals(previous, animationName)) {
			setAnimationName(name);
		}
	}

	/** Moves on to the model's next animation, in file order, after the one playing. */
	public void cycleAnimation() {
		if (model == null || model.animations == null || model.animations.isEmpty()) return;
		List<String> names = new ArrayList<>();
		for (BBModelParts.Animation a : model.animations) names.add(a.name);
		setAnimationName(names.get((names.indexOf(playing()) + 1) % names.size()));
	}

	/** Seconds since the animation started, by game ticks. */
	public double animationTime() {
		return level == null ? 0 : (level.getGameTime() - animationStart) / 20.0;
	}

	@Nullable
	private BBAnimationSampler sampler() {
		BBModelParts.Animation anim = model == null || model.animationPerName == null ? null
				: model.animationPerName.get(playing());
		return anim == null ? null : SAMPLERS.computeIfAbsent(anim, BBAnimationSampler::new);
	}

	/** Client: sets the clock of the frame being drawn, the tick time plus the time since the last tick. */
	public void updateTimer() {
		float partial = tickNanos == 0 ? 0f : Math.min(1f, (System.nanoTime() - tickNanos) / 50_000_000f);
		float time = (float) animationTime() + partial / 20f;
		if (time != frameTime) {
			frameTime = time;
			pose.version++;
		}
	}

	/** Every animated group's channels at the frame's clock. */
	public Map<UUID, Map<BBModelParts.Channel, float[]>> getKeyframes() {
		Map<UUID, Map<BBModelParts.Channel, float[]>> out = new HashMap<>();
		BBAnimationSampler sampler = sampler();
		if (sampler == null) return out;
		float t = sampler.clock(frameTime);
		for (UUID group : sampler.groups()) {
			sampler.sampleInto(group, t, 1f, out.computeIfAbsent(group, g -> new EnumMap<>(BBModelParts.Channel.class)));
		}
		return out;
	}

	/** The pose the renderer keys its cache on: the same object, with a new version each new frame. */
	public FlatPose flatPose() {
		BBAnimationSampler sampler = sampler();
		pose.partitionHash = sampler == null ? 0 : sampler.groups().hashCode();
		return pose;
	}

	/** Identity of the animated groups, and a counter that moves with every new frame. */
	public static final class FlatPose {
		private int partitionHash;
		private int version;

		/** 0 when nothing is animated. */
		public int partitionHash() {
			return partitionHash;
		}

		public int version() {
			return version;
		}
	}

	/** The looping sound the block wants in its current animation: its state_sounds entry, else a looping on_use sound into it. */
	@Nullable
	public String stateSound() {
		if (meta == null) return null;
		String playing = playing();
		if (meta.state_sounds != null && meta.state_sounds.containsKey(playing)) return meta.state_sounds.get(playing);
		if (meta.script != null && meta.script.on_use != null && meta.script.on_use.sounds != null) {
			for (JsonContainer.Sound s : meta.script.on_use.sounds) {
				if (s != null && s.loop && s.sound != null && s.to != null && s.to.equals(playing)) return s.sound;
			}
		}
		return null;
	}

	/**
	 * Plays, at the block, the non-looping sounds of the action whose {@code from} and {@code to}
	 * match the transition; a missing side or "any" matches every animation.
	 */
	public static void transitionSound(ServerLevel level, BlockPos pos, BlockState state, JsonContainer.Action action,
			@Nullable String from, @Nullable String to) {
		if (action == null || action.sounds == null) return;
		for (JsonContainer.Sound s : action.sounds) {
			if (s != null && s.sound != null && !s.loop && matches(s.from, from) && matches(s.to, to)) {
				DecocraftBlock.scriptSound(level, pos, state, s.sound);
			}
		}
	}

	private static boolean matches(@Nullable String want, @Nullable String name) {
		return want == null || "any".equals(want) || want.equals(name);
	}

	// ---------------------------------------------------------------- placement

	public int getSubRotation() {
		return subRotation;
	}

	public void setSubRotation(int subRotation) {
		this.subRotation = subRotation;
		sync();
	}

	/** The model's yaw: the sub-rotation, else the facing. */
	public float modelYaw() {
		return DecoFootprint.yaw(getBlockState(), subRotation);
	}

	/** A model point in pixels as a world point, scaled and turned with the model about the block's bottom centre. */
	public Vec3 modelPoint(float x, float y, float z) {
		float s = scale() / 16f;
		return Vec3.atBottomCenterOf(worldPosition).add(DecoSeating.rotate(new Vec3(x * s, y * s, z * s), modelYaw()));
	}

	// ---------------------------------------------------------------- display slots

	public boolean hasDisplaySlots() {
		return model != null && model.displaySlots != null && !model.displaySlots.isEmpty();
	}

	public Set<String> getDisplaySlotNames() {
		return hasDisplaySlots() ? model.displaySlots.keySet() : Set.of();
	}

	public ItemStack getDisplayItem(String slot) {
		Shown s = shown.get(slot);
		return s == null ? ItemStack.EMPTY : s.item;
	}

	/** Shows the item in the slot, turned by {@code yaw} degrees against the model; an empty stack clears it. */
	public void setDisplayItem(String slot, ItemStack stack, float yaw) {
		if (stack.isEmpty()) {
			shown.remove(slot);
		} else {
			shown.put(slot, new Shown(stack, yaw));
		}
		sync();
	}

	public ItemStack removeDisplayItem(String slot) {
		Shown s = shown.remove(slot);
		sync();
		return s == null ? ItemStack.EMPTY : s.item;
	}

	/** The animation state of the item shown in the slot, or null when it is no animated deco. */
	@Nullable
	public AnimatedTileEntity displayState(String slot) {
		Shown s = shown.get(slot);
		if (s == null) return null;
		if (s.state == null) {
			Block block = Block.byItem(s.item.getItem());
			JsonContainer.Entry entry = entryOf(block);
			BBModel itemModel = modelOf(block);
			if (entry == null || itemModel == null) return null;
			s.state = new AnimatedTileEntity(worldPosition, block.defaultBlockState(), entry, itemModel);
			s.state.holder = this;
			if (level != null) s.state.setLevel(level);
		}
		return s.state;
	}

	/** The world point of the slot's locator, or null when the model has no such slot. */
	@Nullable
	public Vec3 displaySlotPosition(String slot) {
		BBModelParts.Locator locator = hasDisplaySlots() ? model.displaySlots.get(slot) : null;
		return locator == null ? null
				: Vec3.atBottomCenterOf(worldPosition).add(DecoSeating.rotate(BBNodes.position(locator, scale()), modelYaw()));
	}

	/** The world yaw of the item in the slot: the model's yaw plus the item's own turn. */
	public float displayItemYaw(String slot) {
		Shown s = shown.get(slot);
		return modelYaw() + (s == null ? 0 : s.yaw);
	}

	/** The box of an entry's model standing at a world point, turned to {@code yaw}. */
	public static VoxelShape displayShape(JsonContainer.Entry entry, BBModel model, Vec3 spot, float yaw) {
		VoxelShape[] shapes = DecocraftBlock.parseHitBox(entry, model);
		if (shapes == null || shapes.length == 0) return Shapes.empty();
		return Shapes.create(DecoFootprint.turnedBox(shapes[0], yaw).move(spot.x - 0.5, spot.y, spot.z - 0.5));
	}

	// ---------------------------------------------------------------- players and tables

	/** The player who last played the block, or null. */
	@Nullable
	public UUID actor() {
		return actor;
	}

	/** Records the player as the one playing the block. */
	public void played(Player by) {
		actor = by.getUUID();
		sync();
	}

	/**
	 * Where the actor stands for the animation: x, y, z in the world and the yaw, from the entry's
	 * player_poses stands ({@code [x, y, z, yaw]}, pixels and degrees against the model); null when
	 * none is given.
	 */
	@Nullable
	public double[] standFor(@Nullable String animation) {
		float[] s = meta == null || meta.player_poses == null || meta.player_poses.stands == null || animation == null
				? null : meta.player_poses.stands.get(animation);
		if (s == null || s.length < 3) return null;
		Vec3 at = modelPoint(s[0], s[1], s[2]);
		return new double[] {at.x, at.y, at.z, modelYaw() + (s.length > 3 ? s[3] : 0)};
	}

	/**
	 * Where the actor's hand goes at second {@code t} of the animation: the front hand for the right
	 * arm, else the back hand. A pose holds one point {@code [x, y, z]} or keys {@code [t, x, y, z, ...]},
	 * in pixels, followed linearly. Null when none is given.
	 */
	@Nullable
	public Vec3 handFor(@Nullable String animation, boolean right, float t) {
		Map<String, float[]> hands = meta == null || meta.player_poses == null ? null
				: right ? meta.player_poses.front_hand : meta.player_poses.back_hand;
		float[] h = hands == null || animation == null ? null : hands.get(animation);
		if (h == null || h.length < 3) return null;
		if (h.length < 4) return modelPoint(h[0], h[1], h[2]);
		int i = 0;
		while (i + 4 < h.length - 3 && h[i + 4] <= t) i += 4;
		float span = i + 4 < h.length - 3 ? h[i + 4] - h[i] : 0;
		float k = span > 0 ? Math.max(0, Math.min(1, (t - h[i]) / span)) : 0;
		int j = span > 0 ? i + 4 : i;
		return modelPoint(h[i + 1] + (h[j + 1] - h[i + 1]) * k, h[i + 2] + (h[j + 2] - h[i + 2]) * k,
				h[i + 3] + (h[j + 3] - h[i + 3]) * k);
	}

	/** The player at each of the table's spots; null where nobody sits. */
	public UUID[] tableSeats() {
		return tableSeats;
	}

	/** Bit n is set when spot n was dealt in the running round. */
	public int tableDealt() {
		return tableDealt;
	}

	/** Sets the seats and dealt spots; with {@code sync}, a change is sent to clients. */
	public void setTable(UUID[] seats, int dealt, boolean sync) {
		boolean changed = dealt != tableDealt || !Arrays.equals(seats, tableSeats);
		tableSeats = seats;
		tableDealt = dealt;
		if (changed && sync) sync();
	}

	/** Groups of the model the renderer leaves out. */
	public void hideGroups(Set<UUID> groups) {
		hidden = groups;
	}

	public Set<UUID> hiddenGroups() {
		return hidden;
	}

	// ---------------------------------------------------------------- ticking

	public static void tick(Level level, BlockPos pos, BlockState state, AnimatedTileEntity te) {
		te.tick();
	}

	/** One tick on either side. */
	public void tick() {
		if (level == null || meta == null) return;
		boolean changed = false;
		if (level.isClientSide()) {
			tickNanos = System.nanoTime();
			if (music != null) music.clientTick(meta.music, level, worldPosition);
			if (dance != null) dance.clientTick(meta.dance, level, worldPosition, model, scale());
			if (stateSounds != null) stateSounds.accept(worldPosition, stateSound());
			if (meta.table_play != null) TablePlay.clientTick(this);
		} else {
			if (music != null) changed = music.serverTick(meta.music, level, worldPosition);
			if (dance != null) changed |= dance.serverTick(meta.dance, level, worldPosition, padPoint());
			if (meta.table_play != null) TablePlay.serverTick(this);
			if (meta.script != null) scripts(meta.script);
		}
		if (getBlockState().getBlock() instanceof DecoAnimatedBlock block && block.belt != null) {
			block.belt.tick(level, worldPosition, getBlockState(), subRotation, animationName);
		}
		cues();
		if (changed) sync();
	}

	/**
	 * Server: the script's timed and seat keys. animation_start runs once a set animation started,
	 * animation_end once it played its rounds past their last keyframe (a clip played once ends after one), and then the
	 * default returns. at_time runs at the day time {@code time}, or each {@code time_every} ticks
	 * of the day from it; on_sit and on_stand when a player sits down or stands up within the seat
	 * reach (1 block by default).
	 */
	private void scripts(JsonContainer.Script s) {
		if (starting) {
			starting = false;
			DecocraftBlock.script(level, worldPosition, getBlockState(), s.animation_start);
		}
		BBAnimationSampler sampler = animationName == null ? null : sampler();
		int rounds = sampler == null ? 0 : plays > 0 ? plays : "once".equalsIgnoreCase(sampler.animation().loop) ? 1 : 0;
		if (rounds > 0 && animationTime() > sampler.animation().length * rounds) {
			setAnimationName(null);
			DecocraftBlock.script(level, worldPosition, getBlockState(), s.animation_end);
		}
		long day = level.getDayTime() % 24000;
		if (s.at_time != null && day != lastDay && (s.time_every > 0 ? Math.floorMod(day - Math.max(0, s.time), s.time_every) == 0 : day == s.time)) {
			DecocraftBlock.script(level, worldPosition, getBlockState(), s.at_time);
		}
		lastDay = day;
		if (s.on_sit != null || s.on_stand != null) {
			boolean now = DecoSeatEntity.seatedNear(level, worldPosition, s.seat_reach > 0 ? s.seat_reach : 1f);
			if (now != seated) DecocraftBlock.script(level, worldPosition, getBlockState(), (seated = now) ? s.on_sit : s.on_stand);
		}
	}

	/** The world point of the dance pad's centre, or null when the model has no pads. */
	@Nullable
	private Vec3 padPoint() {
		float[] c = model == null ? null : DancePlayer.padCentre(model);
		Direction facing = getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
				? getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
		return c == null ? null : DancePlayer.world(worldPosition, facing, scale(), c[0], c[1], c[2]);
	}

	/**
	 * Fires the keyframes the animation clock passed since the last tick: sounds on the server,
	 * particles on the client. A looping clock that wrapped fires the end and the start of the clip.
	 */
	private void cues() {
		BBAnimationSampler sampler = sampler();
		if (sampler == null) return;
		BBModelParts.Animation anim = sampler.animation();
		float now = sampler.clock((float) animationTime());
		// After a start or a load the clock is taken to have run two ticks, so a fresh clip fires
		// its first keys and one loaded halfway through fires no burst of past ones.
		float from = lastCue < 0 ? now - 0.1f : lastCue;
		lastCue = now;
		if (level.isClientSide()) {
			if (particleCues != null) due(anim.particleTimes, from, now, i -> particleCues.play(level,
					locatorPoint(anim.particleLocators[i]), anim.particleNames[i]));
		} else {
			due(anim.soundTimes, from, now, i -> DecocraftBlock.scriptSound(level, worldPosition, anim.soundNames[i], 1f, 1f));
		}
	}

	private static void due(@Nullable float[] times, float from, float now, IntConsumer fire) {
		if (times == null || from == now) return;
		for (int i = 0; i < times.length; i++) {
			if (now > from ? times[i] > from && times[i] <= now : times[i] > from || times[i] <= now) fire.accept(i);
		}
	}

	/** The world point of a named locator, else the block's bottom centre. */
	private Vec3 locatorPoint(@Nullable String name) {
		BBModelParts.Locator locator = name == null || model.locators == null ? null : model.locators.get(name);
		Vec3 base = Vec3.atBottomCenterOf(worldPosition);
		return locator == null ? base : base.add(DecoSeating.rotate(BBNodes.position(locator, scale()), modelYaw()));
	}

	// ---------------------------------------------------------------- saving

	private void writeAnimation(ValueOutput out) {
		if (animationName != null) out.putString("anim", animationName);
		out.putLong("anim_start", animationStart);
		if (plays > 0) out.putInt("anim_plays", plays);
	}

	private void readAnimation(ValueInput in) {
		String name = in.getString("anim").orElse(null);
		long start = in.getLongOr("anim_start", 0);
		// A new animation, or a new start of it, fires its keyframes afresh.
		if (!Objects.equals(name, animationName) || start != animationStart) lastCue = -1;
		animationName = name;
		animationStart = start;
		plays = in.getIntOr("anim_plays", 0);
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		writeAnimation(out);
		out.putInt("sub_rotation", subRotation);
		if (actor != null) out.putString("actor", actor.toString());
		ValueOutput display = out.child("display");
		for (Map.Entry<String, Shown> e : shown.entrySet()) {
			ValueOutput slot = display.child(e.getKey());
			slot.putFloat("yaw", e.getValue().yaw);
			slot.store("item", ItemStack.CODEC, e.getValue().item);
			if (e.getValue().state != null) e.getValue().state.writeAnimation(slot);
		}
		if (tableSeats.length > 0) {
			StringBuilder seats = new StringBuilder();
			for (UUID seat : tableSeats) seats.append(seat == null ? "" : seat.toString()).append(',');
			out.putString("table_seats", seats.toString());
			out.putInt("table_dealt", tableDealt);
		}
		if (music != null) music.save(out);
		if (dance != null) dance.save(out);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		readAnimation(in);
		subRotation = in.getIntOr("sub_rotation", 0);
		actor = in.getString("actor").map(AnimatedTileEntity::uuid).orElse(null);
		shown.clear();
		ValueInput display = in.childOrEmpty("display");
		for (String name : getDisplaySlotNames()) {
			ValueInput slot = display.child(name).orElse(null);
			ItemStack item = slot == null ? ItemStack.EMPTY : slot.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
			if (item.isEmpty()) continue;
			shown.put(name, new Shown(item, slot.getFloatOr("yaw", 0)));
			AnimatedTileEntity state = displayState(name);
			if (state != null) state.readAnimation(slot);
		}
		String[] seats = in.getString("table_seats").orElse("").split(",", -1);
		tableSeats = new UUID[Math.max(0, seats.length - 1)];
		for (int i = 0; i < tableSeats.length; i++) tableSeats[i] = uuid(seats[i]);
		tableDealt = in.getIntOr("table_dealt", 0);
		if (music != null) music.load(in);
		if (dance != null) dance.load(in);
	}

	@Nullable
	private static UUID uuid(String s) {
		try {
			return s.isEmpty() ? null : UUID.fromString(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void setLevel(Level level) {
		super.setLevel(level);
		for (Shown s : shown.values()) if (s.state != null) s.state.setLevel(level);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return saveWithoutMetadata(registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
