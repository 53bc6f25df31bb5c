// Stand-in of the host (Minecraft): the hopper's menu: its five slots (0-4), then the player's inventory (5-31) and
// hotbar (32-40); a shift-click moves a stack between the hopper and the player's slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Lays out the hopper's slots and shift-click as the host does, but unlike the host's menu it does
 * not call startOpen on the hopper when made, and it does not override removed to call stopOpen.
 */
public class HopperMenu extends AbstractContainerMenu {
    public static final int CONTAINER_SIZE = 5;
    private final Container hopper;

    /** The client's side, made when the server opens the menu. */
    public HopperMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(CONTAINER_SIZE));
    }

    public HopperMenu(int containerId, Inventory playerInventory, Container hopper) {
        super(MenuType.HOPPER, containerId);
        this.hopper = hopper;
        checkContainerSize(hopper, CONTAINER_SIZE);
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            addSlot(new Slot(hopper, i, 44 + i * 18, 20));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 51 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 109));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return hopper.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        if (index < CONTAINER_SIZE ? !moveItemStackTo(stack, CONTAINER_SIZE, slots.size(), true)
                : !moveItemStackTo(stack, 0, CONTAINER_SIZE, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return moved;
    }
}
