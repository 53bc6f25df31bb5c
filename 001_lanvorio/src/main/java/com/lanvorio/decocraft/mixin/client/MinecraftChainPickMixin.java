/*
 * Runs after vanilla's crosshair pick and may replace hitResult and crosshairPickEntity with a
 * chain entity. The ray starts at the eye and spans the entity interaction range. Each chain's own
 * tryRaycast supplies the hit point, and all comparisons use squared distances.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.ChainEntityRegistry;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Make {@link ChainConnectionEntity} pickable by the crosshair.
 *
 * <p>After each {@code pick} call, every chain in {@link ChainEntityRegistry}
 * is raycast along the player's view within interaction range, and
 * {@code hitResult} is replaced by an {@link EntityHitResult} on the nearest
 * chain when it is closer than the current block hit.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftChainPickMixin {
	@Shadow
	public @Nullable HitResult hitResult;
	@Shadow
	public @Nullable LocalPlayer player;
	@Shadow
	public @Nullable ClientLevel level;
	@Shadow
	public @Nullable Entity crosshairPickEntity;

	@Inject(require = 0, method = "pick(F)V", at = @At("TAIL"))
	private void decocraft$pickChains(float partialTicks, CallbackInfo ci) {
		LocalPlayer p = player;
		if (level == null || p == null) return;
		// An entity already picked keeps priority.
		if (hitResult instanceof EntityHitResult) return;

		double reach = p.entityInteractionRange();
		Vec3 eyePos = p.getEyePosition(partialTicks);
		Vec3 lookVec = p.getViewVector(partialTicks);
		Vec3 rayEnd = eyePos.add(lookVec.x * reach, lookVec.y * reach, lookVec.z * reach);

		// A chain must be closer than the block hit, if any; otherwise within
		// reach.
		double bestDistSq;
		// The squared distance to a block hit becomes the bound, so a chain behind that block is
		// ignored. With no block hit and reach 3, the bound is 9.
		if (hitResult != null && hitResult.getType() == HitResult.Type.BLOCK) {
			bestDistSq = hitResult.getLocation().distanceToSqr(eyePos);
		} else {
			bestDistSq = reach * reach;
		}

		ChainConnectionEntity bestChain = null;
		Vec3 bestPoint = null;
		for (ChainConnectionEntity chain : ChainEntityRegistry.all()) {
			// Removed chains still listed in the registry are skipped.
			if (chain.isRemoved()) continue;
			Vec3 hit = chain.tryRaycast(eyePos, rayEnd);
			if (hit == null) continue;
			double distSq = hit.distanceToSqr(eyePos);
			// Strict comparison means a tie with the block keeps the block, and among equal chains
			// the first in registry order wins.
			if (distSq < bestDistSq) {
				bestDistSq = distSq;
				bestChain = chain;
				bestPoint = hit;
			}
		}

		if (bestChain != null) {
			hitResult = new EntityHitResult(bestChain, bestPoint);
			// Set together with hitResult so code reading either sees the same chain.
			crosshairPickEntity = bestChain;
		}
	}
}
