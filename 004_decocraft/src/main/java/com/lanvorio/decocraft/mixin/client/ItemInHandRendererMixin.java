/*
 * Cancels the first-person drawing of an arm and its held item in three cases. The first is when
 * the local player's Deco vehicle holds its bars. The second is an empty hand in seat 0 of a
 * vehicle kind that has both rider_pose and first_person_body set. The third is any client pose
 * helper reporting an active pose. Every check reads the local player from Minecraft, not from the
 * passed render state, and any match cancels before vanilla draws that hand.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class ItemInHandRendererMixin {

    /**
     * Injected at HEAD with require = 0, so a missing target is skipped, and cancelling skips the
     * whole arm-and-item draw for this hand.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$hideHandOnVehicle(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState handsState,
                                             float partial, float xRot, InteractionHand hand, float attack,
                                             ItemStack stack, float armHeight, PoseStack pose,
                                             SubmitNodeCollector collector, int light, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player nothing is hidden and vanilla draws as usual.
        if (player == null) return;
        // This check ignores stack and hand, so holding bars hides both hands whatever they carry.
        if (((AbstractClientPlayer) player).getVehicle() instanceof DecoVehicleEntity v && v.holdsBars(player)) {
            ci.cancel();
            return;
        }
        // an empty hand in the first seat of a vehicle that draws its rider's first-person body is hidden
        if (stack.isEmpty()
                && ((AbstractClientPlayer) player).getVehicle() instanceof DecoVehicleEntity ridden
                && ridden.kind() != null
                && ridden.kind().rider_pose && ridden.kind().first_person_body
                && ridden.seatOf(player) == 0) {
            // An empty main or off hand in a seat other than 0 still falls through to the pose
            // checks below.
            ci.cancel();
            return;
        }
        // Playing, typing, posing, seated arm poses, a held instrument, snipping or dancing each
        // cancel the draw for either hand; ShearsPose and DancePose also take the partial tick.
        if (InstrumentPose.playing(player) || TypingPose.typing(player)
                || PlayerAnimPose.posing(player) || SeatPose.posesArms(player)
                || HeldPose.instrument(player) != null || ShearsPose.snipping(player, partial)
                || DancePose.dancing(player, partial)) ci.cancel();
    }
}
