/*
 * Takes over lying down in, and the facing of, beds whose block is a DecoBedBlock, and leaves
 * every other bed to vanilla. Both hooks run at the start of their vanilla method and cancel it
 * only when the block at the relevant position is a DecoBedBlock. The orientation hook finds the
 * bed through the entity's sleeping position, which the lie-down hook records, and then asks that
 * block's state for the direction.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.common.blocks.DecoBedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets entities lie down in a {@link DecoBedBlock}.
 *
 * <p>When the bed position holds a {@link DecoBedBlock}, {@code startSleeping} is intercepted:
 * the lie-down work is done here in full (position, pose, sleeping pos) and vanilla is cancelled.
 *
 * <p>The injects use {@code require = 0}, so a target that doesn't match leaves the mixin
 * inactive instead of failing.
 */
@Mixin(LivingEntity.class)
public abstract class DecoBedLieDownMixin {

    @Inject(require = 0,
            method = "startSleeping",
            at = @At("HEAD"),
            cancellable = true)
    private void decocraft$lieDownOnDecoBed(BlockPos bedPosition, CallbackInfo ci) {
        // The double cast is needed because the mixin class is not a LivingEntity at compile time,
        // but at run time this is the entity being patched.
        LivingEntity self = (LivingEntity)(Object)this;
        BlockState state = self.level().getBlockState(bedPosition);
        // Returning without cancelling lets vanilla startSleeping run unchanged for ordinary
        // beds and other blocks.
        if (!(state.getBlock() instanceof DecoBedBlock)) return;

        // Riding is ended before the position is set, so the new position is not overridden by the
        // vehicle.
        if (self.isPassenger()) self.stopRiding();

        // Place the body on the bed surface, slightly raised, centred in the block.
        final double surfaceY = 0.5625D;
        // For a bed at y = 64 the entity ends up at y = 64 + 0.5625 + 0.125 = 64.6875, in the
        // centre of the block horizontally.
        self.setPos(bedPosition.getX() + 0.5D,
                bedPosition.getY() + surfaceY + 0.125D,
                bedPosition.getZ() + 0.5D);
        self.setPose(net.minecraft.world.entity.Pose.SLEEPING);
        self.setSleepingPos(bedPosition);
        self.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // Marks the entity so its changed position and pose are sent on rather than waiting for
        // ordinary movement updates.
        self.needsSync = true;
        // Cancelling skips the rest of vanilla startSleeping, so none of its checks or side
        // effects run.
        ci.cancel();
    }

    /**
     * For an entity sleeping in a {@link DecoBedBlock}, returns the block's
     * {@code getBedDirection(state)} instead of vanilla's bed orientation lookup.
     */
    @Inject(require = 0,
            method = "getBedOrientation",
            at = @At("HEAD"),
            cancellable = true)
    private void decocraft$decoBedOrientation(CallbackInfoReturnable<Direction> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // An entity with no sleeping position falls through to the vanilla lookup.
        BlockPos bed = self.getSleepingPos().orElse(null);
        if (bed == null) return;
        BlockState state = self.level().getBlockState(bed);
        // If the sleeping position no longer holds a DecoBedBlock, for example after the block was
        // replaced, vanilla decides the orientation.
        if (state.getBlock() instanceof DecoBedBlock decoBed) {
            cir.setReturnValue(decoBed.getBedDirection(state));
        }
    }
}
