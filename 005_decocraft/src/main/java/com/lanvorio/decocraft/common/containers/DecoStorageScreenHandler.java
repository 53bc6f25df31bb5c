/*
 * Builds the menu for a decoration storage container: a width by height grid of container slots,
 * followed by the player's 27 main slots and 9 hotbar slots, laid out for a frame at least 176
 * pixels wide. Shift-click moves items between the grid and the player slots, and opening and
 * closing are reported to the container. colourOf derives a colour or wood token from a decoref,
 * and a caller can pass that token to the five-argument constructor so that getColour returns it.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class DecoStorageScreenHandler extends AbstractContainerMenu {
    private static final int SLOT_SIZE = 18;

    private final Container inventory;
    private final int rows;
    private final int cols;
    /**
     * This stays empty unless the five-argument constructor sets it, and a null passed there also
     * becomes empty.
     */
    private String colour = "";

    // Colour and wood tokens looked for in a decoref. Black and white are checked last,
    // after the other colours and the woods.
    private static final String[] COLOURS = { "light_blue", "light_gray", "red", "orange", "yellow", "lime", "green", "cyan", "blue", "purple", "magenta", "pink", "white", "gray", "black" };
    private static final String[] WOODS = { "birch", "cherry", "ebony", "mint", "oak", "poplar", "spruce" };

    /**
     * Whole underscore-delimited tokens are matched by wrapping the name in underscores.
     * light_blue and light_gray come before blue and gray because "_light_blue_" also contains
     * "_blue_". For example, "table_oak" gives "oak", while null or no match gives an empty
     * string.
     */
    public static String colourOf(String decoref) {
        if (decoref == null) return "";
        final String name = "_" + decoref + "_";

        for (String colour : COLOURS) {
            if (!colour.equals("black") && !colour.equals("white") && name.contains("_" + colour + "_")) {
                return colour;
            }
        }

        for (String wood : WOODS) {
            if (name.contains("_" + wood + "_")) {
                return wood;
            }
        }

        for (String paint : new String[]{ "black", "white" }) {
            if (name.contains("_" + paint + "_")) {
                // Black or white is a wood finish when an oak variant of the same block exists.
                String sibling = name.replace("_" + paint + "_", "_oak_");
                // This strips the wrapping underscores so the sibling matches a decoref key. For
                // example, "_sofa_black_" becomes "sofa_oak", which gives "black_wood" when
                // MAT_TO_ENTRY has that key and "black" otherwise.
                sibling = sibling.substring(1, sibling.length() - 1);
                return ModuleBlocks.MAT_TO_ENTRY.containsKey(sibling) ? paint + "_wood" : paint;
            }
        }

        return "";
    }

    public String getColour() {
        return colour;
    }

    public DecoStorageScreenHandler(int syncId, Inventory playerInventory, Container inventory, int width, int height) {
        super(ModuleScreenHandlers.DECO_STORAGE, syncId);

        // This fails if the container holds fewer than width times height slots, since the grid
        // slots are indexed up to that product.
        checkContainerSize(inventory, width * height);

        this.inventory = inventory;
        this.cols = width;
        this.rows = height;
        inventory.startOpen(playerInventory.player);

        // The frame is at least 176 wide; the storage grid is centred across it.
        final int guiWidth = Math.max(176, 7 + width * SLOT_SIZE + 7);
        final int storageWidth = 7 + width * SLOT_SIZE + 7;
        final int xOffset = (guiWidth - storageWidth) / 2;
        final int topOffset = 18;
        final int inventoryStartX = xOffset + 8;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Menu slots 0 to size-1 are the container in row-major order, and quickMoveStack
                // relies on this order.
                this.addSlot(new Slot(inventory, col + row * cols, inventoryStartX + col * SLOT_SIZE, topOffset + row * SLOT_SIZE, Slot.Section.CONTAINER));
            }
        }

        // The player inventory moves with the grid height: 3 rows gives -18, so the main rows
        // start at y 85, and 4 rows gives 0, so they start at y 103.
        int playerYOffset = (rows - 4) * SLOT_SIZE;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the three main rows; hotbar indices 0 to 8 are
                // added after them, placed lower down.
                this.addSlot(new Slot(playerInventory, col + (row + 1) * 9, 8 + col * SLOT_SIZE, 103 + row * SLOT_SIZE + playerYOffset, Slot.Section.INVENTORY));
            }
        }

        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * SLOT_SIZE, 161 + playerYOffset, Slot.Section.HOTBAR));
        }
    }

    /**
     * Uses the default 9x3 inventory size.
     */
    public DecoStorageScreenHandler(int syncId, Inventory playerInventory) {
        this(syncId, playerInventory, new SimpleContainer(27), 9, 3);
    }

    public DecoStorageScreenHandler(int syncId, Inventory playerInventory, int width, int height) {
        this(syncId, playerInventory, new SimpleContainer(width * height), width, height);
    }

    public DecoStorageScreenHandler(int syncId, Inventory playerInventory, int width, int height, String colour) {
        this(syncId, playerInventory, width, height);
        this.colour = colour != null ? colour : "";
    }

    @Override
    public ItemStack quickMoveStack(Player player, int invSlot) {
        ItemStack newStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(invSlot);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            newStack = stack.copy();
            int size = cols * rows;
            // Items in container slots go to the player slots, filled from the end, which is the
            // hotbar. Items in player slots go into the container from its first slot. A failed
            // move returns empty.
            if (invSlot < size) {
                if (!this.moveItemStackTo(stack, size, this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(stack, 0, size, false)) {
                return ItemStack.EMPTY;
            }

            if (stack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }

        // This returns a copy of the stack as it was before the move, or empty when the slot held
        // nothing.
        return newStack;
    }

    @Override
    public boolean stillValid(Player player) {
        return this.inventory.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // This pairs with startOpen in the constructor.
        this.inventory.stopOpen(player);
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }
}
