/*
 * The base block of the catalogue decorations, built from a catalogue entry and its Blockbench
 * model. Its state holds the horizontal facing, plus LIT for lamps that toggle, LIFTED for what an
 * underlay may raise, MIRRORED for doors and WATERLOGGED where water may stand. The Block
 * constructor builds the state definition before meta is set, so getProperties hands the entry in
 * through BUILDING. Outline and collision are the model's hit box for the facing (index 0 north),
 * parsed once per model, scale and shape and kept in HitBoxCache; the pick shape is the model's own
 * boxes, thickened. Placing lays the fillers of the cells the shape reaches into, and removing
 * clears them; an entry with rest_on_below needs something solid below it and breaks without it.
 * Use runs the entry's scripts on the server: a link swaps the block for another, keeping the
 * shared state and the storage contents; a sound is queued through BlockSounds; animations step
 * the block entity's animation; toggle_light flips LIT; give hands out items; a song or note goes
 * to the block entity's music player. The block entity is the one whose ModuleBlocks list holds
 * the block.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.BlockSounds;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleSounds;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecoStorageTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBHitBox;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;
import com.lanvorio.decocraft.models.bbmodel.HitBoxCache;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class DecocraftBlock extends Block implements EntityBlock, DecoPickShape, DecoWaterloggable {

	/** Client hook that keeps a block's ambient loop going: (position, sound name). */
	public static BiConsumer<BlockPos, String> ambientSounds;

	/**
	 * The entry of the block being built. createBlockStateDefinition runs inside the Block
	 * constructor, before meta is set; getProperties sets this and the constructor clears it.
	 */
	static final ThreadLocal<JsonContainer.Entry> BUILDING = new ThreadLocal<>();

	// Hit and pick boxes per model, scale and shape
	private static final Map<String, VoxelShape[]> CACHE_HIT_BOXES = new ConcurrentHashMap<>();
	private static final Map<String, VoxelShape[]> CACHE_PICK_BOXES = new ConcurrentHashMap<>();

	public final JsonContainer.Entry meta;
	public final BBModel model;

	/**
	 * Filled on the first query. Index 0..3 follows north, south, east, west; a missing index falls
	 * back to a full cube.
	 */
	private VoxelShape[] shape;
	private VoxelShape[] pick;

	public DecocraftBlock(final JsonContainer.Entry meta, final BBModel model, ResourceKey<Block> blockKey) {
		super(getProperties(meta, blockKey));
		this.meta = meta;
		this.model = model;
		this.registerDefaultState(defaults(this.stateDefinition.any(), meta));
		BUILDING.remove();
	}

	static BlockBehaviour.Properties getProperties(final JsonContainer.Entry meta, ResourceKey<Block> blockKey) {
		BUILDING.set(meta);
		BlockBehaviour.Properties settings = BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).setId(blockKey);
		if (meta.passable) {
			settings = settings.noCollision();
		}
		settings = settings.noOcclusion();
		if (meta.lighting > 0) {
			// A lamp that is switched off gives no light.
			settings = settings.lightLevel(state -> DecoLight.emission(meta, state));
		}
		if (meta.transparency) {
			settings = settings.isRedstoneConductor((state, world, pos) -> false).isSuffocating((state, world, pos) -> false).isViewBlocking((state, world, pos) -> false);
		}
		return settings;
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		addProperties(builder, BUILDING.get());
	}

	/** The facing, and the properties the entry asks for. */
	static void addProperties(StateDefinition.Builder<Block, BlockState> builder, @Nullable JsonContainer.Entry meta) {
		builder.add(BlockStateProperties.HORIZONTAL_FACING);
		if (DecoLight.toggles(meta))
			builder.add(DecoLight.LIT);
		if (DecoLift.applies(meta))
			builder.add(DecoLift.LIFTED);
		if (DecoDoor.applies(meta))
			builder.add(DecoDoor.MIRRORED);
		if (DecoWaterloggable.applies(meta))
			builder.add(DecoWaterloggable.WATERLOGGED);
	}

	/** North, unlifted, unmirrored and dry; a toggling lamp starts lit or unlit as its entry says. */
	static BlockState defaults(BlockState state, JsonContainer.Entry meta) {
		state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
		for (BooleanProperty off : new BooleanProperty[] { DecoLift.LIFTED, DecoDoor.MIRRORED, DecoWaterloggable.WATERLOGGED }) {
			if (state.hasProperty(off))
				state = state.setValue(off, false);
		}
		return state.hasProperty(DecoLight.LIT) ? state.setValue(DecoLight.LIT, DecoLight.startsLit(meta)) : state;
	}

	/** Runs an action on the server that no player started: a timed, placed or removed script. */
	public static void script(final Level level, final BlockPos blockPos, final BlockState blockState, JsonContainer.Action action) {
		script(level, blockPos, blockState, action, null);
	}

	/**
	 * Runs an action on the server; {@code by} is the player who used the block, or null. Parts run
	 * in a fixed order: link, sound, animations (an action without them plays its sounds for the
	 * animation playing), light, items given, then the song or note on the block's music player.
	 * After a link swap, sound and animations still receive the old block state.
	 */
	public static void script(final Level level, final BlockPos blockPos, final BlockState blockState, JsonContainer.Action action, @Nullable Player by) {
		if (action == null || level.isClientSide())
			return;
		if (action.link != null)
			scriptLink(level, blockPos, blockState, action.link);
		if (action.sound != null)
			scriptSound(level, blockPos, blockState, action.sound);
		AnimatedTileEntity te = level.getBlockEntity(blockPos) instanceof AnimatedTileEntity animated ? animated : null;
		String before = te == null ? null : te.playing();
		if (action.animations != null)
			animate(level, blockPos, blockState, action, action.animations, by);
		else if (action.sounds != null && level instanceof ServerLevel server)
			AnimatedTileEntity.transitionSound(server, blockPos, blockState, action, before, before);
		if (action.toggle_light)
			DecoLight.toggle(level, blockPos, level.getBlockState(blockPos));
		if (action.give != null)
			give(level, blockPos, te, before, action.give, by);
		if ((action.song != null || action.note != null) && te != null && te.music() != null
				&& te.music().act(action, te.getMeta().music, level, blockPos, by))
			te.sync();
	}

	/**
	 * Hands out the items of each give whose from is the animation {@code playing} as the block was
	 * used (none or "any" for every one), with its chance, count[0] of them or between count[0] and
	 * count[1] (one without a count): to the players seated at its table spots (1 for the first), else to the player who
	 * used the block, else onto the block. An unknown item is logged.
	 */
	static void give(Level level, BlockPos blockPos, @Nullable AnimatedTileEntity te, @Nullable String playing, List<JsonContainer.Give> gives,
			@Nullable Player by) {
		for (JsonContainer.Give give : gives) {
			Identifier id = give.item == null ? null : Identifier.tryParse(give.item);
			Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
			if (item == null) {
				Decocraft.LOGGER.error("A script at {} gives the unknown item {}", blockPos.toShortString(), give.item);
				continue;
			}
			if (give.from != null && !"any".equals(give.from) && !give.from.equals(playing) || level.random.nextFloat() >= give.chance)
				continue;
			int count = AnimatedTileEntity.drawn(give.count, 1, level.random);
			if (give.spots == null) {
				if (by != null)
					by.getInventory().placeItemBackInInventory(new ItemStack(item, count));
				else
					Block.popResource(level, blockPos, new ItemStack(item, count));
				continue;
			}
			UUID[] seats = te == null ? new UUID[0] : te.tableSeats();
			for (int spot : give.spots) {
				Player seated = spot >= 1 && spot <= seats.length && seats[spot - 1] != null ? level.getPlayerByUUID(seats[spot - 1]) : null;
				if (seated != null)
					seated.getInventory().placeItemBackInInventory(new ItemStack(item, count));
			}
		}
	}

	public static void scriptLink(final Level level, final BlockPos blockPos, final BlockState blockState, String link) {
		if (link == null || link.isEmpty()) {
			return;
		}

		Block targetBlock = ModuleBlocks.DECOBLOCKS.get(link);
		if (targetBlock != null) {
			// The replacement keeps every property both blocks have (facing, light, water, door);
			// its lift follows the underlay.
			BlockState state = targetBlock.defaultBlockState();
			for (Property<?> property : blockState.getProperties()) {
				if (state.hasProperty(property))
					state = copy(blockState, state, property);
			}
			state = DecoLift.at(state, level, blockPos);

			// Mark as swapping to prevent the storage from dropping its items: they stay in the
			// shared storage of this position.
			DecoStorageTileEntity.markSwapping(blockPos);
			level.setBlock(blockPos, state, Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
			DecoStorageTileEntity.clearSwapping(blockPos);
		} else {
			Decocraft.LOGGER.error("A script at {} links to {}, which is no decoration", blockPos.toShortString(), link);
		}
	}

	private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> property) {
		return to.setValue(property, from.getValue(property));
	}

	public static void scriptSound(final Level level, final BlockPos blockPos, final BlockState blockState, String sound) {
		scriptSound(level, blockPos, sound, 1.0F, 1.0F);
	}

	/** Queues the named sound at the block for the players around it; the client and unknown names play nothing. */
	public static void scriptSound(final Level level, final BlockPos blockPos, String sound, float volume, float pitch) {
		SoundEvent soundEvent = sound == null || sound.isEmpty() ? null : soundEvent(sound);
		if (soundEvent != null && level instanceof ServerLevel server) {
			BlockSounds.play(server, blockPos, soundEvent, volume, pitch);
		}
	}

	/**
	 * The sound of a name: a mod sound, else the registered event of that id, else a bare event of
	 * it. A name without a namespace is decocraft's; a malformed one gives null.
	 */
	@Nullable
	public static SoundEvent soundEvent(String name) {
		SoundEvent known = ModuleSounds.SOUNDS.get(name);
		if (known != null)
			return known;
		Identifier id = Identifier.tryParse(name.indexOf(':') >= 0 ? name : "decocraft:" + name);
		return id == null ? null : BuiltInRegistries.SOUND_EVENT.getOptional(id).orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
	}

	public static void scriptAnimations(final Level level, final BlockPos blockPos, final BlockState blockState, List<JsonContainer.Animation> animations) {
		animate(level, blockPos, blockState, null, animations, null);
	}

	/**
	 * Plays the first transition whose from is the block entity's animation, or "any", with the
	 * action's transition sound, and shows its message to the player who used the block. A
	 * transition that waits is not taken before the playing clip has run to its end. Blocks
	 * without an AnimatedTileEntity do nothing.
	 */
	private static void animate(Level level, BlockPos blockPos, BlockState blockState, @Nullable JsonContainer.Action action,
			List<JsonContainer.Animation> animations, @Nullable Player by) {
		if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(blockPos) instanceof AnimatedTileEntity te))
			return;
		String current = te.playing();
		for (JsonContainer.Animation transition : animations) {
			if (Objects.equals(transition.from, current) || "any".equals(transition.from)) {
				if (transition.wait && !te.clipEnded())
					return;
				if (action != null)
					AnimatedTileEntity.transitionSound(server, blockPos, blockState, action, current, transition.to);
				if (transition.message != null && by != null)
					by.sendOverlayMessage(Component.translatable(transition.message));
				te.play(transition.to, transition.repeat, level.random);
				return;
			}
		}
	}

	/**
	 * Client side: one particle at each anchor the script names, the model's locator
	 * "particle_&lt;key&gt;" (or "&lt;key&gt;"), turned with the block, moving at the particle's speed.
	 */
	public static void scriptParticles(Level level, BlockPos pos, BlockState state, JsonContainer.Entry meta, BBModel model) {
		if (!level.isClientSide() || meta.script == null || meta.script.particles == null || model == null || model.locators == null)
			return;
		float yaw = DecoFootprint.yaw(state, 0);
		for (Map.Entry<String, JsonContainer.Particle> entry : meta.script.particles.entrySet()) {
			BBModelParts.Locator anchor = model.locators.getOrDefault("particle_" + entry.getKey(), model.locators.get(entry.getKey()));
			ParticleOptions particle = getParticleType(entry.getValue().name);
			if (anchor == null || particle == null)
				continue;
			Vec3 at = Vec3.atBottomCenterOf(pos).add(DecoSeating.rotate(BBNodes.position(anchor, scale(meta)), yaw));
			level.addParticle(particle, at.x, at.y, at.z, entry.getValue().vx, entry.getValue().vy, entry.getValue().vz);
		}
	}

	/**
	 * The particle of a "namespace:path" name; the old decocraft aliases are read as the vanilla
	 * particles. A bare name, an unknown one or a type that needs options of its own gives null.
	 */
	@Nullable
	public static ParticleOptions getParticleType(String name) {
		if (name == null || name.indexOf(':') < 0)
			return null;
		Identifier id = Identifier.tryParse(switch (name) {
			case "decocraft:flame_normal" -> "minecraft:flame";
			case "decocraft:flame_small" -> "minecraft:small_flame";
			case "decocraft:smoke_normal", "decocraft:smoke_small" -> "minecraft:smoke";
			case "decocraft:falling_water_random" -> "minecraft:falling_water";
			default -> name;
		});
		return id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof ParticleOptions options ? options : null;
	}

	@Override
	protected float getShadeBrightness(BlockState state, BlockGetter world, BlockPos pos) {
		return 1.0F;
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state) {
		return false;
	}

	/** Index of a facing in the hit box arrays: north 0, south 1, east 2, west 3; others 0. */
	public static int facingIndex(Direction direction) {
		return switch (direction) {
			case SOUTH -> 1;
			case EAST -> 2;
			case WEST -> 3;
			default -> 0;
		};
	}

	/** One box per facing: the bounds of the model, or of the model its shape names. */
	public static VoxelShape[] parseHitBox(JsonContainer.Entry meta, BBModel model) {
		if (meta == null || meta.model == null || model == null)
			return new VoxelShape[] { Shapes.block() };
		return CACHE_HIT_BOXES.computeIfAbsent(boxKey(meta), key -> boxes(meta, model, false));
	}

	/**
	 * Per facing, the model's own boxes (thickened where thin) for aiming, or the named shape's
	 * boxes as they are; the hit box when no element has faces.
	 */
	public static VoxelShape[] parsePickBox(JsonContainer.Entry meta, BBModel model) {
		if (meta == null || meta.model == null || model == null)
			return parseHitBox(meta, model);
		return CACHE_PICK_BOXES.computeIfAbsent(boxKey(meta), key -> {
			VoxelShape[] boxes = boxes(meta, model, true);
			return boxes != null ? boxes : parseHitBox(meta, model);
		});
	}

	public static void prewarmPickBoxes(JsonContainer.Entry meta, BBModel model) {
		parsePickBox(meta, model);
	}

	// For example, model "chair" with scale 0 and no shape gives "chair_1.0_default".
	private static String boxKey(JsonContainer.Entry meta) {
		return meta.model + "_" + scale(meta) + "_" + (meta.shape != null ? meta.shape : "default");
	}

	// A scale of 0 counts as unset and is read as 1.0.
	private static float scale(JsonContainer.Entry meta) {
		return meta.scale != 0 ? meta.scale : 1.0f;
	}

	/**
	 * The four facings' boxes, from HitBoxCache when it keeps them, else parsed and kept there;
	 * null for a pick with no faced element.
	 */
	@Nullable
	private static VoxelShape[] boxes(JsonContainer.Entry meta, BBModel model, boolean pick) {
		// Check if there is a different model defined for the shape/hitbox
		BBModel hitboxModel = model;
		if (meta.shape != null) {
			BBModel customShape = ModuleBlocks.MAT_TO_BB_MODEL.get(meta.shape);
			if (customShape != null) {
				hitboxModel = customShape;
			}
		}
		float scale = scale(meta);
		String key = HitBoxCache.key(hitboxModel, (pick ? "pick|" : "hit|") + scale + "|" + meta.shape);
		VoxelShape[] shapes = new VoxelShape[4];
		VoxelShape[] parsed = null;
		for (int dir = 0; dir < 4; dir++) {
			String dirKey = key == null ? null : key + "|" + dir;
			List<AABB> kept = HitBoxCache.get(dirKey);
			if (kept != null) {
				shapes[dir] = DecoPickShape.ofBoxes(kept);
				continue;
			}
			if (parsed == null) {
				parsed = pick ? BBHitBox.parsePick(scale, hitboxModel) : BBHitBox.parse(scale, hitboxModel);
				if (parsed == null)
					return null;
				// The model's own boxes are thickened; a named shape is used as drawn.
				for (int i = 0; pick && meta.shape == null && i < parsed.length; i++)
					parsed[i] = DecoPickShape.thicken(parsed[i]);
			}
			shapes[dir] = parsed[dir];
			HitBoxCache.put(dirKey, parsed[dir].toAabbs());
		}
		return shapes;
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(final BlockPlaceContext ctx) {
		return placed(this.defaultBlockState(), ctx);
	}

	/**
	 * The stored facing is the opposite of the placer's; water, lift and door pairing come from the
	 * spot. Null when a cell the shape reaches into is taken.
	 */
	@Nullable
	static BlockState placed(BlockState state, BlockPlaceContext ctx) {
		Level level = ctx.getLevel();
		BlockPos pos = ctx.getClickedPos();
		state = DecoWaterloggable.placed(state.setValue(BlockStateProperties.HORIZONTAL_FACING, ctx.getHorizontalDirection().getOpposite()), ctx);
		state = DecoDoor.at(DecoLift.at(state, level, pos), level, pos);
		return DecoFootprint.canPlace(level, pos, state.getShape(level, pos)) ? state : null;
	}

	/** A blueprint's quarter turns turn the facing with the piece. */
	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return rotated(state, rotation);
	}

	/** The state turned by a rotation: its facing turns; DecoAnimatedBlock turns the same way. */
	static BlockState rotated(BlockState state, Rotation rotation) {
		return state.setValue(BlockStateProperties.HORIZONTAL_FACING, rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
	}

	@Override
	public VoxelShape getShape(final BlockState blockState, final BlockGetter world, final BlockPos blockPos, final CollisionContext collisionContext) {
		return facing(blockState, this.getShape());
	}

	@Override
	public VoxelShape pickShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		if (this.pick == null) {
			this.pick = parsePickBox(this.meta, this.model);
		}
		return facing(state, this.pick);
	}

	// The shape for the state's facing, raised by its lift and flipped by its door.
	private static VoxelShape facing(BlockState state, VoxelShape[] shapes) {
		int index = facingIndex(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
		return DecoDoor.shape(state, DecoLift.shape(state, shapes != null && index < shapes.length ? shapes[index] : Shapes.block()));
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState blockState, final Level level, final BlockPos blockPos, final Player player, final BlockHitResult blockHitResult) {
		// A crouching player runs shift_on_use, a standing one on_use; without that script the use
		// passes.
		JsonContainer.Action action = this.meta.script == null ? null
				: player.isCrouching() ? this.meta.script.shift_on_use : this.meta.script.on_use;
		if (action == null) {
			return InteractionResult.PASS;
		}
		script(level, blockPos, blockState, action, player);
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos blockPos, BlockState oldState, boolean movedByPiston) {
		placedAt(this.meta, state, level, blockPos, oldState);
	}

	/** A new block runs its added script and lays its fillers; a change of its own state does neither. */
	static void placedAt(JsonContainer.Entry meta, BlockState state, Level level, BlockPos blockPos, BlockState oldState) {
		if (level.isClientSide() || oldState.is(state.getBlock()))
			return;
		if (meta.script != null) {
			script(level, blockPos, state, meta.script.added);
		}
		DecoFootprint.refill(level, blockPos);
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos blockPos, boolean movedByPiston) {
		removedAt(this.meta, state, level, blockPos);
	}

	/** A removed block takes its fillers with it, then runs its removed script with the old state. */
	static void removedAt(JsonContainer.Entry meta, BlockState state, ServerLevel level, BlockPos blockPos) {
		DecoFootprint.remove(level, blockPos);
		if (meta.script != null) {
			script(level, blockPos, state, meta.script.removed);
		}
	}

	/** A deco that rests on what is below it needs something solid there: it can't be placed in the air. */
	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos blockPos) {
		return survives(this.meta, level, blockPos);
	}

	/** Whether the entry can stand at the position: one with rest_on_below needs something solid below. */
	static boolean survives(JsonContainer.Entry meta, LevelReader level, BlockPos blockPos) {
		return !meta.rest_on_below || !level.getBlockState(blockPos.below()).getCollisionShape(level, blockPos.below()).isEmpty();
	}

	/** A deco resting on what was below it breaks once that is gone. */
	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess tickAccess, BlockPos blockPos,
			Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		return updated(this.meta, state, level, tickAccess, blockPos, direction);
	}

	/** After a neighbour changed: gone when what the entry rests on went, else its water flows and a door keeps its halves. */
	static BlockState updated(JsonContainer.Entry meta, BlockState state, LevelReader level, ScheduledTickAccess tickAccess, BlockPos blockPos,
			Direction direction) {
		if (direction == Direction.DOWN && meta.rest_on_below && !survives(meta, level, blockPos))
			return Blocks.AIR.defaultBlockState();
		DecoWaterloggable.flow(state, level, tickAccess, blockPos);
		return DecoDoor.at(state, level, blockPos);
	}

	@Override
	protected FluidState getFluidState(BlockState state) {
		FluidState water = DecoWaterloggable.fluid(state);
		return water != null ? water : super.getFluidState(state);
	}

	/** Client: keeps the script's ambient sound going and shows the particles of a block without a scripted block entity. */
	@Override
	public void animateTick(BlockState state, Level level, BlockPos blockPos, RandomSource random) {
		ambience(level, blockPos, state, this.meta, this.model);
	}

	/** Client: the script's ambient sound and, unless a scripted block entity sends them itself, its particles. */
	static void ambience(Level level, BlockPos blockPos, BlockState state, JsonContainer.Entry meta, BBModel model) {
		if (meta.script == null)
			return;
		if (meta.script.ambient_sound != null && ambientSounds != null) {
			ambientSounds.accept(blockPos, meta.script.ambient_sound);
		}
		if (!(level.getBlockEntity(blockPos) instanceof DecocraftTileEntity)) {
			scriptParticles(level, blockPos, state, meta, model);
		}
	}

	/** The block entity of the ModuleBlocks list that holds this block; none when it is in no list. */
	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		if (ModuleTileEntities.ANIMATED_TE.get().isValid(state)) {
			return new AnimatedTileEntity(pos, state);
		}
		return ModuleTileEntities.DECOCRAFT.get().isValid(state) ? new DecocraftTileEntity(pos, state) : null;
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
		if (blockEntityType == ModuleTileEntities.ANIMATED_TE.get()) {
			return (tickLevel, tickPos, tickState, tickEntity) -> AnimatedTileEntity.tick(tickLevel, tickPos, tickState, (AnimatedTileEntity) tickEntity);
		}
		if (blockEntityType != ModuleTileEntities.DECOCRAFT.get()) {
			return null;
		}
		// A legacy lit block turns into its lamp, switched on, at its first tick.
		return this.meta.legacy_lit_of != null
				? (tickLevel, tickPos, tickState, tickEntity) -> DecoLight.convertLegacy(tickLevel, tickPos, tickState, this.meta.legacy_lit_of)
				: (tickLevel, tickPos, tickState, tickEntity) -> DecocraftTileEntity.tick(tickLevel, tickPos, tickState, (DecocraftTileEntity) tickEntity);
	}

	public boolean hasTileEntity(BlockState state) {
		return ModuleTileEntities.ANIMATED_TE.get().isValid(state) || ModuleTileEntities.DECOCRAFT.get().isValid(state);
	}

	/** The hit box per facing, index 0 north. */
	public VoxelShape[] getShape() {
		if (this.shape == null) {
			this.shape = parseHitBox(this.meta, this.model);
		}
		// Returns the cached array itself, which other blocks with the same key also hold.
		return this.shape;
	}

	/** Runs the script's model-switch action for the tool's key. */
	public void onToolModelSwitch(BlockState state, Level level, BlockPos pos, String switchKey) {
		if (this.meta != null && this.meta.script != null) {
			script(level, pos, state, this.meta.script.modelSwitch(switchKey));
		}
	}
}
