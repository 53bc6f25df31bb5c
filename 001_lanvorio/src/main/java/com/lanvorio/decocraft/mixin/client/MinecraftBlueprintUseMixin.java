/*
 * Hooks startUseItem just before its first HitResult.getType() call. Shadow fields give access to
 * the player and the right-click delay. Vanilla use continues unless every guard passes.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.BlueprintClicks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blueprints -- the right-click path.
 *
 * <p>Injects into {@code startUseItem} at its first hit-type check. When a
 * player who may build has a click {@link BlueprintClicks} takes, the click is
 * handled there, the use delay is set and vanilla's use is cancelled.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftBlueprintUseMixin {
	@Shadow
	public @Nullable LocalPlayer player;

	@Shadow
	private int rightClickDelay;

	@Inject(require = 0, method = "startUseItem", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/phys/HitResult;getType()Lnet/minecraft/world/phys/HitResult$Type;",
			ordinal = 0), cancellable = true)
	private void decocraft$useBlueprint(CallbackInfo ci) {
		LocalPlayer p = player;
		// Spectators, players who may not build, and clicks BlueprintClicks does not take all fall
		// through to vanilla item use.
		if (p == null || p.isSpectator()
				|| !p.getAbilities().mayBuild || !BlueprintClicks.takes(p)) {
			return;
		}
		BlueprintClicks.click((Minecraft) (Object) this);
		// Holding the use button then repeats the blueprint click at most every 4 ticks rather
		// than every tick.
		rightClickDelay = 4;
		ci.cancel();
	}
}
