/*
 * Swaps the outline shape that ClipContext ray clips use for blocks that implement DecoPickShape.
 * The block's own pick shape is passed through DecoPickShape.forAim along with the clip's
 * collision context, so the aimer's context can pick between hit boxes. Every other block and clip
 * mode keeps vanilla's result.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.common.blocks.DecoPickShape;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Selects a {@link DecoPickShape} block's hit box from the aimer's context (see {@link DecoPickShape#forAim}). */
@Mixin(ClipContext.class)
public abstract class ClipContextPickMixin {

    @Shadow @Final private ClipContext.Block block;

    @Shadow @Final private CollisionContext collisionContext;

    @Inject(require = 0, method = "getBlockShape", at = @At("HEAD"), cancellable = true)
    private void decocraft$pickShape(
            BlockState state, BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        // Only OUTLINE clips are redirected, so COLLIDER and the other modes still use vanilla
        // shapes. Setting the return value at HEAD cancels the vanilla lookup for that call.
        if (block == ClipContext.Block.OUTLINE && state.getBlock() instanceof DecoPickShape pick) {
            cir.setReturnValue(DecoPickShape.forAim(pick.pickShape(state, level, pos, collisionContext), collisionContext));
        }
    }
}
