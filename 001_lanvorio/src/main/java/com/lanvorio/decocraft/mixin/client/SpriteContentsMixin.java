/*
 * Registers each animation state a sprite makes with DecoSpriteFrames, so the ticks that
 * SpriteAnimationStateMixin reports can be told apart by sprite.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pbr.DecoSpriteFrames;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpriteContents.class)
public abstract class SpriteContentsMixin {

    @Inject(method = "createAnimationState", at = @At("RETURN"))
    private void decocraft$trackFrames(CallbackInfoReturnable<SpriteContents.AnimationState> cir) {
        // A sprite without animation makes no state and is not tracked.
        if (cir.getReturnValue() != null) {
            DecoSpriteFrames.register(cir.getReturnValue(), (SpriteContents) (Object) this);
        }
    }
}
