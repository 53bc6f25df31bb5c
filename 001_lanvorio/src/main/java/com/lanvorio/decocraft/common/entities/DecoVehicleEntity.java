/*
 * Rides a vehicle block's model through the world. The entity carries only its entry id; kind,
 * profile and item come from the DecoVehicleBlock registered under that id. The server drives it
 * each tick: the seat-0 player's last input and look become a VehicleInput, the block below sets
 * the surface factor, and the locomotion Locomotions.pick chooses moves the body. Steer and lean
 * are synched for the client, which, like the server, derives distance and the walk cycle from
 * how far the body actually moved. Riders hold seats by entity id in a synched list, and each sits
 * at its seat node turned by heading, pitch, lean and the model yaw. Left without riders for its
 * kind's park delay it turns back into its block; a hit breaks it back to its item.
 */
package com.lanvorio.decocraft.common.entities;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.blocks.DecoSeating;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.blocks.DecoWaterloggable;
import com.lanvorio.decocraft.common.vehicles.VehicleInput;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;
import com.lanvorio.decocraft.common.vehicles.VehicleState;
import com.lanvorio.decocraft.common.vehicles.locomotion.Locomotions;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DecoVehicleEntity extends Entity {

	/** The vehicle block's entry id. */
	private static final EntityDataAccessor<String> ENTRY =
		SynchedEntityData.defineId(DecoVehicleEntity.class, EntityDataSerializers.STRING);
	/** Rider entity ids by seat, comma separated; an empty field is a free seat. */
	private static final EntityDataAccessor<String> SEATS =
		SynchedEntityData.defineId(DecoVehicleEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Float> STEER =
		SynchedEntityData.defineId(DecoVehicleEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> LEAN =
		SynchedEntityData.defineId(DecoVehicleEntity.class, EntityDataSerializers.FLOAT);

	/** Called on the client when a vehicle's entry changes after it was first known. */
	public static Consumer<DecoVehicleEntity> onRepaint = vehicle -> {};

	/** The driving state, with last tick's values for interpolation. */
	public final VehicleState state = new VehicleState();

	/** Ticks since the last rider got off. */
	private int unridden;
	/** Where the body stood after the last tick, to measure how far it moved. */
	private @Nullable Vec3 last;
	/** The entry the client last saw, so only a change counts as a repaint. */
	private @Nullable String painted;

	public DecoVehicleEntity(EntityType<? extends DecoVehicleEntity> type, Level level) {
		super(type, level);
	}

	public DecoVehicleEntity(Level level, String entryId) {
		this(ModuleEntities.VEHICLE.get(), level);
		this.entityData.set(ENTRY, entryId);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(ENTRY, "");
		builder.define(SEATS, "");
		builder.define(STEER, 0f);
		builder.define(LEAN, 0f);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (ENTRY.equals(key)) {
			// The hit box follows the profile of the new entry.
			refreshDimensions();
			if (level().isClientSide()) {
				if (painted != null && !painted.equals(entryId())) onRepaint.accept(this);
				painted = entryId();
			}
		}
	}

	public String entryId() {
		return this.entityData.get(ENTRY);
	}

	/** The vehicle block registered under the entry id, or null when there is none. */
	public @Nullable DecoVehicleBlock block() {
		return ModuleBlocks.DECOBLOCKS.get(entryId()) instanceof DecoVehicleBlock block ? block : null;
	}

	public @Nullable VehicleKind kind() {
		DecoVehicleBlock block = block();
		return block != null ? block.kind : null;
	}

	public @Nullable VehicleProfile profile() {
		DecoVehicleBlock block = block();
		return block != null ? block.profile : null;
	}

	/** Distance between the steered and rear wheels, for the bicycle-model turn. */
	public float wheelbase() {
		VehicleProfile profile = profile();
		return profile != null ? profile.wheelbase : 1f;
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		VehicleProfile profile = profile();
		return profile != null ? EntityDimensions.scalable(profile.width, profile.height) : super.getDimensions(pose);
	}

	@Override
	public float maxUpStep() {
		VehicleKind kind = kind();
		return kind != null ? kind.step_height : 0f;
	}

	/////////////////////////// driving ///////////////////////////

	@Override
	public void tick() {
		super.tick();
		state.beginTick();
		VehicleKind kind = kind();
		if (!level().isClientSide() && kind != null) {
			VehicleInput input = input();
			// The locomotions read these from the state, not from the input.
			state.throttle = input.throttle();
			state.sprint = input.sprint();
			state.jump = input.jump();
			BlockState below = level().getBlockState(blockPosition().below());
			state.surface = kind.surface(BuiltInRegistries.BLOCK.getKey(below.getBlock()).toString());
			Locomotions.pick(kind, this, state).tick(this, input, kind, state);
			this.entityData.set(STEER, state.steer);
			this.entityData.set(LEAN, state.lean);
			// Left without riders for the kind's park delay, it parks.
			unridden = isVehicle() ? 0 : unridden + 1;
			if (unridden >= kind.park_delay) park();
		} else {
			state.steer = this.entityData.get(STEER);
			state.lean = this.entityData.get(LEAN);
		}
		travelled();
	}

	/** The driver's keys and look: seat 0's player, else no input. */
	private VehicleInput input() {
		if (!(rider(0) instanceof ServerPlayer driver)) return VehicleInput.NONE;
		Input keys = driver.getLastClientInput();
		// Positive steer turns right, toward a rising yaw; the look is relative to the heading.
		return new VehicleInput((keys.forward() ? 1 : 0) - (keys.backward() ? 1 : 0),
			(keys.right() ? 1 : 0) - (keys.left() ? 1 : 0),
			Mth.wrapDegrees(driver.getYRot() - getYRot()), driver.getXRot(),
			keys.jump(), keys.sprint());
	}

	/** Distance along the heading and the walk cycle, from how far the body moved this tick. */
	private void travelled() {
		Vec3 moved = last != null ? position().subtract(last) : Vec3.ZERO;
		last = position();
		float yaw = (float) Math.toRadians(getYRot());
		// Forward is (-sin yaw, cos yaw), so reversing runs the distance back.
		state.distance += (float) (-moved.x * Mth.sin(yaw) + moved.z * Mth.cos(yaw));
		state.walkSpeed += (Math.min((float) moved.horizontalDistance() * 4f, 1f) - state.walkSpeed) * 0.4f;
		state.walkPos += state.walkSpeed;
	}

	/**
	 * Turns back into its block where it stands, facing its heading; in water or out of it the block
	 * takes its water or land form. A cell taken by another block waits until it is free.
	 */
	private void park() {
		DecoVehicleBlock block = block();
		BlockPos pos = blockPosition();
		if (block == null || !level().getBlockState(pos).canBeReplaced()) return;
		BlockState parked = block.defaultBlockState()
			.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.fromYRot(getYRot() + block.profile.modelYaw));
		if (parked.hasProperty(DecoWaterloggable.WATERLOGGED)) {
			FluidState water = level().getFluidState(pos);
			parked = DecoWaterloggable.form(parked.setValue(DecoWaterloggable.WATERLOGGED, water.is(Fluids.WATER) && water.isSource()));
		}
		level().setBlock(pos, parked, Block.UPDATE_ALL);
		discard();
	}

	/** Clears the soft blocks (plants, snow layers) the body is about to drive into. */
	public void plow(Vec3 velocity) {
		if (level().isClientSide()) return;
		BlockPos.betweenClosedStream(getBoundingBox().expandTowards(velocity)).forEach(pos -> {
			BlockState at = level().getBlockState(pos);
			if (!at.isAir() && at.canBeReplaced() && at.getFluidState().isEmpty()) level().destroyBlock(pos, true, this);
		});
	}

	/** A fast wall hit: the vehicle stops dead. */
	public void crash(float speed) {
		state.speed = 0f;
	}

	/////////////////////////// seats ///////////////////////////

	/**
	 * A model-space point turned into the world around the vehicle's origin: model yaw first (so
	 * the model's forward faces +Z), then lean and pitch, then the heading.
	 */
	public static Vec3 seatOffset(Vec3 point, float yaw, float pitch, float lean, float modelYaw) {
		return DecoSeating.rotate(point, modelYaw)
			.zRot((float) Math.toRadians(-lean))
			.xRot((float) Math.toRadians(-pitch))
			.yRot((float) Math.toRadians(-yaw));
	}

	/** Seat {@code i} in world space. */
	public Vec3 seatWorld(int i) {
		VehicleProfile profile = profile();
		return profile == null || i < 0 || i >= profile.seats.size() ? position()
			: position().add(seatOffset(profile.seats.get(i), getYRot(), getXRot(), state.lean, profile.modelYaw));
	}

	/** The seat the rider holds, or -1 for none. */
	public int seatOf(Entity rider) {
		return hasPassenger(rider) ? List.of(this.entityData.get(SEATS).split(",")).indexOf(Integer.toString(rider.getId())) : -1;
	}

	private @Nullable Entity rider(int seat) {
		for (Entity passenger : getPassengers()) {
			if (seatOf(passenger) == seat) return passenger;
		}
		return null;
	}

	/** The free seat the player aims at (see VehicleProfile.pickSeat), or -1. */
	public int seatAlongLook(Player player, Vec3 hit) {
		VehicleProfile profile = profile();
		return profile == null ? -1 : profile.pickSeat(this::seatWorld, i -> rider(i) == null, player, hit);
	}

	/** Puts the player on seat {@code seat}. */
	public void board(Player player, int seat) {
		if (seat < 0) return;
		List<String> ids = new ArrayList<>(List.of(this.entityData.get(SEATS).split(",", -1)));
		while (ids.size() <= seat) ids.add("");
		String rider = Integer.toString(player.getId());
		ids.replaceAll(id -> id.equals(rider) ? "" : id);
		ids.set(seat, rider);
		this.entityData.set(SEATS, String.join(",", ids));
		player.startRiding(this, true, true);
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		if (player.isSecondaryUseActive() || player.isPassenger()) return InteractionResult.PASS;
		int seat = seatAlongLook(player, position().add(location));
		if (seat < 0) return InteractionResult.PASS;
		if (!level().isClientSide()) board(player, seat);
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
		int seat = seatOf(passenger);
		if (seat < 0) {
			super.positionRider(passenger, moveFunction);
			return;
		}
		Vec3 at = seatWorld(seat);
		moveFunction.accept(passenger, at.x, at.y, at.z);
	}

	/** The driver grips the bars when the model has hand nodes. */
	public boolean holdsBars(Entity rider) {
		VehicleProfile profile = profile();
		return profile != null && !profile.hands.isEmpty() && seatOf(rider) == 0;
	}

	/**
	 * Hand or foot node {@code i} as a world offset from the vehicle, at rest or as the bones pose
	 * it; null when there is no such node.
	 */
	public @Nullable Vec3 limbTarget(boolean hand, int i, float partial, boolean rest) {
		VehicleProfile profile = profile();
		VehicleKind kind = kind();
		List<BBNodes.Attached> nodes = profile == null ? List.of() : hand ? profile.hands : profile.feet;
		if (i < 0 || i >= nodes.size()) return null;
		Vec3 node = rest || kind == null ? nodes.get(i).rest(profile.scale)
			: nodes.get(i).now(profile.pose(state, kind, partial, new HashMap<>()), profile.scale);
		return seatOffset(node, getYRot(partial), getXRot(partial), state.lean(partial), profile.modelYaw);
	}

	/** Steering as a -1..1 share of the kind's full lock. */
	public float steerFraction(float partial) {
		VehicleKind kind = kind();
		return kind == null ? 0f : Mth.clamp(state.steer(partial) / Math.max(1f, kind.steer_angle), -1f, 1f);
	}

	/** Whether the segment from {@code from} to {@code to} hits the turned body box, and where. */
	public @Nullable Vec3 clipBody(Vec3 from, Vec3 to) {
		VehicleProfile profile = profile();
		if (profile == null) return getBoundingBox().clip(from, to).orElse(null);
		// The body box is kept at heading 0; the segment is turned into that frame and back.
		float yaw = (float) Math.toRadians(getYRot());
		return profile.headingBox.clip(from.subtract(position()).yRot(yaw), to.subtract(position()).yRot(yaw))
			.map(hit -> hit.yRot(-yaw).add(position())).orElse(null);
	}

	/////////////////////////// host ///////////////////////////

	/** A player's hit breaks the vehicle back to its item (kept by a creative player), its riders off. */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		if (isRemoved() || !(source.getEntity() instanceof Player)) return false;
		DecoVehicleBlock block = block();
		ejectPassengers();
		if (block != null && !(source.getEntity() instanceof Player player && player.hasInfiniteMaterials())) {
			level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(), new ItemStack(block.itemForm())));
		}
		discard();
		return true;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		this.entityData.set(ENTRY, input.getStringOr("entry", ""));
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putString("entry", entryId());
	}
}
