// Stand-in of the host (Minecraft): the creative inventory: a row of tabs over a 9 by 5 grid of the selected tab's
// items (scrolled by the wheel) and the hotbar. Grid items are copied to the cursor, never taken; what the hotbar
// gets is sent to the server as the host's creative inventory action.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * This stub puts every registered tab, in registry order, in a single row above the panel and
 * fills each tab's grid from its display items, unlike Minecraft. Minecraft hides tabs that are
 * not to be displayed and lays the tabs out in a top and a bottom row. It also gives the search,
 * saved-hotbar and survival-inventory tabs their own contents. This stub also has no search field,
 * no draggable scroller, no slot that deletes the item dropped on it, and no keys for saving or
 * loading hotbars, all of which Minecraft's creative inventory has.
 */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("textures/gui/container/creative_inventory/tab_items.png");
    private static final Identifier SCROLLER = Identifier.withDefaultNamespace("container/creative_inventory/scroller");
    private static final Identifier SCROLLER_DISABLED = Identifier.withDefaultNamespace("container/creative_inventory/scroller_disabled");
    private static final Identifier TAB_SELECTED = Identifier.withDefaultNamespace("container/creative_inventory/tab_top_selected_1");
    private static final Identifier TAB_UNSELECTED = Identifier.withDefaultNamespace("container/creative_inventory/tab_top_unselected_1");
    private static final int NUM_ROWS = 5;
    private static final int NUM_COLS = 9;
    private static final int TAB_WIDTH = 26;
    private static final int TAB_HEIGHT = 32;
    private static final int TAB_SPACING = 27;
    private static final int SCROLLER_X = 175;
    private static final int SCROLLER_Y = 18;
    private static final int SCROLLER_HEIGHT = 112;
    private static final SimpleContainer CONTAINER = new SimpleContainer(NUM_ROWS * NUM_COLS);
    @Nullable
    private static CreativeModeTab selectedTab;

    private float scrollOffs;

    public CreativeModeInventoryScreen(LocalPlayer player, FeatureFlagSet enabledFeatures, boolean displayOperatorCreativeTab) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
        player.containerMenu = this.menu;
        this.imageHeight = 136;
        this.imageWidth = 195;
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures,
            displayOperatorCreativeTab, player.level().registryAccess());
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(parameters);
        }
    }

    private static List<CreativeModeTab> tabs() {
        List<CreativeModeTab> tabs = new ArrayList<>();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tabs.add(tab);
        }
        return tabs;
    }

    @Override
    protected void init() {
        super.init();
        List<CreativeModeTab> tabs = tabs();
        if (selectedTab == null || !tabs.contains(selectedTab)) {
            selectedTab = tabs.isEmpty() ? null : tabs.get(0);
        }
        if (selectedTab != null) {
            selectTab(selectedTab);
        }
    }

    /** Shows the tab's items from the top. */
    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        menu.items.clear();
        menu.items.addAll(tab.getDisplayItems());
        scrollOffs = 0.0F;
        menu.scrollTo(0.0F);
    }

    /** Shows the items given for the selected tab, keeping the row the grid was scrolled to. */
    private void refreshCurrentTabContents(Collection<ItemStack> items) {
        int row = menu.getRowIndexForScroll(scrollOffs);
        menu.items.clear();
        menu.items.addAll(items);
        scrollOffs = menu.getScrollForRowIndex(row);
        menu.scrollTo(scrollOffs);
    }

    private int tabX(int index) {
        return leftPos + index * TAB_SPACING;
    }

    private int tabY() {
        return topPos - 28;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        List<CreativeModeTab> tabs = tabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (isOverTab(i, mouseX, mouseY)) {
                graphics.setTooltipForNextFrame(font, tabs.get(i).getDisplayName(), mouseX, mouseY);
            }
        }
        extractTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        List<CreativeModeTab> tabs = tabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i) != selectedTab) {
                extractTab(graphics, i, tabs.get(i));
            }
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, 256, 256);
        int scrollerY = topPos + SCROLLER_Y + (int) ((SCROLLER_HEIGHT - 17) * scrollOffs);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, menu.canScroll() ? SCROLLER : SCROLLER_DISABLED,
            leftPos + SCROLLER_X, scrollerY, 12, 15);
        int selected = tabs.indexOf(selectedTab);
        if (selected >= 0) {
            extractTab(graphics, selected, selectedTab);
        }
    }

    private void extractTab(GuiGraphicsExtractor graphics, int index, CreativeModeTab tab) {
        int x = tabX(index);
        int y = tabY();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, tab == selectedTab ? TAB_SELECTED : TAB_UNSELECTED, x, y, TAB_WIDTH, TAB_HEIGHT);
        graphics.item(tab.getIconItem(), x + 5, y + 9);
    }

    private boolean isOverTab(int index, double mouseX, double mouseY) {
        int x = tabX(index);
        int y = tabY();
        return mouseX >= x && mouseX < x + TAB_WIDTH && mouseY >= y && mouseY < y + TAB_HEIGHT;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (selectedTab != null && selectedTab.showTitle()) {
            graphics.text(font, selectedTab.getDisplayName(), 8, 6, 0xFF404040, false);
        }
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        boolean onTabs = mouseY >= top - 28 && mouseY < top;
        return !onTabs && super.hasClickedOutside(mouseX, mouseY, left, top);
    }

    /** A left click on a tab selects it; other clicks go to the slots. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            List<CreativeModeTab> tabs = tabs();
            for (int i = 0; i < tabs.size(); i++) {
                if (isOverTab(i, event.x(), event.y())) {
                    selectTab(tabs.get(i));
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        if (!menu.canScroll()) {
            return false;
        }
        scrollOffs = menu.subtractInputFromScroll(scrollOffs, scrollY);
        menu.scrollTo(scrollOffs);
        return true;
    }

    /** Kept here as in the host (where it also ends dragging the scroller). */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(event);
    }

    /** Kept here as in the host (where it also types into the search tab's field, which the stand-in has not). */
    @Override
    public boolean keyPressed(KeyEvent event) {
        return super.keyPressed(event);
    }

    /** Kept here as in the host (where the search tab adds the tabs holding the item). */
    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return super.getTooltipFromContainerItem(stack);
    }

    /**
     * A click in creative: on the grid, the item is copied to the cursor (one click adds one more of the same, shift
     * or the middle button a full stack, a number key puts a full stack in that hotbar slot); outside the panel the
     * stack on the cursor is thrown; on the hotbar the click is an ordinary one and the slot's new stack goes to the
     * server.
     */
    @Override
    protected void slotClicked(@Nullable Slot slot, int slotId, int button, ContainerInput input) {
        LocalPlayer player = minecraft.player;
        boolean quickMove = input == ContainerInput.QUICK_MOVE;
        if (slot == null) {
            ItemStack carried = menu.getCarried();
            if (slotId == AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && !carried.isEmpty()) {
                ItemStack thrown = button == 0 ? carried : carried.split(1);
                if (button == 0) {
                    menu.setCarried(ItemStack.EMPTY);
                }
                minecraft.gameMode.handleCreativeModeItemDrop(thrown);
            }
            return;
        }
        if (!slot.mayPickup(player)) {
            return;
        }
        if (slot.container == CONTAINER) {
            ItemStack carried = menu.getCarried();
            ItemStack item = slot.getItem();
            if (input == ContainerInput.SWAP) {
                if (!item.isEmpty()) {
                    ItemStack full = item.copyWithCount(item.getMaxStackSize());
                    player.getInventory().setItem(button, full);
                    minecraft.gameMode.handleCreativeModeItemAdd(full, InventoryMenu.USE_ROW_SLOT_START + button);
                }
            } else if (input == ContainerInput.CLONE) {
                if (carried.isEmpty() && slot.hasItem()) {
                    menu.setCarried(item.copyWithCount(item.getMaxStackSize()));
                }
            } else if (!carried.isEmpty() && !item.isEmpty() && ItemStack.isSameItemSameComponents(carried, item)) {
                if (button == 0) {
                    if (quickMove) {
                        carried.setCount(carried.getMaxStackSize());
                    } else if (carried.getCount() < carried.getMaxStackSize()) {
                        carried.grow(1);
                    }
                } else {
                    carried.shrink(1);
                }
            } else if (!item.isEmpty() && carried.isEmpty()) {
                menu.setCarried(item.copyWithCount(quickMove ? item.getMaxStackSize() : item.getCount()));
            } else if (button == 0) {
                menu.setCarried(ItemStack.EMPTY);
            } else if (!carried.isEmpty()) {
                carried.shrink(1);
            }
            return;
        }
        menu.clicked(slot.index, button, input, player);
        int hotbar = slot.getContainerSlot();
        minecraft.gameMode.handleCreativeModeItemAdd(slot.getItem(), InventoryMenu.USE_ROW_SLOT_START + hotbar);
    }

    /** The menu of the creative inventory: the 9 by 5 grid over the tab's items, then the player's hotbar. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        public final NonNullList<ItemStack> items = NonNullList.create();

        public ItemPickerMenu(Player player) {
            super(null, 0);
            Inventory inventory = player.getInventory();
            for (int row = 0; row < NUM_ROWS; row++) {
                for (int col = 0; col < NUM_COLS; col++) {
                    addSlot(new Slot(CONTAINER, row * NUM_COLS + col, 9 + col * 18, 18 + row * 18));
                }
            }
            for (int col = 0; col < NUM_COLS; col++) {
                addSlot(new Slot(inventory, col, 9 + col * 18, 112));
            }
            scrollTo(0.0F);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        private int calculateRowCount() {
            return (items.size() + NUM_COLS - 1) / NUM_COLS - NUM_ROWS;
        }

        protected int getRowIndexForScroll(float scroll) {
            return Math.max((int) (scroll * calculateRowCount() + 0.5), 0);
        }

        protected float getScrollForRowIndex(int row) {
            return Mth.clamp(row / (float) calculateRowCount(), 0.0F, 1.0F);
        }

        protected float subtractInputFromScroll(float scroll, double input) {
            return Mth.clamp(scroll - (float) (input / calculateRowCount()), 0.0F, 1.0F);
        }

        /** Fills the grid from the row the scroll position points at. */
        public void scrollTo(float position) {
            int first = getRowIndexForScroll(position);
            for (int row = 0; row < NUM_ROWS; row++) {
                for (int col = 0; col < NUM_COLS; col++) {
                    int index = col + (row + first) * NUM_COLS;
                    CONTAINER.setItem(col + row * NUM_COLS, index >= 0 && index < items.size() ? items.get(index) : ItemStack.EMPTY);
                }
            }
        }

        public boolean canScroll() {
            return items.size() > NUM_ROWS * NUM_COLS;
        }

        /** Shift on the hotbar empties the slot. */
        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            if (index >= slots.size() - NUM_COLS && index < slots.size()) {
                Slot slot = slots.get(index);
                if (slot.hasItem()) {
                    slot.setByPlayer(ItemStack.EMPTY);
                }
            }
            return ItemStack.EMPTY;
        }
    }
}
