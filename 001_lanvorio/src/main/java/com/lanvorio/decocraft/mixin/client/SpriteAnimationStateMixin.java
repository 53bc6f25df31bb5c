/*
 * Hooks the end of each sprite animation tick and passes the state object, with its private frame
 * index, to DecoSpriteFrames.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pbr.DecoSpriteFrames;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each sprite {@code AnimationState}'s current {@code frame} to {@link DecoSpriteFrames}
 * after every {@code tick}.
 */
@Mixin(SpriteContents.AnimationState.class)
public class SpriteAnimationStateMixin {

    @Shadow private int frame;

    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void decocraft$reportFrame(CallbackInfo ci) {
        // The hook runs at TAIL, so frame already holds the index after this tick. The cast
        // through Object is needed because the mixin class is not the target type at compile time.
        DecoSpriteFrames.onTick((SpriteContents.AnimationState) (Object) this, frame);
    }
}
