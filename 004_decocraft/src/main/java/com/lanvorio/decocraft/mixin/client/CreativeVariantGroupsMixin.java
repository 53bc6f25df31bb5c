/*
 * Hooks the creative inventory screen wherever tab contents are built, drawn, clicked, scrolled,
 * keyed or tooltipped, and hands the work to CreativeVariantGroups, CreativeSubTabs and
 * VariantPanel, which keep their own static state. Contents always pass through
 * CreativeSubTabs.filter and then CreativeVariantGroups.fold, both on refresh and when a tab is
 * opened. Clicks go to the sub-tab controls first, then the variant panel, then vanilla. A press
 * consumed here sets decocraft$panelPress so that its release is swallowed as well. The panel is
 * closed whenever contents are rebuilt or the current tab is not a category tab.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.Window;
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
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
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
 * The creative inventory screen: in category tabs, variant groups are folded
 * into one icon, sub-tabs filter the contents, and a panel lets the player
 * pick a single variant of a folded group.
 *
 * <ul>
 *   <li>tab contents are built from the filtered, folded list,
 *   <li>right-clicking a folded icon opens its variant panel, shift expands
 *       or collapses the group in place,
 *   <li>the hover tooltip gets a hint line for grouped items.
 * </ul>
 *
 * All injections use {@code require = 0}, so a changed target degrades to
 * vanilla behaviour rather than a crash.
 */
@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeVariantGroupsMixin implements CreativeGridOverlay {

    /**
     * The screen's current tab; every hook checks it through decocraft$inCategory before touching
     * groups or sub-tabs.
     */
    @Shadow
    private static CreativeModeTab selectedTab;

    /**
     * The container behind the creative grid slots. A slot is part of the grid exactly when its
     * container is this one. The panel pick also writes into it briefly.
     */
    @Shadow
    @Final
    private static SimpleContainer CONTAINER;

    /**
     * The grid's scroll position. It is zeroed for a new sub-tab and saved around the refresh that
     * follows a group toggle.
     */
    @Shadow
    private float scrollOffs;

    @Shadow
    private void refreshCurrentTabContents(Collection<ItemStack> items) {
        throw new AssertionError("mixin");
    }

    @Shadow
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput type) {
        throw new AssertionError("mixin");
    }

    // only category tabs show a plain item list that can be folded
    @Unique
    private boolean decocraft$inCategory() {
        // A null selectedTab counts as not a category.
        return selectedTab != null && selectedTab.getType() == CreativeModeTab.Type.CATEGORY;
    }

    // Every content refresh filters by sub-tab and then folds the groups.
    @ModifyVariable(method = "refreshCurrentTabContents", at = @At("HEAD"), argsOnly = true, require = 0)
    private Collection<ItemStack> decocraft$foldGroups(Collection<ItemStack> items) {
        // Rebuilt contents can change what the anchor slot holds, so the panel is closed before
        // the list changes.
        VariantPanel.close();
        // Filtering runs before folding, so fold only sees the variants the current sub-tab keeps.
        return CreativeVariantGroups.fold(CreativeSubTabs.filter(selectedTab, items));
    }

    // Opening a tab reads getDisplayItems directly, so category tabs are
    // filtered and folded here as well.
    @WrapOperation(method = "selectTab", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/CreativeModeTab;getDisplayItems()Ljava/util/Collection;"),
            require = 0)
    private Collection<ItemStack> decocraft$foldOnOpen(CreativeModeTab tab, Operation<Collection<ItemStack>> original) {
        VariantPanel.close();
        Collection<ItemStack> candidates = original.call(tab);
        // Tabs of any other type get their display items back untouched.
        return tab.getType() == CreativeModeTab.Type.CATEGORY
                ? CreativeVariantGroups.fold(CreativeSubTabs.filter(tab, candidates))
                : candidates;
    }

    @Override
    public void decocraft$drawOverGrid(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The strip is drawn from the same left, top and screen-height values that
        // decocraft$panelClick passes to CreativeSubTabs.click, so the drawn controls and the
        // click areas line up.
        if (decocraft$inCategory()) {
            AbstractContainerScreenAccessor screen = (AbstractContainerScreenAccessor) (Object) this;
            CreativeSubTabs.draw(g, Minecraft.getInstance().font, selectedTab,
                    screen.decocraft$leftPos(), screen.decocraft$topPos(), ((Screen) (Object) this).height,
                    mouseX, mouseY);
        }
        // the panel only lives on category tabs
        if (!decocraft$inCategory()) {
            VariantPanel.close();
            return;
        }
        // The panel's state is updated from the mouse position every frame before it is drawn.
        VariantPanel.update(mouseX, mouseY);
        VariantPanel.draw(g, Minecraft.getInstance().font, mouseX, mouseY);
    }

    // Shows the contents of the newly chosen sub-tab from the top.
    @Unique
    private void decocraft$showSubTab() {
        VariantPanel.close();
        scrollOffs = 0.0F;
        // Goes through the shadowed refresh, so the newly picked sub-tab's filter and the folding
        // both apply.
        refreshCurrentTabContents(selectedTab.getDisplayItems());
    }

    @WrapOperation(method = "extractLabels", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/CreativeModeTab;showTitle()Z"), require = 0)
    private boolean decocraft$titleOrSubTabs(CreativeModeTab tab, Operation<Boolean> original) {
        // Only tabs without sub-tabs keep vanilla's title check; for a tab with sub-tabs the title
        // is never shown.
        return original.call(tab) && !CreativeSubTabs.has(tab);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$panelClick(MouseButtonEvent click, boolean doubled, CallbackInfoReturnable<Boolean> cir) {
        AbstractContainerScreenAccessor screen = (AbstractContainerScreenAccessor) (Object) this;
        // Sub-tab controls take the click first, unless it lands on the panel.
        CreativeSubTabs.Click taken = decocraft$inCategory() && !VariantPanel.inside(click.x(), click.y())
                ? CreativeSubTabs.click(selectedTab, Minecraft.getInstance().font, click.x(), click.y(),
                        screen.decocraft$leftPos(), screen.decocraft$topPos(), ((Screen) (Object) this).height)
                : CreativeSubTabs.Click.NONE;
        // PICKED means a sub-tab was chosen and the list must be rebuilt. Any other result that is
        // not NONE only consumed the click. In both cases the click is handled and its release is
        // swallowed.
        if (taken != CreativeSubTabs.Click.NONE) {
            if (taken == CreativeSubTabs.Click.PICKED) {
                decocraft$showSubTab();
            }
            decocraft$panelPress = true;
            cir.setReturnValue(true);
            return;
        }
        // Outside the panel, vanilla still receives the click after the optional close.
        if (!VariantPanel.inside(click.x(), click.y())) {
            // a click elsewhere closes the panel, except a right-click on its
            // own anchor slot, which the slot click handles as a toggle
            if (VariantPanel.open() && !(click.button() == 1
                    && ((AbstractContainerScreenAccessor) this).decocraft$hoveredSlot() == VariantPanel.anchor())) {
                VariantPanel.close();
            }
            return;
        }
        // From here on the click lies inside the panel, so vanilla never sees it, even when it
        // misses every variant cell.
        cir.setReturnValue(true);
        // the press was ours, so its release is swallowed too
        decocraft$panelPress = true;
        Slot anchor = VariantPanel.anchor();
        int index = VariantPanel.click(click.x(), click.y());
        // A negative index means no variant cell was hit; a null anchor leaves no slot to pick
        // from.
        if (index < 0 || anchor == null) {
            return;
        }
        ItemStack stack = anchor.getItem();
        List<ItemStack> variants = CreativeVariantGroups.members(stack);
        // Guards against a cell index past the group's member list, for example index 4 in a group
        // of four; such a click does nothing.
        if (index >= variants.size()) {
            return;
        }
        // With shift held, a full stack goes to the hotbar instead of onto the cursor, and the
        // panel stays open for further picks.
        if (Minecraft.getInstance().hasShiftDown()) {
            decocraft$toHotbar(variants.get(index));
            return;
        }
        // Put the chosen variant into the anchor slot so vanilla's pickup puts
        // it on the cursor, then restore the slot's own stack.
        CONTAINER.setItem(anchor.getContainerSlot(), variants.get(index));
        // The finally block restores the slot's own stack even if the vanilla click throws, so the
        // grid never keeps the chosen variant.
        try {
            slotClicked(anchor, anchor.index, 0, ContainerInput.PICKUP);
        } finally {
            CONTAINER.setItem(anchor.getContainerSlot(), stack);
        }
        VariantPanel.close();
    }

    @Unique
    private static void decocraft$toHotbar(ItemStack stack) {
        // a full stack goes into a hotbar slot and is sent as a creative item add
        Minecraft mc = Minecraft.getInstance();
        // Without a player or a game mode there is nowhere to put the stack, so nothing happens.
        if (mc.player == null || mc.gameMode == null) {
            return;
        }
        Inventory inventory = mc.player.getInventory();
        // The hotbar slot is chosen by getSuitableHotbarSlot, and whatever that slot held is
        // overwritten.
        int slot = inventory.getSuitableHotbarSlot();
        // The count becomes the item's maximum stack size, for example 64, whatever count the
        // variant stack had.
        ItemStack mastered = stack.copyWithCount(stack.getMaxStackSize());
        inventory.setItem(slot, mastered);
        // The game mode receives the same copy that was just placed in the local inventory.
        mc.gameMode.handleCreativeModeItemAdd(mastered, 36 + slot);
    }

    // Set when a press was handled here, so the matching release does not
    // reach vanilla.
    @Unique
    private boolean decocraft$panelPress;

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$panelRelease(MouseButtonEvent event, CallbackInfoReturnable<Boolean> cir) {
        // The flag is cleared on the first release after a handled press, so exactly one release
        // is swallowed.
        if (decocraft$panelPress) {
            decocraft$panelPress = false;
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$toggleGroup(Slot slot, int slotId, int button, ContainerInput type, CallbackInfo ci) {
        // Only right-clicks (button 1) on grid slots in a category tab, sent as plain or shift
        // pickups, are handled here; everything else stays vanilla.
        if (slot == null || slot.container != CONTAINER || button != 1
                || !decocraft$inCategory()
                || type != ContainerInput.PICKUP && type != ContainerInput.QUICK_MOVE) {
            return;
        }
        ItemStack stack = slot.getItem();
        // Stacks that belong to no group are left to vanilla.
        if (CreativeVariantGroups.groupOf(stack) == null) {
            return;
        }
        // with something on the cursor the click stays vanilla's
        if (!((CreativeModeInventoryScreen.ItemPickerMenu) (Object) ((CreativeModeInventoryScreen) (Object) this).getMenu())
                .getCarried().isEmpty()) {
            return;
        }
        // Shift counts whether it arrives as the QUICK_MOVE click type or is read from the live
        // key state.
        boolean shift = type == ContainerInput.QUICK_MOVE
                || Minecraft.getInstance().hasShiftDown();
        // Right-click on a folded group opens its panel; shift expands or
        // collapses the group in place instead.
        if (CreativeVariantGroups.folded(stack) && !shift) {
            // A second right-click on the same anchor closes the panel. This is the click that
            // decocraft$panelClick lets through without closing the panel.
            if (VariantPanel.open() && VariantPanel.anchor() == slot) {
                VariantPanel.close();
            } else {
                AbstractContainerScreenAccessor self = (AbstractContainerScreenAccessor) this;
                Window window = Minecraft.getInstance().getWindow();
                VariantPanel.openAt(slot, self.decocraft$leftPos(), self.decocraft$topPos(),
                        window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                        Minecraft.getInstance().font);
            }
            // Cancelled so that vanilla does not also pick up the folded icon.
            ci.cancel();
            return;
        }
        VariantPanel.close();
        // When toggle returns false the click is not cancelled, so vanilla handles it.
        if (!CreativeVariantGroups.toggle(stack)) {
            return;
        }
        // refreshCurrentTabContents resets the scroll, so the position is restored afterwards
        float keep = scrollOffs;
        refreshCurrentTabContents(selectedTab.getDisplayItems());
        scrollOffs = keep;
        ((CreativeModeInventoryScreen.ItemPickerMenu) (Object) ((CreativeModeInventoryScreen) (Object) this).getMenu())
                .scrollTo(keep);
        ci.cancel();
    }

    // Stages the hovered grid stack (or nothing) before the tooltip is built.
    @Inject(method = "getTooltipFromContainerItem", at = @At("HEAD"), require = 0)
    private void decocraft$groupHintCard(ItemStack itemStack, CallbackInfoReturnable<List<Component>> cir) {
        // This runs at the start of every tooltip build. It stages null for anything outside the
        // grid or outside a category tab, so only grid stacks are ever staged.
        Slot slot = ((AbstractContainerScreenAccessor) (Object) this).decocraft$hoveredSlot();
        boolean gridSlot = decocraft$inCategory() && slot != null && slot.container == CONTAINER;
        CreativeVariantGroups.stage(gridSlot ? itemStack : null);
    }

    @Inject(method = "getTooltipFromContainerItem", at = @At("RETURN"), cancellable = true, require = 0)
    private void decocraft$groupHint(ItemStack itemStack, CallbackInfoReturnable<List<Component>> cir) {
        if (!decocraft$inCategory()) {
            return;
        }
        Slot slot = ((AbstractContainerScreenAccessor) (Object) this).decocraft$hoveredSlot();
        // only items in the creative grid get the hint
        if (slot == null || slot.container != CONTAINER) {
            return;
        }
        List<Component> hint = CreativeVariantGroups.hint(itemStack);
        List<Component> lines = cir.getReturnValue();
        // An empty hint or a null tooltip list leaves the tooltip unchanged.
        if (hint.isEmpty() || lines == null) {
            return;
        }
        // If staged returns anything for this item, the hint is left off.
        if (!CreativeVariantGroups.staged(itemStack.getItem()).isEmpty()) {
            return;
        }
        // The lines are copied into a new list before the hint is appended, so the list vanilla
        // returned is never modified in place.
        List<Component> out = new ArrayList<>(lines);
        out.addAll(hint);
        cir.setReturnValue(out);
    }

    // The wheel scrolls an open sub-tab list, then switches sub-tabs, then
    // turns an open variant panel when hovering it or its anchor.
    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$panelScroll(double mouseX, double mouseY,
                                       double xScroll, double yScroll, CallbackInfoReturnable<Boolean> cir) {
        // An open sub-tab list takes all wheel input, wherever the mouse is.
        if (CreativeSubTabs.listOpen()) {
            CreativeSubTabs.scrollList(yScroll);
            cir.setReturnValue(true);
            return;
        }
        AbstractContainerScreenAccessor screen = (AbstractContainerScreenAccessor) this;
        // Wheel switching of sub-tabs is skipped while the panel is open, so the wheel then goes
        // to the panel instead.
        if (decocraft$inCategory() && !VariantPanel.open()
                && CreativeSubTabs.scroll(selectedTab, mouseX, mouseY, yScroll,
                        screen.decocraft$leftPos(), screen.decocraft$topPos())) {
            decocraft$showSubTab();
            cir.setReturnValue(true);
            return;
        }
        // A purely horizontal scroll (yScroll 0) falls through to vanilla.
        if (!VariantPanel.open() || yScroll == 0) {
            return;
        }
        boolean over = VariantPanel.inside(mouseX, mouseY)
                || ((AbstractContainerScreenAccessor) this).decocraft$hoveredSlot() == VariantPanel.anchor();
        if (over) {
            // scrolling up turns back
            VariantPanel.turn(yScroll > 0 ? -1 : 1);
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$panelKeys(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        // Escape (key 256) closes an open sub-tab list first, and closes the panel only when no
        // list is open.
        if (CreativeSubTabs.listOpen() && event.key() == 256) {
            CreativeSubTabs.closeList();
            cir.setReturnValue(true);
            return;
        }
        if (!VariantPanel.open()) {
            return;
        }
        if (event.key() == 256) {
            VariantPanel.close();
            cir.setReturnValue(true);
            return;
        }
        // The right and left arrow keys (262 and 263) turn the panel by one step in either
        // direction. The key counts as handled only when turn returns true.
        int steps = switch (event.key()) {
            case 262 -> 1;
            case 263 -> -1;
            default -> 0;
        };
        if (steps != 0 && VariantPanel.turn(steps)) {
            cir.setReturnValue(true);
        }
    }
}
