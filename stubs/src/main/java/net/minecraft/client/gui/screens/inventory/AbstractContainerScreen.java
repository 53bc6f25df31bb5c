// Stand-in of the host (Minecraft): the screen of an open menu: its panel, the slots with their items, the labels,
// the item on the cursor and the tooltip of the slot under the mouse. A click on a slot (or outside the panel, which
// drops the carried stack) goes to the game mode, which clicks the menu here and on the server.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    private static final int SLOT_SIZE = 16;
    private static final int LABEL_COLOR = 0xFF404040;
    private static final int SLOT_HIGHLIGHT = 0x80FFFFFF;

    protected int imageWidth;
    protected int imageHeight;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    @Nullable
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        this(menu, playerInventory, title, 176, 166);
    }

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    /** NeoForge's: where the panel's left edge is on the screen. */
    public int getGuiLeft() {
        return leftPos;
    }

    /** NeoForge's: where the panel's top edge is on the screen. */
    public int getGuiTop() {
        return topPos;
    }

    /** The panel and its contents, then the stack on the cursor; the tooltip is drawn by the screens that want one. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
        extractCarriedItem(graphics, mouseX, mouseY);
    }

    /** The background and widgets, then the slots' items and the labels, placed at the panel's corner. */
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        hoveredSlot = getHoveredSlot(mouseX, mouseY);
        extractSlots(graphics);
        if (hoveredSlot != null && hoveredSlot.isActive()) {
            graphics.fill(hoveredSlot.x, hoveredSlot.y, hoveredSlot.x + SLOT_SIZE, hoveredSlot.y + SLOT_SIZE, SLOT_HIGHLIGHT);
        }
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    protected void extractSlots(GuiGraphicsExtractor graphics) {
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                ItemStack stack = slot.getItem();
                graphics.item(stack, slot.x, slot.y, slot.x + slot.y * imageWidth);
                graphics.itemDecorations(font, stack, slot.x, slot.y);
            }
        }
    }

    /** The title and the player inventory's title, at their label places. */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, LABEL_COLOR, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL_COLOR, false);
    }

    protected void extractCarriedItem(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            graphics.nextStratum();
            graphics.item(carried, mouseX - 8, mouseY - 8);
            graphics.itemDecorations(font, carried, mouseX - 8, mouseY - 8);
        }
    }

    /** The tooltip of the stack in the slot under the mouse, while the cursor holds nothing. */
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
            ItemStack stack = hoveredSlot.getItem();
            graphics.setTooltipForNextFrame(font, getTooltipFromContainerItem(stack), stack.getItem().getTooltipImage(stack),
                mouseX, mouseY);
        }
    }

    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return getTooltipFromItem(minecraft, stack);
    }

    /** The active slot under the mouse, if any. */
    @Nullable
    protected Slot getHoveredSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot.x, slot.y, SLOT_SIZE, SLOT_SIZE, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    /** Whether the mouse is over the box at x, y of the panel (one pixel around it counts). */
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double relativeX = mouseX - leftPos;
        double relativeY = mouseY - topPos;
        return relativeX >= x - 1 && relativeX < x + width + 1 && relativeY >= y - 1 && relativeY < y + height + 1;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }

    /**
     * A click: a widget takes it first; otherwise a click on a slot picks up or puts down (shift: moves the stack
     * across; the middle button in creative: a full stack of it on the cursor), a click outside the panel drops the
     * stack on the cursor.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        int button = event.button();
        Slot slot = getHoveredSlot(event.x(), event.y());
        boolean outside = hasClickedOutside(event.x(), event.y(), leftPos, topPos);
        int slotId = slot != null ? slot.index : outside ? AbstractContainerMenu.SLOT_CLICKED_OUTSIDE : -1;
        if (slotId == -1) {
            return false;
        }
        ContainerInput input;
        if (button == 2) {
            if (slot == null || !slot.hasItem() || !menu.getCarried().isEmpty() || !minecraft.player.hasInfiniteMaterials()) {
                return true;
            }
            input = ContainerInput.CLONE;
        } else if (slot != null && minecraft.hasShiftDown()) {
            input = ContainerInput.QUICK_MOVE;
        } else {
            input = ContainerInput.PICKUP;
        }
        slotClicked(slot, slotId, button, input);
        return true;
    }

    /** Escape closes the menu; the number keys 1 to 9 swap the slot under the mouse with that hotbar slot. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        int hotbar = event.key() - '1';
        if (hotbar >= 0 && hotbar < Inventory.SELECTION_SIZE && hoveredSlot != null && menu.getCarried().isEmpty()) {
            slotClicked(hoveredSlot, hoveredSlot.index, hotbar, ContainerInput.SWAP);
            return true;
        }
        return false;
    }

    /** Clicks the menu through the game mode, which does it here and on the server. */
    protected void slotClicked(@Nullable Slot slot, int slotId, int button, ContainerInput input) {
        if (slot != null) {
            slotId = slot.index;
        }
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, input, minecraft.player);
    }

    @Override
    public void tick() {
        if (minecraft.player.isAlive() && !minecraft.player.isRemoved()) {
            containerTick();
        } else {
            minecraft.player.closeContainer();
        }
    }

    protected void containerTick() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Closing the screen closes the menu, here and on the server. */
    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void removed() {
        if (minecraft.player != null) {
            menu.removed(minecraft.player);
        }
    }
}
