// Stand-in of the host (Minecraft): how the client carries out its player's actions: using items on blocks or in the
// air, breaking blocks (at once in creative, over ticks by the block's destroy progress otherwise), clicking menus.
// Each is done on the client's copy first, as the host predicts it, then sent to the server, which does the same on
// the real world.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private static final int DESTROY_DELAY = 5;

    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private ItemStack destroyingItem = ItemStack.EMPTY;
    private float destroyProgress;
    private int destroyDelay;
    private boolean isDestroying;
    private int sequence;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    // ---- breaking ----

    /**
     * The attack key on a block: NeoForge's LeftClickBlock (START) is posted, and a cancelled one stops here; a
     * creative player breaks the block at once, anyone else starts breaking it (at once when one tick's progress is
     * enough).
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        if (player.isSpectator() || !player.getAbilities().mayBuild) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face,
                PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) {
            return true;
        }
        if (player.hasInfiniteMaterials()) {
            destroyBlock(pos);
            destroyDelay = DESTROY_DELAY;
        } else if (!isDestroying || !sameDestroyTarget(pos)) {
            BlockState state = minecraft.level.getBlockState(pos);
            if (!state.isAir() && state.getDestroyProgress(player, minecraft.level, pos) >= 1.0F) {
                destroyBlock(pos);
            } else {
                isDestroying = true;
                destroyBlockPos = pos.immutable();
                destroyingItem = player.getMainHandItem();
                destroyProgress = 0.0F;
            }
        }
        return true;
    }

    /** The attack key held on a block: the progress grows by the block's destroy progress; at 1 the block breaks. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (player.hasInfiniteMaterials()) {
            destroyDelay = DESTROY_DELAY;
            return startDestroyBlock(pos, face);
        }
        if (!sameDestroyTarget(pos)) {
            return startDestroyBlock(pos, face);
        }
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir()) {
            isDestroying = false;
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face,
                PlayerInteractEvent.LeftClickBlock.Action.CLIENT_HOLD)).isCanceled()) {
            return true;
        }
        destroyProgress += state.getDestroyProgress(player, minecraft.level, pos);
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            destroyBlock(pos);
            destroyProgress = 0.0F;
            destroyDelay = DESTROY_DELAY;
        }
        return true;
    }

    /** The attack key let go: breaking stops. */
    public void stopDestroyBlock() {
        if (isDestroying) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(minecraft.player, destroyBlockPos, Direction.DOWN,
                PlayerInteractEvent.LeftClickBlock.Action.ABORT));
        }
        isDestroying = false;
        destroyProgress = 0.0F;
    }

    /** Breaks the block here, then on the server. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        boolean removed = minecraft.level.removeBlock(pos, false);
        connection.sendDestroyBlock(pos);
        return removed;
    }

    public boolean isDestroying() {
        return isDestroying;
    }

    private boolean sameDestroyTarget(BlockPos pos) {
        return pos.equals(destroyBlockPos) && ItemStack.isSameItemSameComponents(minecraft.player.getMainHandItem(), destroyingItem);
    }

    // ---- using ----

    /** The use key on a block: done here, then the host's packet takes it to the server. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hitResult) {
        InteractionResult result = performUseItemOn(player, hand, hitResult);
        connection.send(new ServerboundUseItemOnPacket(hand, hitResult, ++sequence));
        return result;
    }

    /**
     * The host's order: unless the player sneaks holding something, the block is used with the item, then (main hand,
     * the item doing nothing) without it; then the item is used on the block. A creative player's stack keeps its count.
     */
    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hitResult) {
        BlockPos pos = hitResult.getBlockPos();
        ItemStack stack = player.getItemInHand(hand);
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean bypassBlock = player.isSecondaryUseActive() && holding;
        if (!bypassBlock) {
            BlockState state = minecraft.level.getBlockState(pos);
            InteractionResult withItem = state.useItemOn(player.getItemInHand(hand), minecraft.level, player, hand, hitResult);
            if (withItem.consumesAction()) {
                return withItem;
            }
            if (withItem instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                InteractionResult withoutItem = state.useWithoutItem(minecraft.level, player, hitResult);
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

    /** The use key in the air: the item is used here, then on the server. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.isSpectator()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.getItemInHand(hand);
        InteractionResult result = stack.use(minecraft.level, player, hand);
        if (result instanceof InteractionResult.Success success && success.heldItemTransformedTo() != null
                && success.heldItemTransformedTo() != stack) {
            player.setItemInHand(hand, success.heldItemTransformedTo());
        }
        connection.sendUseItem(hand);
        return result;
    }

    /** The attack key on an entity: sent to the server, then done here. */
    public void attack(Player player, Entity target) {
        connection.sendAttack(target);
        if (!player.isSpectator()) {
            player.attack(target);
        }
    }

    /** The use key on an entity, at the point aimed at: done here, then on the server. */
    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hitResult, InteractionHand hand) {
        connection.sendInteract(target, hand, hitResult.getLocation().subtract(target.position()));
        return player.interactOn(target, hand, hitResult.getLocation().subtract(target.position()));
    }

    /** The pick key on a block: the server picks its item. */
    public void handlePickItemFromBlock(BlockPos pos, boolean includeData) {
        connection.send(new ServerboundPickItemFromBlockPacket(pos, includeData));
    }

    // ---- menus ----

    /** A click on a menu: done on the client's menu, then on the server's. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ContainerInput input, Player player) {
        if (player.containerMenu.containerId != containerId) {
            return;
        }
        player.containerMenu.clicked(slotId, button, input, player);
        connection.sendContainerClick(containerId, slotId, button, input);
    }

    /** A creative player put the stack in a slot of the inventory menu (36 to 44 are the hotbar). */
    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
        if (minecraft.player.hasInfiniteMaterials()) {
            connection.sendCreativeModeSlot(slot, stack);
        }
    }

    /** A creative player threw the stack out of the inventory. */
    public void handleCreativeModeItemDrop(ItemStack stack) {
        if (minecraft.player.hasInfiniteMaterials() && !stack.isEmpty()) {
            connection.sendCreativeModeSlot(-1, stack);
        }
    }
}
