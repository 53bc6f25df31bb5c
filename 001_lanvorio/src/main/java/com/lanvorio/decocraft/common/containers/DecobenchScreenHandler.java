/*
 * Runs the bench crafting screen: a hotbar, the bench's input and result slots, and a 7 × 4 grid
 * of read-only catalogue slots backed by a local container. The catalogue list items is filled by
 * getTabItems or search, filtered to what this bench crafts, and paged into the grid by scrollTo.
 * On the server the block entity is found through the level access; colours, raw material, craft
 * selection, timer and amount reach the client through DataSlots. craft and setAmount write the
 * player's choices back to the block entity.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DecobenchScreenHandler extends AbstractContainerMenu {

    /**
     * Grid dimensions; ROWS × COLUMNS equals CONTAINER's 28 slots and the canScroll threshold.
     */
    public static final int ROWS = 4;
    public static final int COLUMNS = 7;
    /**
     * Menu index of the first catalogue slot: the 9 hotbar slots plus the input and result slots
     * come before it.
     */
    public static final int CONTAINER_SLOT_ID = 11;
    /**
     * Holds only what the grid currently shows; scrollTo rewrites it from items.
     */
    private final SimpleContainer CONTAINER = new SimpleContainer(28);

    private static final int FIRST_ROW = 37;
    private static final int FIRST_COLUMNS = 54;
    private static final int SPACING = 18;

    private static final int INVENTORY_X = 22;
    private static final int INVENTORY_Y = 146;

    /**
     * The full filtered catalogue for the current tab or search; the grid shows a 28-entry window
     * of it.
     */
    public final NonNullList<ItemStack> items = NonNullList.create();
    private final ContainerLevelAccess context;

    //containerData replacement
    public int[] colors = new int[3];
    /**
     * On the client the DataSlot setters write these arrays; on the server getTEData and
     * syncDataFromTE copy them from the block entity.
     */
    public int[] rawMaterial = new int[1];
    public int[] crafting = new int[2];
    /**
     * Null when there is no level access or no bench at the position; the fallback containers and
     * zero values below cover that case.
     */
    private DecobenchTileEntity decobenchTE;
    private Level world;

    private final String benchId;
    /** Craft-item amount (1..16); synced through a DataSlot. */
    private final int[] amount = {1};

    public DecobenchScreenHandler(int syncId, Inventory inventory) {
        this(syncId, inventory, ContainerLevelAccess.NULL, "decobench");
    }

    /** Without a level: same layout for the given bench id. */
    public DecobenchScreenHandler(int syncId, Inventory inventory, String benchId) {
        this(syncId, inventory, ContainerLevelAccess.NULL, benchId);
    }

    public DecobenchScreenHandler(int syncId, Inventory inventory, ContainerLevelAccess context) {
        this(syncId, inventory, context, "decobench");
    }

    public DecobenchScreenHandler(int syncId, Inventory inventory, ContainerLevelAccess context, String benchId) {
        super(ModuleScreenHandlers.DECOBENCH.get(), syncId);
        this.benchId = benchId != null && !benchId.isEmpty() ? benchId : "decobench";
        this.context = context;
        // ContainerLevelAccess.NULL never runs this lambda, so a menu built without a level keeps
        // decobenchTE and world null.
        this.context.execute((world, pos) -> {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof DecobenchTileEntity) {
                decobenchTE = (DecobenchTileEntity) blockEntity;
            } else {
                decobenchTE = null;
            }
            this.world = world;
        });

        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(inventory, i, INVENTORY_X + i * SPACING, INVENTORY_Y));
        }

        // Without a block entity, the input and result slots use throwaway single-slot containers,
        // so slot indices stay the same on both sides.
        SimpleContainer inputInventory = decobenchTE != null ? decobenchTE.getInput() : new SimpleContainer(1);
        addSlot(new Slot(inputInventory, 0, 14, 16) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Only inputs this bench accepts.
                return DecobenchTileEntity.acceptsInput(benchId, stack);
            }

            @Override
            public void set(ItemStack stack) {
                super.set(stack);
            }
        });

        SimpleContainer resultInventory = decobenchTE != null ? decobenchTE.getResult() : new SimpleContainer(1);
        // The result slot is output only: nothing can be placed in it, and taking from it marks
        // the block entity changed so the removal is saved.
        addSlot(new Slot(resultInventory, 0, 175, 116) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                super.onTake(player, stack);
                if (decobenchTE != null) {
                    decobenchTE.setChanged();
                }
            }
        });

        //container initialization
        for (int i = 0; i < ROWS; i++) {
            for (int j = 0; j < COLUMNS; j++) {
                // Catalogue slots display items but can't be picked up; index i * COLUMNS + j
                // fills the container row by row.
                addSlot(new Slot(CONTAINER, i * COLUMNS + j, FIRST_COLUMNS + j * SPACING, FIRST_ROW + i * SPACING) {
                    @Override
                    public boolean mayPickup(Player player) {
                        return false;
                    }

                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return false;
                    }
                });
            }
        }

        // Starts on the all view, filtered to this bench.
        getTabItems("all");

        // Bench state synced to the client
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // get runs where the block entity is known and reads it; set runs on the receiving
                // side and stores into the arrays. The order of these addDataSlot calls fixes each
                // value's sync index, so both sides must build the menu the same way.
                return decobenchTE != null ? decobenchTE.getColorRed() : 0;
            }

            @Override
            public void set(int value) {
                colors[0] = value;
            }
        });

        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return decobenchTE != null ? decobenchTE.getColorGreen() : 0;
            }

            @Override
            public void set(int value) {
                colors[1] = value;
            }
        });

        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return decobenchTE != null ? decobenchTE.getColorBlue() : 0;
            }

            @Override
            public void set(int value) {
                colors[2] = value;
            }
        });

        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return decobenchTE != null ? decobenchTE.getRawMaterial() : 0;
            }

            @Override
            public void set(int value) {
                rawMaterial[0] = value;
            }
        });

        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return decobenchTE != null ? decobenchTE.getCraft() : 0;
            }

            @Override
            public void set(int value) {
                crafting[0] = value;
            }
        });

        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return decobenchTE != null ? decobenchTE.getCraftingTimer() : 0;
            }

            @Override
            public void set(int value) {
                crafting[1] = value;
            }
        });

        // The craft amount; falls back to the local value without a block entity.
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return decobenchTE != null ? decobenchTE.getAmount() : amount[0];
            }

            @Override
            public void set(int value) {
                amount[0] = value;
            }
        });

        // Initial server-side copy of the bench values into the local arrays.
        getTEData();
    }

    public String benchId() {
        return benchId;
    }

    /** Craft-item amount for the next craft (1..16). */
    public int getAmount() {
        // Refreshes the cached amount from the block entity when there is one; otherwise returns
        // the last synced or set value.
        if (decobenchTE != null) {
            amount[0] = decobenchTE.getAmount();
        }
        return amount[0];
    }

    /** Clamps the amount to 1..16 and passes it on to the block entity, looking it up if needed. */
    public void setAmount(int value) {
        // Example: 20 becomes 16 and 0 becomes 1.
        amount[0] = Math.max(1, Math.min(16, value));
        if (decobenchTE != null) {
            decobenchTE.setAmount(amount[0]);
        } else {
            // Looks the block entity up lazily and caches it; with no level access the lambda
            // never runs and only the local value changes.
            context.execute((world, pos) -> {
                BlockEntity blockEntity = world.getBlockEntity(pos);
                if (blockEntity instanceof DecobenchTileEntity te) {
                    decobenchTE = te;
                    te.setAmount(amount[0]);
                }
            });
        }
    }

    /** Strips duplicate items and those not crafted at this bench. */
    private void keepThisBench() {
        Set<Item> seen = new HashSet<>();
        // HashSet.add returns false for an item already seen, so only the first stack of each item
        // survives. Because || short-circuits, craftsAt runs only for first occurrences.
        items.removeIf(stack -> !seen.add(stack.getItem())
                || !DecoBenches.craftsAt(stack, benchId));
    }

    /** Could this category tab show anything at this bench? Blocks and items alike. */
    public boolean tabHasItems(String tabText) {
        // Returns on the first craftable entry; a tab missing from either map contributes nothing.
        List<Block> blocks = ModuleBlocks.BLOCKS_PER_GROUP.get(tabText);
        if (blocks != null) {
            for (Block block : blocks) {
                if (DecoBenches.craftsAt(new ItemStack(block), benchId)) {
                    return true;
                }
            }
        }
        List<Item> tabItems = ModuleBlocks.ITEMS_PER_GROUP.get(tabText);
        if (tabItems != null) {
            for (Item item : tabItems) {
                if (DecoBenches.craftsAt(new ItemStack(item), benchId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getColorRed() {
        // Each getter refreshes from the block entity when one is held; otherwise it returns the
        // DataSlot-synced value.
        syncDataFromTE();
        return colors[0];
    }

    public int getColorGreen() {
        syncDataFromTE();
        return colors[1];
    }

    public int getColorBlue() {
        syncDataFromTE();
        return colors[2];
    }

    public int getRawMaterial() {
        syncDataFromTE();
        return rawMaterial[0];
    }

    public int getCrafting() {
        syncDataFromTE();
        return crafting[0];
    }

    public int getCraftingTimer() {
        syncDataFromTE();
        return crafting[1];
    }

    private void syncDataFromTE() {
        if (decobenchTE != null) {
            colors[0] = decobenchTE.getColorRed();
            colors[1] = decobenchTE.getColorGreen();
            colors[2] = decobenchTE.getColorBlue();
            rawMaterial[0] = decobenchTE.getRawMaterial();
            crafting[0] = decobenchTE.getCraft();
            crafting[1] = decobenchTE.getCraftingTimer();
        }
    }

    /**
     * Updates the container slots to reflect the start of a scrollable sub-region of the inventory.
     *
     * @param pos position of the scrollbar from 0 (top) to 1 (bottom)
     */
    public void scrollTo(float pos) {
        // Rows beyond the visible four, with partial rows rounded up. Example: 30 items make 5
        // rows, so rowMax is 1; pos 0.5 rounds to row 1 and pos 0.4 to row 0.
        int rowMax = (items.size() + COLUMNS - 1) / COLUMNS - ROWS;
        int posScrolled = (int) (pos * rowMax + 0.5);
        // With four rows or fewer, rowMax is negative (10 items give -2), and this clamp keeps the
        // window at the top.
        if (posScrolled < 0) {
            posScrolled = 0;
        }

        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                int item = column + (row + posScrolled) * COLUMNS;
                // Indices past the end of items, which also occur when pos exceeds 1, leave their
                // grid slots empty.
                if (item >= 0 && item < items.size()) {
                    CONTAINER.setItem(column + row * COLUMNS, items.get(item));
                } else {
                    CONTAINER.setItem(column + row * COLUMNS, ItemStack.EMPTY);
                }
            }
        }

        // Pushes the rewritten grid out; the overridden broadcastChanges also refreshes the
        // server-side bench values.
        this.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Requires the player to be within 8 blocks of the block centre (64 is 8 squared); with no
        // level access, evaluate falls back to true.
        return this.context.evaluate((world, pos) ->
                player.distanceToSqr((double) pos.getX() + 0.5D, (double) pos.getY() + 0.5D, (double) pos.getZ() + 0.5D) <= 64.0D, true);
    }

    public void getTabItems(String tabText) {
        items.clear();

        boolean blocks = ModuleBlocks.BLOCKS_PER_GROUP.containsKey(tabText);
        // This local boolean shadows the items field, which is why the list is reached as
        // this.items below.
        boolean items = ModuleBlocks.ITEMS_PER_GROUP.containsKey(tabText);

        // An unknown tab name falls back to the all view.
        if (!blocks && !items) {
            tabText = "all";
        }
        if ("all".equals(tabText)) {
            for (List<Block> tab : ModuleBlocks.BLOCKS_PER_GROUP.values()) {
                fillBlockList(tab, this.items);
            }
            for (List<Item> tab : ModuleBlocks.ITEMS_PER_GROUP.values()) {
                fillItemList(tab, this.items);
            }
            // Only the all view adds the bench's craftable tools on top of every block and item
            // group.
            fillItemList(DecoBenches.craftableTools(), this.items);
        } else {
            fillBlockList(ModuleBlocks.BLOCKS_PER_GROUP.get(tabText), this.items);
            fillItemList(ModuleBlocks.ITEMS_PER_GROUP.get(tabText), this.items);
        }

        // Filtering runs after collection, so a stack listed in several groups appears once;
        // scrollTo(0) then shows the first page.
        keepThisBench();
        scrollTo(0);
    }

    private void fillBlockList(List<Block> tab, NonNullList<ItemStack> pItems) {
        if (tab != null) {
            tab.forEach(block -> pItems.add(new ItemStack(block)));
        }
    }

    private void fillItemList(List<Item> tab, NonNullList<ItemStack> pItems) {
        if (tab != null) {
            tab.forEach(item -> pItems.add(new ItemStack(item)));
        }
    }

    public void search(String searchText) {
        items.clear();
        // Matching is case-insensitive against each stack's hover name, with both sides
        // lower-cased in the default locale.
        searchText = searchText.toLowerCase();

        // Collect everything, then keep the items whose names contain the search text
        for (List<Block> tab : ModuleBlocks.BLOCKS_PER_GROUP.values()) {
            // A search spans every group and the craftable tools, whatever tab is selected.
            fillBlockList(tab, this.items);
        }
        for (List<Item> tab : ModuleBlocks.ITEMS_PER_GROUP.values()) {
            fillItemList(tab, this.items);
        }
        fillItemList(DecoBenches.craftableTools(), this.items);

        // Copied into an effectively final variable because searchText was reassigned and the
        // lambda can only capture a final value.
        String finalSearchText = searchText;
        items.removeIf(stack -> !stack.getHoverName().getString().toLowerCase().contains(finalSearchText));

        keepThisBench();
        scrollTo(0);
    }

    public void craft(int craft) {
        if (decobenchTE != null) {
            // Stores the chosen craft index on the block entity and marks it dirty. Without a
            // cached block entity, it is looked up through the level access first, which does
            // nothing when there is none.
            decobenchTE.setCraft(craft);
            decobenchTE.setChanged();
        } else {
            context.execute((world, pos) -> {
                BlockEntity blockEntity = world.getBlockEntity(pos);
                if (blockEntity instanceof DecobenchTileEntity) {
                    decobenchTE = (DecobenchTileEntity) blockEntity;
                    decobenchTE.setCraft(craft);
                    decobenchTE.setChanged();
                }
            });
        }
    }

    // Scrolling and category-tab switching for the screen.
    public void scroll(float scrollOffset) {
        scrollTo(scrollOffset);
    }

    public void selectTab(String tabName, float scrollOffset) {
        // getTabItems resets the view to the top, so the requested offset is applied afterwards.
        getTabItems(tabName);
        scrollTo(scrollOffset);
    }

    public boolean canScroll() {
        // More entries than the 28 grid slots means there is something to scroll to.
        return items.size() > 28;
    }

    public ContainerLevelAccess getContext() {
        return context;
    }

    public int getItemsSize() {
        return items.size();
    }

    private void getTEData() {
        // Runs on the server only; on the client these arrays come from the DataSlots instead.
        if (world != null && !world.isClientSide()) {
            if (decobenchTE != null) {
                colors[0] = decobenchTE.getColorRed();
                colors[1] = decobenchTE.getColorGreen();
                colors[2] = decobenchTE.getColorBlue();
                rawMaterial[0] = decobenchTE.getRawMaterial();
                crafting[0] = decobenchTE.getCraft();
                crafting[1] = decobenchTE.getCraftingTimer();
            }
        }
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Refreshes the cached values after each broadcast, including the one scrollTo triggers.
        getTEData();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (decobenchTE != null) {
            // Marks the bench dirty on close so changes made while the menu was open are saved.
            decobenchTE.setChanged();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking never moves anything in this menu.
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput containerInput, Player player) {
        super.clicked(slotId, button, containerInput, player);
    }
}
