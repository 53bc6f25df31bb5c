/*
 * Empties both hand item states of an armed entity's render state whenever ShearsPose reports the
 * entity is snipping.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.render.ShearsPose;

import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the held items while the shears pose is playing: vanilla extracts the item states during the
 * render-state build, so clearing them there keeps every hand render path from seeing the item.
 */
@Mixin(ArmedEntityRenderState.class)
public abstract class ArmedEntityRenderStateMixin {

    @Inject(method = "extractArmedEntityRenderState", at = @At("TAIL"), require = 0)
    private static void decocraft$hideHandsOnTool(LivingEntity entityIn, ArmedEntityRenderState state,
                                                  ItemModelResolver itemModelResolver, float partialTicks,
                                                  CallbackInfo ci) {
        // The hook runs at TAIL, so vanilla has already filled both hand states. Clearing them
        // earlier would leave the items to be written back in. The check uses the same
        // partialTicks as the build.
        if (ShearsPose.snipping(entityIn, partialTicks)) {
            state.rightHandItemState.clear();
            state.leftHandItemState.clear();
        }
    }
}
