/*
 * Wraps the BlockPos equality test inside LevelRenderer's translucent re-sort scheduling so that
 * its answer also depends on how far the camera has moved. The camera position of the last allowed
 * sort is kept on each LevelRenderer instance. It is null until the first time the wrapped test
 * reports a difference, and it changes only then.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Throttle the translucent section re-sort by camera movement as well as block
 * movement.
 *
 * <p>Vanilla throttles sorting by BlockPos, only re-sorting once the camera
 * enters a different block. We keep vanilla's per-block throttle but ALSO
 * re-sort whenever the camera has moved at least a quarter of a block since
 * the previously sorted camera position.
 *
 * <p>Declared optional via {@code require = 0}, so an injector miss keeps the
 * vanilla throttle instead of aborting mixin application.
 */
@Mixin(LevelRenderer.class)
public abstract class TranslucentResortStepMixin {

    /**
     * Resort granularity: re-sort once the camera has moved at least a quarter
     * of a block (squared = 0.25^2) from the previously sorted camera position.
     */
    @Unique
    private static final double DECOCRAFT$STEP_SQUARED = 0.0625;

    /** Last camera position the sort was keyed against. */
    @Unique
    private Vec3 decocraft$sortCamera;

    /**
     * Intercept vanilla's BlockPos equality check. We let it run; when the
     * block is unchanged we additionally let the sort through if the camera has
     * moved a sub-block step since the last sort, otherwise we return true to
     * keep vanilla's early return.
     */
    @WrapOperation(
            require = 0,
            method = "scheduleTranslucentSectionResort",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/core/BlockPos;equals(Ljava/lang/Object;)Z"
            )
    )
    private boolean decocraft$quarterBlock(BlockPos cameraBlockPos, Object lastSortBlockPos,
            Operation<Boolean> original, @Local(argsOnly = true) Vec3 cameraPos) {
        // The vanilla comparison still decides the block test; the distance check below is reached
        // only when it says the block is unchanged.
        boolean sameBlock = original.call(cameraBlockPos, lastSortBlockPos);
        // Example inside one block: the last sort was at (10.1, 64, 10.1). At (10.3, 64, 10.1) the
        // squared distance is 0.04 < 0.0625, so the sort is skipped. At (10.4, 64, 10.1) it is
        // 0.09, so the sort goes ahead.
        if (sameBlock && decocraft$sortCamera != null
                && decocraft$sortCamera.distanceToSqr(cameraPos) < DECOCRAFT$STEP_SQUARED) {
            // Same block and camera has not moved a resort step: keep vanilla's
            // early return (skip the sort).
            return true;
        }
        // Block changed, moved a step, or first sort: run the sort. Track the
        // latest camera position only on actual sorts so movement accumulates.
        this.decocraft$sortCamera = cameraPos;
        // Reporting "not equal" makes the vanilla code behave as if the block changed, so it goes
        // on to schedule the re-sort.
        return false;
    }

}
