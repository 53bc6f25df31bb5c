// Stand-in of the host (Minecraft): how the server carries out a player's use of an item, on a block or in the air,
// and the breaking of a block the player dug out.
package net.minecraft.server.level;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Breaks the block the player dug out, where the player may change blocks: the block is told first
     * (playerWillDestroy), then it breaks with its sound and leaves the fluid it held; unless the player is in
     * creative, the block then drops its loot (playerDestroy) for the state it was broken in.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !level.mayInteract(player, pos)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.destroyBlock(pos, false, player);
        if (removed && !player.isCreative()) {
            state.getBlock().playerDestroy(level, player, pos, broken, blockEntity, player.getMainHandItem().copy());
        }
        return removed;
    }

    /**
     * Uses the item in the hand in the air; a stack the use turned into another takes its place in the hand, an
     * emptied one leaves it.
     */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        int count = stack.getCount();
        InteractionResult result = stack.use(level, player, hand);
        ItemStack held = result instanceof InteractionResult.Success success
            ? Objects.requireNonNullElse(success.heldItemTransformedTo(), player.getItemInHand(hand))
            : player.getItemInHand(hand);
        if (held == stack && held.getCount() == count) {
            return result;
        }
        if (stack != held) {
            player.setItemInHand(hand, held);
        }
        if (held.isEmpty()) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        }
        player.inventoryMenu.sendAllDataToRemote();
        return result;
    }

    /**
     * Uses the item on a block in the host's order: unless the player sneaks with something in hand, the block is
     * used with the item, and with an empty hand when the item did nothing on it (main hand only); then the item
     * is used on the block. A creative player's stack keeps its count.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        BlockState state = level.getBlockState(hitResult.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean bypassBlock = player.isSecondaryUseActive() && holding;
        if (!bypassBlock) {
            InteractionResult withItem = state.useItemOn(player.getItemInHand(hand), level, player, hand, hitResult);
            if (withItem.consumesAction()) {
                return withItem;
            }
            if (withItem instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                InteractionResult withoutItem = state.useWithoutItem(level, player, hitResult);
                if (withoutItem.consumesAction()) {
                    return withoutItem;
                }
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        UseOnContext context = new UseOnContext(player, hand, hitResult);
        if (player.hasInfiniteMaterials()) {
            int count = stack.getCount();
            InteractionResult result = stack.useOn(context);
            stack.setCount(count);
            return result;
        }
        return stack.useOn(context);
    }
}
