/*
 * A single ModifyVariable hook replaces the first float stored in calculateEntityAnimation. On the
 * server, or when no belt carries the entity, the vanilla value passes through unchanged.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.common.blocks.DecoBelt;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Count walk-animation movement relative to a belt.
 *
 * <p>On the client, when a belt carries the entity, the belt's own travel is
 * subtracted from the horizontal distance that drives the walk animation, so
 * only the entity's own steps animate its legs. Only
 * {@code calculateEntityAnimation} is touched; the position itself is left as
 * it is.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityBeltWalkMixin {
	@ModifyVariable(require = 0, method = "calculateEntityAnimation",
			at = @At("STORE"), ordinal = 0)
	private float decocraft$stepsOnBelt(float distance) {
		LivingEntity self = (LivingEntity) (Object) this;
		if (!self.level().isClientSide()) {
			return distance;
		}
		// The returned vector is subtracted from this tick's position change, so it is used as the
		// belt's displacement for the tick.
		Vec3 belt = DecoBelt.carrying(self);
		if (belt == null) {
			return distance;
		}
		// The vertical part is passed as 0, so only horizontal motion counts. Example: the entity
		// moved 0.30 in x and the belt moved 0.25, giving 0.05. Standing still on the belt gives
		// 0, so the legs rest.
		return (float) Mth.length(
				self.getX() - self.xo - belt.x, 0,
				self.getZ() - self.zo - belt.z);
	}
}
