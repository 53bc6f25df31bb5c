/*
 * Sodium hook, applied through @Pseudo with remapping off, that rewrites two distance values read
 * inside DirectTriggers. The linear 1.0 literal and the squared early-trigger field go through the
 * same 0.25 factor. It is applied once for the distance and twice for the square, so the two stay
 * consistent.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Makes Sodium's direct translucency-sort triggers fire at a quarter of their usual distance:
 * the {@code 1.0} trigger distance in {@code processSingleTrigger} and {@code integrateSection}
 * is scaled by 0.25, and the squared early-trigger distance by 0.25².
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.trigger.DirectTriggers", remap = false)
public abstract class SodiumDirectTriggersMixin {

    /** A quarter of a block. */
    @Unique private static final double DECOCRAFT$STEP = 0.25;

    /**
     * Scales the trigger distance literal by {@link #DECOCRAFT$STEP}. {@code require = 0} so a
     * missed match leaves Sodium's behaviour unchanged instead of failing to load.
     */
    @ModifyConstant(method = {"processSingleTrigger", "integrateSection"}, constant = @Constant(doubleValue = 1.0), require = 0)
    private double decocraft$quarterBlock(double triggerDistance) {
        // Every double literal equal to 1.0 in the two target methods is scaled, so 1.0 becomes
        // 0.25; other constants pass unchanged.
        return triggerDistance * DECOCRAFT$STEP;
    }

    /**
     * require = 0 applies here too, so a missing field read leaves only this part unapplied while
     * the constant hook can still take effect.
     */
    @ModifyExpressionValue(
            method = "processSingleTrigger",
            at = @At(value = "FIELD", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/trigger/DirectTriggers;EARLY_TRIGGER_DISTANCE_SQUARED:D"),
            require = 0)
    private double decocraft$quarterBlockEarly(double earlySquared) {
        // The value is squared, so the factor is applied twice, scaling it by 0.0625. For example,
        // 4.0 (2 blocks squared) becomes 0.25 (0.5 blocks squared).
        return earlySquared * DECOCRAFT$STEP * DECOCRAFT$STEP;
    }
}
