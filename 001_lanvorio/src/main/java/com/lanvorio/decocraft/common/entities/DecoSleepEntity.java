/*
 * Marks a nap spot: a deco bed where a player sleeps cosmetically, without skipping the night.
 * The bed spawns one at its block when the nap starts; the server removes it once no player
 * sleeps at that block. Being an entity, it reaches the client, so both sides can tell a nap
 * from a real sleep through isNapping. Nothing is saved.
 */
package com.lanvorio.decocraft.common.entities;

import com.lanvorio.decocraft.common.ModuleEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DecoSleepEntity extends Entity {

	public DecoSleepEntity(EntityType<? extends DecoSleepEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
	}

	/** A nap spot at the bottom centre of {@code bed}. */
	public DecoSleepEntity(Level level, BlockPos bed) {
		this(ModuleEntities.SLEEP.get(), level);
		this.setPos(Vec3.atBottomCenterOf(bed));
	}

	/** Whether the player sleeps at a nap spot rather than in a real bed. */
	public static boolean isNapping(Player player) {
		return player.isSleeping() && player.getSleepingPos()
			.map(bed -> !player.level().getEntitiesOfClass(DecoSleepEntity.class, new AABB(bed)).isEmpty())
			.orElse(false);
	}

	@Override
	public void tick() {
		super.tick();
		// The spot lasts while someone sleeps at its block.
		if (!level().isClientSide() && level().players().stream()
				.noneMatch(player -> blockPosition().equals(player.getSleepingPos().orElse(null)))) {
			discard();
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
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
