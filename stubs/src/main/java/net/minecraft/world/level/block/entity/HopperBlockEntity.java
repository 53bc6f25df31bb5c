// Stand-in of the host (Minecraft): the hopper's five slots. Every 8 ticks it pushes one item (from its first slot
// that can give one) into the container it points at: the one a WorldlyContainerHolder block hands it, else the block
// entity that is a container, into the slots open to the hopper's face, as far as they take it. (It does not pull.)
package net.minecraft.world.level.block.entity;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.WorldlyContainerHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Pushes one item at a time from the hopper's slots into the container it faces on each server
 * tick, and keeps its slots and cooldown in the block's saved data; unlike the host, it moves
 * items only between blocks.
 */
public class HopperBlockEntity extends BlockEntity implements Container, MenuProvider {
    public static final int MOVE_ITEM_SPEED = 8;
    public static final int HOPPER_CONTAINER_SIZE = 5;
    private NonNullList<ItemStack> items = NonNullList.withSize(HOPPER_CONTAINER_SIZE, ItemStack.EMPTY);
    private int cooldownTime = -1;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items = NonNullList.withSize(HOPPER_CONTAINER_SIZE, ItemStack.EMPTY);
        input.read("Items", ItemStack.OPTIONAL_CODEC.listOf()).ifPresent(stacks -> {
            for (int i = 0; i < Math.min(stacks.size(), HOPPER_CONTAINER_SIZE); i++) {
                items.set(i, stacks.get(i));
            }
        });
        cooldownTime = input.getIntOr("TransferCooldown", -1);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("Items", ItemStack.OPTIONAL_CODEC.listOf(), items);
        output.putInt("TransferCooldown", cooldownTime);
    }

    /** The server's tick: once the cooldown is over, one item is pushed; a push starts the cooldown again. */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        hopper.cooldownTime--;
        if (hopper.cooldownTime <= 0) {
            hopper.cooldownTime = 0;
            // The host also moves items only while the hopper's enabled state holds, meaning it is
            // not powered by redstone; this stub pushes whether or not the hopper is powered.
            if (!hopper.isEmpty() && ejectItems(level, pos, state, hopper)) {
                hopper.cooldownTime = MOVE_ITEM_SPEED;
                hopper.setChanged();
            }
        }
    }

    private static boolean ejectItems(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        Direction facing = state.getValue(HopperBlock.FACING);
        Container target = getContainerAt(level, pos.relative(facing));
        if (target == null) {
            return false;
        }
        Direction face = facing.getOpposite();
        for (int i = 0; i < hopper.getContainerSize(); i++) {
            ItemStack stack = hopper.getItem(i);
            if (!stack.isEmpty()) {
                ItemStack one = stack.copyWithCount(1);
                if (addItem(target, one, face)) {
                    stack.shrink(1);
                    target.setChanged();
                    // When the target is a hopper that was empty, the host puts that hopper on
                    // cooldown too; this stub leaves the target's cooldown unchanged.
                    return true;
                }
            }
        }
        return false;
    }

    /** The container at the position: what its block hands out, else its block entity if that is one. */
    @Nullable
    public static Container getContainerAt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof WorldlyContainerHolder holder) {
            return holder.getContainer(state, level, pos);
        }
        // When no block gives a container, the host also looks for container entities in the
        // block's space, such as minecarts with chests; this stub finds none.
        return level.getBlockEntity(pos) instanceof Container container ? container : null;
    }

    /** Puts the stack (of one) into the first slot open to the face that takes it. */
    private static boolean addItem(Container target, ItemStack stack, Direction face) {
        int[] slots = target instanceof WorldlyContainer worldly ? worldly.getSlotsForFace(face) : null;
        int count = slots != null ? slots.length : target.getContainerSize();
        for (int i = 0; i < count; i++) {
            int slot = slots != null ? slots[i] : i;
            if (!target.canPlaceItem(slot, stack)
                    || target instanceof WorldlyContainer worldly && !worldly.canPlaceItemThroughFace(slot, stack, face)) {
                continue;
            }
            ItemStack there = target.getItem(slot);
            if (there.isEmpty()) {
                target.setItem(slot, stack);
                return true;
            }
            if (ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < target.getMaxStackSize(there)) {
                there.grow(1);
                return true;
            }
        }
        return false;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack taken = items.get(slot).split(count);
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return !isRemoved() && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() {
        items.replaceAll(stack -> ItemStack.EMPTY);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.hopper");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new HopperMenu(containerId, inventory, this);
    }
}
