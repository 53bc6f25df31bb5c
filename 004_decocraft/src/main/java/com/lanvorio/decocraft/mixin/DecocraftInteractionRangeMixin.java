/*
 * Lets server-side use-item-on packets through when the clicked point lies on a Decocraft block's
 * pick shape or its own cube, within an extended reach. Both wrappers in handleUseItemOn run the
 * same check with the packet's hit location. The first replaces the block range test, the second
 * zeroes the offset measured between hit and block, and each falls back to vanilla behaviour when
 * the check fails.
 */
package com.lanvorio.decocraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.lanvorio.decocraft.common.blocks.DecoPickShape;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Authoritative server-side reach for right-clicks on Deco hitboxes that sit outside
 * the target block's unit cube and therefore fail vanilla's 1-block rule spuriously.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class DecocraftInteractionRangeMixin {

    @Shadow
    public ServerPlayer player;

    /**
     * Rejects, in order: a hit farther than range plus one block from the eyes, an unloaded
     * position, a block class outside the com.lanvorio.decocraft package, and an empty pick shape.
     */
    private boolean decocraft$isReachableDecocraftClick(BlockPos pos, Vec3 clickLocation) {
        // Compared squared to skip a square root; a range of 4.5 gives 5.5, so the squared
        // distance must not exceed 30.25.
        double reach = this.player.blockInteractionRange() + 1.0D;
        if (this.player.getEyePosition().distanceToSqr(clickLocation) > reach * reach) {
            return false;
        }

        Level level = this.player.level();
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.getBlock().getClass().getName().startsWith("com.lanvorio.decocraft.")) {
            return false;
        }

        VoxelShape pick = DecoPickShape.of(state, level, pos, CollisionContext.of(this.player));
        if (pick.isEmpty()) {
            return false;
        }
        // The shape's bounding box moved to world coordinates, or the block's own cube, each grown
        // by 0.001 so points lying exactly on a maximum face still count.
        return pick.bounds().move(pos).inflate(1.0E-3D).contains(clickLocation)
                || new AABB(pos).inflate(1.0E-3D).contains(clickLocation);
    }

    /**
     * require = 0 lets the game load when this call is not found; the wrapper is then simply not
     * applied.
     */
    @WrapOperation(
            require = 0,
            method = "handleUseItemOn",
            at = @At(
                    value = "INVOKE",
                    target = "isWithinBlockInteractionRange(Lnet/minecraft/core/BlockPos;D)Z"))
    private boolean decocraft$reachUsesClickLocation(
            ServerPlayer self, BlockPos pos, double padding, Operation<Boolean> original,
            @Local(argsOnly = true) ServerboundUseItemOnPacket packet) {
        if (decocraft$isReachableDecocraftClick(pos, packet.hitResult().getLocation())) {
            return true;
        }
        return original.call(self, pos, padding);
    }

    @WrapOperation(
            require = 0,
            method = "handleUseItemOn",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/Vec3;subtract(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 decocraft$bypassUnitCubeCheckForOversizedHitboxes(Vec3 self, Vec3 other,
                                                                    Operation<Vec3> original,
                                                                    @Local(argsOnly = true) ServerboundUseItemOnPacket packet) {
        BlockPos pos = packet.hitResult().getBlockPos();
        Vec3 distance = original.call(self, other);
        // Returns the packet's block position and hit, not the subtract operands; a zero offset
        // passes any per-axis limit applied to this difference.
        return decocraft$isReachableDecocraftClick(pos, packet.hitResult().getLocation()) ? Vec3.ZERO : distance;
    }
}
