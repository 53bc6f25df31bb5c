/*
 * Cancels the first-person hand draw at the head of renderArmWithItem whenever that arm is posed
 * by a vehicle or an activity. The hook runs for each hand drawn, and the checks are tried in
 * order; any match cancels the draw for that hand.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.music.DancePose;
import com.lanvorio.decocraft.client.music.HeldPose;
import com.lanvorio.decocraft.client.music.InstrumentPose;
import com.lanvorio.decocraft.client.music.PlayerAnimPose;
import com.lanvorio.decocraft.client.music.SeatPose;
import com.lanvorio.decocraft.client.music.TypingPose;
import com.lanvorio.decocraft.client.render.ShearsPose;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hide the first-person hand while its arm is doing something else.
 *
 * <p>{@code renderArmWithItem} is where the first-person hand is drawn. It is
 * cancelled:
 * <ul>
 *   <li>while the player holds a vehicle's bars</li>
 *   <li>with an empty hand in the first seat of a vehicle kind that poses
 *       its rider and shows the body in first person</li>
 *   <li>while the player plays an instrument, types, holds a player
 *       animation or seat pose, holds an instrument, snips shears or
 *       dances</li>
 * </ul>
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

	@Inject(method = "renderArmWithItem",
			at = @At("HEAD"), cancellable = true, require = 0)
	private void decocraft$hideHandOnVehicle(AbstractClientPlayer player, float deltaPartialTicks,
			float pitch, InteractionHand hand, float swingProgress,
			ItemStack itemStack, float equipProgress, PoseStack poseStack,
			SubmitNodeCollector nodeCollector, int lightCoords, CallbackInfo ci) {
		// Holding the bars cancels the draw for both hands, whatever item is held.
		if (player.getVehicle() instanceof DecoVehicleEntity v && v.holdsBars(player)) {
			ci.cancel();
		} else if (itemStack.isEmpty() && player.getVehicle() instanceof DecoVehicleEntity ridden
				&& ridden.kind() != null && ridden.kind().rider_pose
				&& ridden.kind().first_person_body && ridden.seatOf(player) == 0) {
			// This case needs an empty stack, so a held item is still drawn. It also needs seat
			// index 0, and the kind() null check comes before its flags are read.
			ci.cancel();
		} else if (InstrumentPose.playing(player)
				|| TypingPose.typing(player)
				|| PlayerAnimPose.posing(player)
				|| SeatPose.posesArms(player)
				|| HeldPose.instrument(player) != null
				|| ShearsPose.snipping(player, deltaPartialTicks)
				|| DancePose.dancing(player, deltaPartialTicks)) {
			// These activity checks ignore which hand and item are being drawn. The shears and
			// dance checks take partial ticks, so their answer can change between frames of the
			// same tick.
			ci.cancel();
		}
	}
}
