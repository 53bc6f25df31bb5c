// Stand-in of the host (Minecraft): the first-person hands: each hand is placed on its side of the view (the arm and the held item themselves are not drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Places the hands but submits nothing. Unlike Minecraft, attack and arm height are always zero,
 * so there is no swing or equip motion, and the collector and light go unused.
 */
public class ItemInHandRenderer {
    private final Minecraft minecraft;

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void renderHandsWithItems(float frameInterp, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, LocalPlayer player,
        int lightCoords) {
        float xRot = player.getXRot(frameInterp);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack itemStack = player.getItemInHand(hand);
            renderArmWithItem(player, frameInterp, xRot, hand, 0.0F, itemStack, 0.0F, poseStack, submitNodeCollector, lightCoords);
        }
    }

    private void renderArmWithItem(AbstractClientPlayer player, float frameInterp, float xRot, InteractionHand hand, float attack,
        ItemStack itemStack, float inverseArmHeight, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords) {
        boolean mainHand = hand == InteractionHand.MAIN_HAND;
        if (itemStack.isEmpty() && !mainHand) {
            return;
        }
        float side = mainHand ? 1.0F : -1.0F;
        poseStack.pushPose();
        poseStack.translate(side * 0.56F, -0.52F + inverseArmHeight * -0.6F, -0.72F);
        poseStack.popPose();
    }
}
