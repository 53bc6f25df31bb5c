/*
 * Makes the creative inventory screen show a filtered, folded item grid on category tabs, with a
 * sub-tab strip and a variant chooser panel, and routes clicks, releases, wheel turns, keys and
 * tooltips to them. Every grid rebuild goes through decocraft$foldGroups or decocraft$foldOnOpen,
 * which run CreativeSubTabs.filter first and CreativeVariantGroups.fold second. The chooser lives
 * in the static VariantPanel and is anchored to a grid slot, so each path that replaces the grid
 * contents closes it first. The decocraft$panelPress flag pairs a press consumed here with its
 * release. Input hooks run at HEAD and only cancel when they handle the event; otherwise vanilla
 * proceeds.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.InputConstants;
import com.lanvorio.decocraft.client.screens.CreativeGridOverlay;
import com.lanvorio.decocraft.client.screens.CreativeSubTabs;
import com.lanvorio.decocraft.client.screens.CreativeVariantGroups;
import com.lanvorio.decocraft.client.screens.VariantPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Folds variant groups in the creative items grid of category tabs and adds
 * sub-tabs; right-clicking a folded group opens a chooser panel listing every
 * member.
 */
@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeVariantGroupsMixin implements CreativeGridOverlay {

    /**
     * Vanilla's current tab, read to decide whether folding applies and passed to CreativeSubTabs
     * as the tab whose sub-tabs are shown.
     */
    @Shadow
    private static CreativeModeTab selectedTab;

    /**
     * Container behind the creative grid slots; comparing slot.container against it is how grid
     * slots are told apart from player inventory slots.
     */
    @Shadow
    @Final
    private static SimpleContainer CONTAINER;

    /**
     * Vanilla grid scroll position; reset to 0 on a sub-tab change and restored after a fold
     * toggle.
     */
    @Shadow
    private float scrollOffs;

    /**
     * Calls run the screen's real method, whose argument decocraft$foldGroups rewrites at HEAD, so
     * callers here pass unfiltered display items.
     */
    @Shadow
    private void refreshCurrentTabContents(Collection<ItemStack> items) {
        throw new AssertionError("mixin");
    }

    /**
     * Calls reach the screen's own slot handling, including decocraft$toggleGroup at its head, so
     * a click made here is treated like a real grid click.
     */
    @Shadow
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        throw new AssertionError("mixin");
    }

    /** Folding, sub-tabs and the chooser only apply to category tabs. */
    @Unique
    private boolean decocraft$inCategory() {
        return selectedTab != null && selectedTab.getType() == CreativeModeTab.Type.CATEGORY;
    }

    /**
     * Replaces the items argument at HEAD, so every refresh shows the selected sub-tab's items
     * with groups folded; filtering runs before folding so fold only sees that sub-tab's items.
     * The panel is closed because its anchor slot is about to hold different items.
     */
    @ModifyVariable(method = "refreshCurrentTabContents", at = @At("HEAD"), argsOnly = true, require = 0)
    private Collection<ItemStack> decocraft$foldGroups(Collection<ItemStack> items) {
        VariantPanel.close();
        return CreativeVariantGroups.fold(CreativeSubTabs.filter(selectedTab, items));
    }

    /** Filters and folds a category tab's items when the tab is selected. */
    @WrapOperation(method = "selectTab", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/CreativeModeTab;getDisplayItems()Ljava/util/Collection;"),
            require = 0)
    private Collection<ItemStack> decocraft$foldOnOpen(CreativeModeTab tab,
            Operation<Collection<ItemStack>> original) {
        // Selecting any tab replaces the grid, so an open chooser is closed even when the new tab
        // isn't a category.
        VariantPanel.close();
        var items = original.call(tab);
        // Tabs of any type other than CATEGORY keep vanilla's item list untouched.
        return tab.getType() == CreativeModeTab.Type.CATEGORY
                ? CreativeVariantGroups.fold(CreativeSubTabs.filter(tab, items)) : items;
    }

    /**
     * Sub-tabs are drawn before the panel so the panel paints over them where they overlap.
     */
    @Override
    public void decocraft$drawOverGrid(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (decocraft$inCategory()) {
            var self = (AbstractContainerScreenAccessor) this;
            CreativeSubTabs.draw(g, Minecraft.getInstance().font, selectedTab,
                    self.decocraft$leftPos(), self.decocraft$topPos(), ((Screen) (Object) this).height,
                    mouseX, mouseY);
        }
        // Runs every frame, so switching to a non-category tab closes the chooser on the next
        // draw.
        if (!decocraft$inCategory()) {
            VariantPanel.close();
            return;
        }
        // Hover state is updated from the current mouse position before drawing so the highlighted
        // piece matches this frame.
        VariantPanel.update(mouseX, mouseY);
        VariantPanel.draw(g, Minecraft.getInstance().font, mouseX, mouseY);
    }

    /**
     * Shows the newly picked sub-tab from the top; the refresh passes through
     * decocraft$foldGroups, which applies the new sub-tab filter.
     */
    @Unique
    private void decocraft$showSubTab() {
        VariantPanel.close();
        scrollOffs = 0f;
        refreshCurrentTabContents(selectedTab.getDisplayItems());
    }

    /** Tabs with sub-tabs don't show their title. */
    @WrapOperation(method = "extractLabels", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/CreativeModeTab;showTitle()Z"), require = 0)
    private boolean decocraft$titleOrSubTabs(CreativeModeTab tab,
            Operation<Boolean> original) {
        // The title is drawn only when vanilla would draw it and the tab has no sub-tabs.
        return original.call(tab) && !CreativeSubTabs.has(tab);
    }

    /** Set when a press was consumed here, so the matching release is swallowed too. */
    @Unique
    private boolean decocraft$panelPress;

    /**
     * Order: sub-tabs, then a click outside the panel (which may close it), then a click on a
     * panel piece. Setting a return value cancels vanilla's mouseClicked.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$panelClick(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick,
            CallbackInfoReturnable<Boolean> ret) {
        var self = (AbstractContainerScreenAccessor) this;
        // Sub-tabs get the click first, unless it lands on the open chooser panel.
        var sub = decocraft$inCategory() && !VariantPanel.inside(event.x(), event.y())
                ? CreativeSubTabs.click(selectedTab, Minecraft.getInstance().font,
                        event.x(), event.y(), self.decocraft$leftPos(),
                        self.decocraft$topPos(), ((Screen) (Object) this).height)
                : CreativeSubTabs.Click.NONE;
        // Any non-NONE result consumes the click; only PICKED changes which sub-tab is shown, so
        // only it rebuilds the grid.
        if (sub != CreativeSubTabs.Click.NONE) {
            if (sub == CreativeSubTabs.Click.PICKED) {
                decocraft$showSubTab();
            }
            // Marked so decocraft$panelRelease also swallows the matching release.
            decocraft$panelPress = true;
            ret.setReturnValue(true);
            return;
        }
        // Clicks outside the panel are not consumed, so vanilla still handles them.
        if (!VariantPanel.inside(event.x(), event.y())) {
            // A right-click on the anchor is left to slotClicked, which
            // toggles the panel itself.
            if (VariantPanel.open()
                    && (event.button() != InputConstants.MOUSE_BUTTON_RIGHT
                        || ((AbstractContainerScreenAccessor) this)
                                .decocraft$hoveredSlot() != VariantPanel.anchor())) {
                VariantPanel.close();
            }
            return;
        }
        // A click inside the panel is consumed even when it hits no piece, so it never reaches the
        // grid slot under the panel.
        ret.setReturnValue(true);
        decocraft$panelPress = true;
        var anchor = VariantPanel.anchor();
        // Index into the anchor's group members; negative means the click hit no piece.
        int piece = VariantPanel.click(event.x(), event.y());
        if (piece < 0 || anchor == null) {
            return;
        }
        var shown = anchor.getItem();
        var members = CreativeVariantGroups.members(shown);
        // Guards against a panel index past the end of the member list currently returned for the
        // shown item.
        if (piece >= members.size()) {
            return;
        }
        // Shift sends a full stack to the hotbar instead of putting the member on the cursor.
        if (Minecraft.getInstance().hasShiftDown()) {
            decocraft$toHotbar(members.get(piece));
            return;
        }
        // The slot holds the chosen member only for this one click, then
        // gets the shown item back.
        CONTAINER.setItem(anchor.getContainerSlot(), members.get(piece));
        try {
            // Button 0 with PICKUP is vanilla's left-click pickup, so the cursor gets the chosen
            // member; decocraft$toggleGroup returns early for it because it only acts on button 1.
            // The finally block restores the shown item even if slotClicked throws.
            slotClicked(anchor, anchor.index, 0, ContainerInput.PICKUP);
        } finally {
            CONTAINER.setItem(anchor.getContainerSlot(), shown);
        }
        VariantPanel.close();
    }

    /** Puts a full stack of the chosen member into a suitable hotbar slot. */
    @Unique
    private static void decocraft$toHotbar(ItemStack piece) {
        // Without a player or game mode there is no inventory to fill and nothing to send the item
        // to.
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.gameMode == null) {
            return;
        }
        var inv = mc.player.getInventory();
        int slot = inv.getSuitableHotbarSlot();
        // Full stack of the member, e.g. 64 for an item whose max stack size is 64.
        var copy = piece.copyWithCount(piece.getMaxStackSize());
        // Set locally so the hotbar updates at once, then sent with menu slot 36 + slot, e.g.
        // hotbar slot 2 becomes menu slot 38.
        inv.setItem(slot, copy);
        // USE_ROW_SLOT_START (36) is the first hotbar slot in the standard inventory menu.
        mc.gameMode.handleCreativeModeItemAdd(copy, InventoryMenu.USE_ROW_SLOT_START + slot);
    }

    /**
     * Swallows exactly one release after a consumed press and clears the flag; with the flag unset
     * vanilla handles the release.
     */
    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$panelRelease(net.minecraft.client.input.MouseButtonEvent event,
            CallbackInfoReturnable<Boolean> ret) {
        if (decocraft$panelPress) {
            decocraft$panelPress = false;
            ret.setReturnValue(true);
        }
    }

    /** Right-click on a grouped grid item with an empty cursor: on a folded
     *  group without shift it opens or closes the chooser panel; otherwise
     *  it toggles the group between folded and unfolded and refreshes the
     *  grid, keeping the scroll position. */
    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$toggleGroup(Slot slot, int slotId, int button, ContainerInput type,
            CallbackInfo ci) {
        // Only right-clicks (button 1) on grid slots of a category tab, as a pickup or quick-move,
        // are considered; everything else falls through to vanilla.
        if (slot == null || slot.container != CONTAINER || button != 1
                || !decocraft$inCategory()
                || type != ContainerInput.PICKUP && type != ContainerInput.QUICK_MOVE) {
            return;
        }
        var stack = slot.getItem();
        // Items that belong to no group keep vanilla right-click behaviour.
        if (CreativeVariantGroups.groupOf(stack) == null) {
            return;
        }
        var menu = ((CreativeModeInventoryScreen) (Object) this).getMenu();
        // With an item on the cursor the right-click is left to vanilla.
        if (!menu.getCarried().isEmpty()) {
            return;
        }
        // Shift counts whether it arrives as a quick-move input or as the shift key held during a
        // pickup.
        boolean shift = type == ContainerInput.QUICK_MOVE
                || Minecraft.getInstance().hasShiftDown();
        // An unfolded group, or any group with shift, toggles its fold state; the panel is closed
        // because the grid is rebuilt.
        if (!CreativeVariantGroups.folded(stack) || shift) {
            VariantPanel.close();
            // When toggle reports no change, nothing is rebuilt and the click is not cancelled.
            if (!CreativeVariantGroups.toggle(stack)) {
                return;
            }
            // Keep the scroll position across the refresh.
            float keep = scrollOffs;
            refreshCurrentTabContents(selectedTab.getDisplayItems());
            // Both the screen's field and the menu's scroll are set back, so the scrollbar and the
            // visible rows agree after the rebuild.
            scrollOffs = keep;
            menu.scrollTo(keep);
            // Cancelled so the right-click does not also pick up items from the slot.
            ci.cancel();
            return;
        }
        // Same anchor again closes the panel; otherwise it opens at this slot.
        if (VariantPanel.open() && VariantPanel.anchor() == slot) {
            VariantPanel.close();
        } else {
            // openAt gets the screen origin and the GUI-scaled window size along with the anchor
            // slot and font.
            var self = (AbstractContainerScreenAccessor) this;
            var window = Minecraft.getInstance().getWindow();
            VariantPanel.openAt(slot, self.decocraft$leftPos(), self.decocraft$topPos(),
                    window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                    Minecraft.getInstance().font);
        }
        // Cancelled in both branches so opening or closing the chooser never also picks up the
        // item.
        ci.cancel();
    }

    /** Stages the hovered grid item while its tooltip is built; items off
     *  the grid clear the stage. */
    @Inject(method = "getTooltipFromContainerItem", at = @At("HEAD"), require = 0)
    private void decocraft$groupHintCard(ItemStack stack, CallbackInfoReturnable<List<Component>> ret) {
        // Runs before vanilla builds the tooltip; hovering anything off the grid stages null,
        // clearing the stage.
        var hovered = ((AbstractContainerScreenAccessor) this).decocraft$hoveredSlot();
        boolean grid = decocraft$inCategory() && hovered != null && hovered.container == CONTAINER;
        CreativeVariantGroups.stage(grid ? stack : null);
    }

    @Inject(method = "getTooltipFromContainerItem", at = @At("RETURN"), cancellable = true, require = 0)
    private void decocraft$groupHint(ItemStack stack, CallbackInfoReturnable<List<Component>> ret) {
        if (!decocraft$inCategory()) {
            return;
        }
        var hovered = ((AbstractContainerScreenAccessor) this).decocraft$hoveredSlot();
        if (hovered == null || hovered.container != CONTAINER) {
            return;
        }
        // The hint is appended only when there is one, vanilla returned a list, and
        // CreativeVariantGroups.staged reports nothing for this item.
        var hint = CreativeVariantGroups.hint(stack);
        if (hint.isEmpty() || ret.getReturnValue() == null
                || !CreativeVariantGroups.staged(stack.getItem()).isEmpty()) {
            return;
        }
        // Append the group hint below the tooltip lines.
        var lines = new ArrayList<>(ret.getReturnValue());
        lines.addAll(hint);
        ret.setReturnValue(lines);
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$panelScroll(double mouseX, double mouseY, double scrollX, double scrollY,
            CallbackInfoReturnable<Boolean> ret) {
        // While the sub-tab list is open it takes every wheel turn, whatever the pointer is over.
        if (CreativeSubTabs.listOpen()) {
            CreativeSubTabs.scrollList(scrollY);
            ret.setReturnValue(true);
            return;
        }
        var self = (AbstractContainerScreenAccessor) this;
        // The wheel switches sub-tabs only while the chooser is closed; a true result from scroll
        // means the sub-tab changed, so the grid is rebuilt.
        if (decocraft$inCategory() && !VariantPanel.open()
                && CreativeSubTabs.scroll(selectedTab, mouseX, mouseY,
                        scrollY, self.decocraft$leftPos(), self.decocraft$topPos())) {
            decocraft$showSubTab();
            ret.setReturnValue(true);
            return;
        }
        // A purely horizontal turn (scrollY 0) is ignored here.
        if (VariantPanel.open() && scrollY != 0d) {
            // The wheel turns the panel only over the panel or its anchor.
            boolean over = VariantPanel.inside(mouseX, mouseY)
                    || ((AbstractContainerScreenAccessor) this).decocraft$hoveredSlot()
                            == VariantPanel.anchor();
            if (over) {
                // Wheel up (positive scrollY) steps back one piece, wheel down steps forward.
                VariantPanel.turn(scrollY > 0 ? -1 : 1);
                ret.setReturnValue(true);
            }
            // With the panel open but the pointer elsewhere, the grid scrolls as usual.
            return;
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$panelKeys(net.minecraft.client.input.KeyEvent event,
            CallbackInfoReturnable<Boolean> ret) {
        // Escape closes the sub-tab list first, then the chooser on a later press, and only
        // reaches vanilla when neither is open.
        if (CreativeSubTabs.listOpen() && event.key() == InputConstants.KEY_ESCAPE) {
            CreativeSubTabs.closeList();
            ret.setReturnValue(true);
            return;
        }
        if (!VariantPanel.open()) {
            return;
        }
        if (event.key() == InputConstants.KEY_ESCAPE) {
            VariantPanel.close();
            ret.setReturnValue(true);
            return;
        }
        // Left and right arrows step through the chooser; any other key gives 0 and is left to
        // vanilla.
        int steps = switch (event.key()) {
            case InputConstants.KEY_LEFT -> -1;
            case InputConstants.KEY_RIGHT -> 1;
            default -> 0;
        };
        // The key is consumed only when turn reports it moved, so an unused arrow still reaches
        // vanilla.
        if (steps != 0 && VariantPanel.turn(steps)) {
            ret.setReturnValue(true);
        }
    }
}
