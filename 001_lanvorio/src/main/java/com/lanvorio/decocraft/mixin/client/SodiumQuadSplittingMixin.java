/*
 * Sodium hook on the QuadSplittingMode enum that adjusts the value getMaxTotalQuads returns, using
 * the method's baseQuadCount argument captured with @Local.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Raises the quad ceiling of Sodium's {@code SAFE} quad-splitting mode to at least three times the
 * base quad count, capped at {@link Integer#MAX_VALUE}. Other modes keep Sodium's result.
 */
@Pseudo @Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.QuadSplittingMode", remap = false)
public abstract class SodiumQuadSplittingMixin {

    /** Multiplier applied to the base quad count for the {@code SAFE} mode. */
    @Unique private static final long DECOCRAFT$SAFE_FACTOR = 3;

    /**
     * Raised ceiling for the safe mode; all other modes keep Sodium's original result.
     */
    @ModifyReturnValue(method = "getMaxTotalQuads", require = 0,
            at = @At("RETURN"))
    private int decocraft$roomierSafe(int original,
            @Local(argsOnly = true) int baseQuadCount) {
        // The target is named only by a string, so the current constant is identified by casting
        // this to Enum and comparing its name.
        if (!"SAFE".equals(((Enum<?>) (Object) this).name())) {
            return original;
        }
        // The long factor promotes the product to long, so a large base count does not overflow
        // int; for example, 1,000,000,000 × 3 = 3,000,000,000.
        long raised = baseQuadCount * DECOCRAFT$SAFE_FACTOR;
        // Sodium's value is kept if it is already higher, and the result is clamped to
        // Integer.MAX_VALUE before narrowing, so the example above returns 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(original, raised));
    }
}
