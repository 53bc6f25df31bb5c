/*
 * Ends the bloom frame once the game renderer has drawn the level and the hand, so a glowing held
 * item is composited too.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pbr.DecoBloom;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void decocraft$endFrame(CallbackInfo ci) {
        DecoBloom.endFrame();
    }
}
