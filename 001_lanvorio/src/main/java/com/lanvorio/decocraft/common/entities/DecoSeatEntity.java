/*
 * Seat entity tied to a source block. The rider sits at the seat's own position, and the server
 * removes the seat once it has no passengers or its source block is air. The source block and a
 * pose index are synched, so the client can pose the rider from the block's seat_pose list. A
 * seat spawned for a rider counts as taken until its first tick, so two quick clicks cannot put
 * two seats on one node. Nothing is saved: a reloaded seat anchors to its own block position.
 */
package com.lanvorio.decocraft.common.entities;

import com.lanvorio.decocraft.common.ModuleEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DecoSeatEntity extends Entity {

	/** The block this seat belongs to; empty until set by the constructor or the first tick. */
	private static final EntityDataAccessor<Optional<BlockPos>> SOURCE =
		SynchedEntityData.defineId(DecoSeatEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
	/** Picks the rider's pose from the block's seat_pose list (floorMod of the list size). */
	private static final EntityDataAccessor<Integer> POSE =
		SynchedEntityData.defineId(DecoSeatEntity.class, EntityDataSerializers.INT);

	public DecoSeatEntity(EntityType<? extends DecoSeatEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
	}

	/**
	 * The position is the block corner plus offset. Source (10, 64, -3) with offset (0.5, 0.4,
	 * 0.5) gives (10.5, 64.4, -2.5).
	 */
	public DecoSeatEntity(Level level, BlockPos source, Vec3 offset) {
		this(ModuleEntities.SEAT.get(), level);
		this.entityData.set(SOURCE, Optional.of(source));
		this.entityData.set(POSE, this.random.nextInt());
		this.setPos(source.getX() + offset.x, source.getY() + offset.y, source.getZ() + offset.z);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(SOURCE, Optional.empty());
		builder.define(POSE, 0);
	}

	/** The block this seat belongs to, or null before the seat knows it. */
	public @Nullable BlockPos sourcePos() {
		return this.entityData.get(SOURCE).orElse(null);
	}

	public int poseIndex() {
		return this.entityData.get(POSE);
	}

	/** A seat that has not ticked yet and has no rider is waiting for the player it was spawned for. */
	public boolean hasPendingRider() {
		return this.tickCount == 0 && getPassengers().isEmpty();
	}

	/** Whether a player rides a deco seat within {@code reach} blocks horizontally and 2 vertically of {@code pos}. */
	public static boolean seatedNear(Level level, BlockPos pos, float reach) {
		for (DecoSeatEntity seat : level.getEntitiesOfClass(DecoSeatEntity.class, new AABB(pos).inflate(reach + 1, 2, reach + 1))) {
			for (Entity rider : seat.getPassengers()) {
				if (rider instanceof Player player && Math.abs(player.getY() - pos.getY()) < 2
						&& player.distanceToSqr(pos.getX() + 0.5, player.getY(), pos.getZ() + 0.5) <= reach * reach) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void tick() {
		super.tick();
		// Only the server decides, and the client learns the source through the synched data.
		if (level().isClientSide()) {
			return;
		}
		// Only the type constructor leaves the source unset; such a seat anchors to its own block.
		if (sourcePos() == null) {
			this.entityData.set(SOURCE, Optional.of(blockPosition()));
		}
		if (getPassengers().isEmpty() || level().getBlockState(sourcePos()).isAir()) {
			discard();
			level().updateNeighborsAt(blockPosition(), level().getBlockState(blockPosition()).getBlock());
		}
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
		if (hasPassenger(passenger)) {
			moveFunction.accept(passenger, getX(), getY(), getZ());
		}
	}

	/**
	 * The first free spot one block above the source, past each x side, then each z side, then the
	 * source centre; otherwise the default.
	 */
	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		BlockPos source = sourcePos();
		if (source != null) {
			Vec3[] spaces = {
				new Vec3(source.getX() + 1.5, source.getY() + 1, source.getZ() + 0.5),
				new Vec3(source.getX() - 0.5, source.getY() + 1, source.getZ() + 0.5),
				new Vec3(source.getX() + 0.5, source.getY() + 1, source.getZ() + 1.5),
				new Vec3(source.getX() + 0.5, source.getY() + 1, source.getZ() - 0.5),
				new Vec3(source.getX() + 0.5, source.getY() + 1, source.getZ() + 0.5),
			};
			for (Vec3 space : spaces) {
				// The passenger's box moved to the spot must be free.
				if (level().noCollision(passenger, passenger.getBoundingBox().move(space.subtract(passenger.position())))) {
					return space;
				}
			}
		}
		return super.getDismountLocationForPassenger(passenger);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}
}
