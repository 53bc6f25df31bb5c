/*
 * Runs DecoDamage.tick for every living entity at the end of each baseTick, after vanilla's own
 * per-tick updates have run.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.common.blocks.DecoDamage;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityDecoDamageMixin {

    @Inject(require = 0, method = "baseTick", at = @At("TAIL"))
    private void decocraft$decoDamage(CallbackInfo ci) {
        DecoDamage.tick((LivingEntity) (Object) this);
    }
}
