/*
 * Builds a chest-like menu over a storage container of any width × height, placing the storage
 * slots centred above the player inventory and hotbar, and moves shift-clicked stacks between the
 * two groups. The main constructor calls startOpen on the container and removed() calls stopOpen,
 * so each open is paired with a close. colourOf is a static helper that derives a furniture colour
 * name from a decoref. The colour constructor stores a colour for getColour to return.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class DecoStorageScreenHandler extends AbstractContainerMenu {

    private final Container inventory;
    private final int rows;
    private final int cols;
    /**
     * Stays empty unless set through the colour constructor.
     */
    private String colour = "";

    // Paint colours are checked before woods; black and white are handled last.
    private static final String[] COLOURS = {
            "light_blue", "light_gray", "red", "orange", "yellow", "lime", "green",
            "cyan", "blue", "purple", "magenta", "pink", "white", "gray", "black"
    };
    private static final String[] WOODS = {"birch", "cherry", "ebony", "mint", "oak", "poplar", "spruce"};

    /**
     * The colour a decoref's furniture wears: the paint or wood in its name
     * ("decowardrobe_red" → "red", "decodesk_spruce_wide" → "spruce").
     * Black and white become "black_wood" / "white_wood" when an oak variant
     * of the same decoref exists, otherwise "black" / "white". Anything else
     * is colourless ("").
     */
    public static String colourOf(String decoref) {
        if (decoref == null) {
            return "";
        }
        // Padding with underscores makes a colour match only a whole underscore-separated segment,
        // including at the start or end of the name. The order of COLOURS matters: "_blue_" is
        // also found in "_light_blue_", so light_blue and light_gray are tested before blue and
        // gray.
        String name = "_" + decoref + "_";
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
        // Black/white: a wooden variant when the oak sibling decoref is registered.
        for (String paint : new String[] {"black", "white"}) {
            if (name.contains("_" + paint + "_")) {
                // Example: "decochair_black" pads to "_decochair_black_", becomes
                // "_decochair_oak_", and is trimmed to "decochair_oak" for the MAT_TO_ENTRY
                // lookup.
                String sibling = name.replace("_" + paint + "_", "_oak_");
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
        super(ModuleScreenHandlers.DECO_STORAGE.get(), syncId);
        // Fails early if the container has fewer than width × height slots, since the storage slot
        // indices below run up to that count minus one.
        checkContainerSize(inventory, width * height);
        this.inventory = inventory;
        this.cols = width;
        this.rows = height;

        inventory.startOpen(playerInventory.player);

        // Storages wider than 9 columns widen the GUI; the storage slots are centred in it.
        int guiWidth = Math.max(176, 7 + cols * 18 + 7);
        int storageWidth = 7 + cols * 18 + 7;
        // Example: 5 columns give a storage width of 104 inside the 176-wide minimum, so xOffset
        // is 36 and the first slot sits at x 44; at 9 or more columns the offset is 0.
        int xOffset = (guiWidth - storageWidth) / 2;
        int slotX = xOffset + 8;

        // Storage slots: rows x cols
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Container indices run row by row: with 9 columns, row 1, column 2 is index 11.
                addSlot(new Slot(inventory, col + row * cols, slotX + col * 18, 18 + row * 18));
            }
        }

        // The player inventory shifts with the number of storage rows.
        int playerYOffset = (rows - 4) * 18;

        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 form the main grid, and indices 0 to 8 below
                // are the hotbar. Example: with 3 storage rows the offset is -18, so the main grid
                // starts at y 85 and the hotbar at y 143.
                addSlot(new Slot(playerInventory, col + (row + 1) * 9, 8 + col * 18, 103 + row * 18 + playerYOffset));
            }
        }

        // Player hotbar
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 161 + playerYOffset));
        }
    }

    public DecoStorageScreenHandler(int syncId, Inventory playerInventory) {
        // Defaults to a 9 × 3 grid over a fresh 27-slot container.
        this(syncId, playerInventory, new SimpleContainer(27), 9, 3);
    }

    /** Backed by a fresh container of width × height slots. */
    public DecoStorageScreenHandler(int syncId, Inventory playerInventory, int width, int height) {
        this(syncId, playerInventory, new SimpleContainer(width * height), width, height);
    }

    /** Also carries the colour to show; null becomes "". */
    public DecoStorageScreenHandler(int syncId, Inventory playerInventory, int width, int height, String colour) {
        this(syncId, playerInventory, width, height);
        this.colour = colour != null ? colour : "";
    }

    @Override
    public ItemStack quickMoveStack(Player player, int invSlot) {
        ItemStack newStack = ItemStack.EMPTY;
        Slot slot = slots.get(invSlot);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            newStack = stack.copy();
            // Menu slots 0 to size-1 are storage and the rest belong to the player, because the
            // constructor adds them in that order.
            int size = cols * rows;
            if (invSlot < size) {
                // Storage items go to the player slots, filled from the end; player items go into
                // storage, filled from the start.
                if (!moveItemStackTo(stack, size, slots.size(), true)) {
                    // Returning empty when nothing moved tells the caller to stop repeating the
                    // transfer.
                    return ItemStack.EMPTY;
                }
            } else {
                if (!moveItemStackTo(stack, 0, size, false)) {
                    return ItemStack.EMPTY;
                }
            }

            // A fully moved stack empties its slot; a partly moved one only needs the slot marked
            // as changed.
            if (stack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return newStack;
    }

    @Override
    public boolean stillValid(Player player) {
        // Defers to the backing container's own validity check.
        return inventory.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        inventory.stopOpen(player);
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput containerInput, Player player) {
        super.clicked(slotId, button, containerInput, player);
    }

}
