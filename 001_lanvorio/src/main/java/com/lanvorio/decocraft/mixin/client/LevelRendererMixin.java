/*
 * Brackets each level render. At its start a bloom frame begins (which also counts the profiler's
 * frame and lays out the model boxes); on return the reflection work ends and then the bloom work.
 * The begin hook and the end hooks wrap the same render call, so each level render gives the Deco
 * passes exactly one begin and one end.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pbr.DecoBloom;
import com.lanvorio.decocraft.client.pbr.DecoReflections;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    // start the bloom frame
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void decocraft$beginLevelFrame(CallbackInfo ci) {
        DecoBloom.beginFrame();
    }

    // finish the reflection and bloom work for the level; reflections first, as they read the
    // mask draws that the bloom's end resets
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void decocraft$endLevel(CallbackInfo ci) {
        DecoReflections.endLevel();
        DecoBloom.endLevel();
    }
}
