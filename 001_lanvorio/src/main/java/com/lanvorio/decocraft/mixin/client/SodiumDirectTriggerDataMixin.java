/*
 * Sodium hook, marked @Pseudo so that it only applies when the DirectTriggerData class exists. It
 * intercepts the read of SECTION_CENTER_DIST_SQUARED inside isAngleTriggering and substitutes a
 * larger squared distance.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Widens Sodium's angle trigger: the section-centre distance used by {@code isAngleTriggering}
 * grows by 16 blocks, so neighbouring sections are included. {@code require = 0} turns a missing
 * field into a no-op.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.trigger.DirectTriggers$DirectTriggerData", remap = false)
public abstract class SodiumDirectTriggerDataMixin {

    /** Returns the square of {@code sqrt(SECTION_CENTER_DIST_SQUARED) + 16}. */
    @ModifyExpressionValue(method = "isAngleTriggering", require = 0,
            at = @At(value = "FIELD", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/trigger/DirectTriggers;SECTION_CENTER_DIST_SQUARED:D"))
    private double decocraft$neighbourSections(double centreDistSquared) {
        // The value is squared, so the root is taken before adding 16 and the sum is squared
        // again. For example, 64 (8 blocks) becomes (8 + 16)² = 576.
        double widened = Math.sqrt(centreDistSquared) + 16.0;
        return widened * widened;
    }
}
