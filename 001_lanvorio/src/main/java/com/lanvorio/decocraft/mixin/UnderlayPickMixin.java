/*
 * When a player middle-clicks while aiming at an underlay, the server hands them the underlay's
 * material block instead of the block underneath. The injected handler asks UnderlayTargeting for
 * the aimed underlay position and reads that position's record from the level's UnderlayManager.
 * It maps the record's material id through ModuleBlocks.DECOBLOCKS and passes a stack of the
 * result to the listener's own tryPickItem. Any empty step returns without cancelling, so vanilla
 * continues unchanged.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server side, middle click picks the underlay material instead of the block when the player aims at an
 * underlay. Runs right after the packet handler has switched to the server thread.
 * require = 0: if the target is missing, the middle click falls back to the vanilla pick.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class UnderlayPickMixin {

    @Shadow
    public ServerPlayer player;

    @Shadow
    protected abstract void tryPickItem(ItemStack stack);

    @Inject(method = "handlePickItemFromBlock", cancellable = true, require = 0, at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V", shift = At.Shift.AFTER))
    private void decocraft$pickUnderlay(ServerboundPickItemFromBlockPacket packet, CallbackInfo ci) {
        BlockPos pos = UnderlayTargeting.pick(this.player.level(), this.player);
        // A null position means no underlay is under the aim, so the vanilla pick proceeds.
        if (pos == null) {
            return;
        }
        UnderlayData data = UnderlayManager.get(this.player.level()).getUnderlay(pos);
        // Both a missing record and a null lookup end as a null material, so the single check
        // below covers both.
        Block material = data != null ? ModuleBlocks.DECOBLOCKS.get(data.getMaterialId()) : null;
        if (material == null) {
            return;
        }
        this.tryPickItem(new ItemStack(material));
        // Cancelling only after the pick stops the vanilla handler from running its own pick on
        // top of this one.
        ci.cancel();
    }
}
