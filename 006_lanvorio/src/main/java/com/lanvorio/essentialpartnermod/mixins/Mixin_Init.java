/*
 * Runs code at the end of the Minecraft client constructor, creating an EssentialPartner once the
 * client is built.
 */
package com.lanvorio.essentialpartnermod.mixins;

import com.lanvorio.essentialpartnermod.EssentialPartner;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class Mixin_Init {
  /**
   * RETURN fires after the constructor body, so the client's fields are already assigned.
   */
  @Inject(method = "<init>(Lnet/minecraft/client/GameConfiguration;)V", at = @At("RETURN"))
  private void initEssentialPartner(CallbackInfo ci) {
    EssentialPartner essentialPartner = new EssentialPartner();
  }
}
