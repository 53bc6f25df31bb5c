/*
 * Extends server-side acceptance of use-item-on packets to clicks on the oversized hit boxes of
 * this mod's blocks. Both wrapped operations in handleUseItemOn share one predicate. That
 * predicate checks eye-to-click distance against a padded reach, then the block's class, then
 * whether the click point falls inside the block's pick-shape bounds or its unit cube. When it
 * holds, the range check returns true and the distance vector becomes zero. Otherwise the original
 * results pass through unchanged.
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fixes block interaction for oversized deco blocks.
 *
 * <p>Vanilla's {@code ServerGamePacketListenerImpl.handleUseItemOn} gates block interaction on
 * two server-side checks:
 * <ol>
 *   <li>a block interaction range check against the block position, and</li>
 *   <li>a check that the click location lies close to the block's unit cube.</li>
 * </ol>
 * Both reject clicks on the parts of a hitbox that reach outside the unit cube. For our own blocks,
 * a click within reach of the eye that lands inside the block's pick shape bounds (or its unit cube)
 * passes both checks.
 *
 * <p>{@code require = 0}: if a target is missing, vanilla behaviour stays.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class DecocraftInteractionRangeMixin {

    @Shadow
    public ServerPlayer player;

    /** True when the click is within reach and lands on one of our blocks' pick shape bounds or unit cube. */
    private boolean decocraft$isReachableDecocraftClick(BlockPos pos, Vec3 clickLocation) {
        // The squared distances are compared, avoiding a square root. Example: a range of 4.5 pads
        // to 5.5, squared 30.25. A click 5.6 from the eye gives 31.36 and is rejected.
        double reach = player.blockInteractionRange() + 1.0;
        if (player.getEyePosition().distanceToSqr(clickLocation) > reach * reach) return false;
        Level level = player.level();
        // Unloaded positions get no exemption, leaving the vanilla checks in charge.
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        // Only our own classes get the exemption.
        Block block = state.getBlock();
        // Only blocks whose class name starts with the mod's package qualify. A subclass declared
        // in another package does not.
        if (!block.getClass().getName().startsWith("com.lanvorio.decocraft."))
            return false;
        VoxelShape pick = DecoPickShape.of(state, level, pos, CollisionContext.of(player));
        // The click must still land on the hitbox.
        if (pick.isEmpty()) return false;
        // pick.bounds() is block-local, so it is moved to pos. The 0.001 inflation accepts clicks
        // lying exactly on a face. The whole bounding box is used, so a click in an empty corner
        // of a non-box shape still passes.
        return pick.bounds()
                .move(pos)
                .inflate(0.001)
                .contains(clickLocation)
                // or on the block's own unit cube
                || new AABB(pos).inflate(0.001).contains(clickLocation);
    }

    @WrapOperation(
            require = 0,
            method = "handleUseItemOn",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "isWithinBlockInteractionRange(Lnet/minecraft/core/BlockPos;D)Z"))
    private boolean decocraft$reachUsesClickLocation(
            ServerPlayer self,
            BlockPos pos,
            double padding,
            Operation<Boolean> original,
            @Local(argsOnly = true) ServerboundUseItemOnPacket packet) {
        // A qualifying click skips the vanilla range check entirely. Anything else gets the
        // original check with its own padding.
        if (decocraft$isReachableDecocraftClick(pos, packet.getHitResult().getLocation()))
            return true;
        return original.call(self, pos, padding);
    }

    @WrapOperation(
            require = 0,
            method = "handleUseItemOn",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/world/phys/Vec3;subtract(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 decocraft$bypassUnitCubeCheckForOversizedHitboxes(
            Vec3 self,
            Vec3 other,
            Operation<Vec3> original,
            @Local(argsOnly = true) ServerboundUseItemOnPacket packet) {
        // The wrapped call only sees two vectors, so the block position comes from the packet's
        // hit result. This wrap applies to every Vec3.subtract call inside handleUseItemOn.
        BlockPos pos = packet.getHitResult().getBlockPos();
        // Always run the original subtraction; only the result is replaced.
        Vec3 distance = original.call(self, other);
        return decocraft$isReachableDecocraftClick(pos, packet.getHitResult().getLocation())
                ? Vec3.ZERO
                : distance;
    }
}
