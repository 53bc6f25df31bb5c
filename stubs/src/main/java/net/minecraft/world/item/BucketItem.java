// Stand-in of the host (Minecraft): a bucket, empty or of water: the empty one takes water out of the block aimed at, the water one pours it in or beside it.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        BlockHitResult hit = getPlayerPOVHitResult(level, player, content == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResult.PASS;
        }
        BlockPos pos = hit.getBlockPos();
        if (!level.mayInteract(player, pos)) {
            return InteractionResult.FAIL;
        }
        BlockState state = level.getBlockState(pos);
        if (content == Fluids.EMPTY) {
            // The host also plays the fill sound, emits a game event and counts the use for the
            // player; this stub does none of these.
            ItemStack filled = state.getBlock() instanceof BucketPickup pickup ? pickup.pickupBlock(player, level, pos, state) : ItemStack.EMPTY;
            return filled.isEmpty() ? InteractionResult.FAIL : InteractionResult.SUCCESS.heldItemTransformedTo(exchange(stack, player, filled));
        }
        BlockPos target = state.getBlock() instanceof LiquidBlockContainer && content == Fluids.WATER ? pos : pos.relative(hit.getDirection());
        return emptyContents(player, level, target, hit)
            ? InteractionResult.SUCCESS.heldItemTransformedTo(exchange(stack, player, new ItemStack(Items.BUCKET)))
            : InteractionResult.FAIL;
    }

    /** Pours the water at pos: into a block that takes it, else in place of air or a replaceable block, else beside the face hit. */
    public boolean emptyContents(@Nullable LivingEntity user, Level level, BlockPos pos, @Nullable BlockHitResult hit) {
        // The host's bucket pours any fluid it holds, lava too; here only water is poured.
        if (content != Fluids.WATER) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        boolean container = state.getBlock() instanceof LiquidBlockContainer c && c.canPlaceLiquid(user, level, pos, state, content);
        if (!state.isAir() && !state.canBeReplaced() && !container) {
            return hit != null && emptyContents(user, level, hit.getBlockPos().relative(hit.getDirection()), null);
        }
        if (container) {
            ((LiquidBlockContainer) state.getBlock()).placeLiquid(level, pos, state, Fluids.WATER.getSource(false));
            return true;
        }
        // Unlike the host, water is not evaporated in an ultra-warm dimension, a replaceable block
        // is not broken first, and no empty sound plays.
        return level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_IMMEDIATE) || state.getFluidState().isSource();
    }

    /** What the hand holds after one bucket became another: a creative player keeps its bucket. */
    private static ItemStack exchange(ItemStack stack, Player player, ItemStack result) {
        if (player.hasInfiniteMaterials()) {
            return stack;
        }
        stack.shrink(1);
        if (stack.isEmpty()) {
            return result;
        }
        player.getInventory().add(result);
        return stack;
    }
}
