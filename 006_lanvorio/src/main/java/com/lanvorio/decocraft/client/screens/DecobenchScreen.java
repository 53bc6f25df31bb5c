/*
 * Client-side screen for the decobench container. It draws a textured panel with a scrollable item
 * grid, three color gauges, a raw-material counter, a crafting toggle with a progress bar and a
 * search box. It also turns mouse and key input into packets sent through DecocraftPacketHandler
 * to the server. Shared state lives in the container f_97732_ (items, colors, crafting,
 * rawMaterial), which this screen reads each frame and partly writes. A left press records the
 * control hit in currentButton, and m_181908_ repeats scrolling while it stays held. All scrolling
 * funnels through scrolled, and tab or search changes go through updateTab.
 */
package com.lanvorio.decocraft.client.screens;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.common.containers.DecobenchContainer;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.client.CDecobenchClick;
import com.lanvorio.decocraft.network.client.CDecobenchCraft;
import com.lanvorio.decocraft.network.client.CDecobenchScroll;
import com.lanvorio.decocraft.network.client.CDecobenchSearch;
import com.lanvorio.decocraft.network.client.CDecobenchSelectTab;
import com.lanvorio.decocraft.utils.MapUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.PacketDistributor;

import org.apache.commons.lang3.StringUtils;

@OnlyIn(Dist.CLIENT)
public class DecobenchScreen extends AbstractContainerScreen<DecobenchContainer> {
    /**
     * Sheet holding the panel, the inventory strip and every sprite; all blits below treat it as
     * 256 by 256.
     */
    private static final ResourceLocation DECOBENCH_LOCATION = new ResourceLocation("decocraft", "gui/decobench.png");
    private static final ResourceLocation RAW_MATERIAL_LOCATION = new ResourceLocation("decocraft", "textures/item/raw_material.png");

    /**
     * Tab arrows: the left arrow is at x 48 and the right one 127 pixels further at x 175, both 9
     * by 9 at y 21; the tab name is centered between them.
     */
    private static final int TABS_LEFT = 48;
    private static final int TABS_HSPACING = 127;
    private static final int TABS_TOP = 21;
    private static final int TABS_WIDTH = 9;
    private static final int TABS_HEIGHT = 9;

    /**
     * Elevator layout: up arrow at y 39, track at 39+8=47 and 49 tall so it ends at 96, down arrow
     * at 39+57=96. The cursor starts at 39+9=48 and moves up to 42 pixels, so at the bottom it
     * spans 90 to 96, meeting the down arrow (9+42+6=57).
     */
    private static final int ELEV_LEFT = 185;
    private static final int ELEV_TOP = 39;
    private static final int ELEV_ARROW_WIDTH = 9;
    private static final int ELEV_ARROW_HEIGHT = 8;
    private static final int ELEV_MAIN_WIDTH = 9;
    private static final int ELEV_MAIN_HEIGHT = 49;
    private static final int ELEV_CURSOR_WIDTH = 9;
    private static final int ELEV_CURSOR_HEIGHT = 6;
    private static final int ELEV_ARROW_VSPACING = 57;
    private static final int ELEV_MAIN_VSPACING = 8;
    private static final int ELEV_CURSOR_VSPACING = 9;

    /**
     * Close button; the search toggle is drawn 18 pixels below it, at y 21, where SEARCH_TOP
     * places its hit box.
     */
    private final static int CLOSE_LEFT = 188;
    private final static int CLOSE_TOP = 3;
    private final static int CLOSE_WIDTH = 11;
    private final static int CLOSE_HEIGHT = 11;

    private final static int CRAFTING_LEFT = 51;
    private final static int CRAFTING_TOP = 120;
    private final static int CRAFTING_WIDTH = 24;
    private final static int CRAFTING_HEIGHT = 11;

    private final static int SEARCH_LEFT = 188;
    private final static int SEARCH_TOP = 21;
    private final static int SEARCH_WIDTH = 11;
    private final static int SEARCH_HEIGHT = 11;

    /**
     * Player inventory strip drawn directly under the 140-pixel panel, taken from texture row 141.
     */
    private final static int INVENTORY_TOP = 140;
    private final static int INVENTORY_WIDTH = 171;
    private final static int INVENTORY_HEIGHT = 29;

    /**
     * Three vertical gauges for red, green and blue, each 9 wide and 25 tall, starting at x 9, y
     * 54; the raw-material icon and crafting bar positions follow.
     */
    private final static int COLORS_LEFT = 9;
    private final static int COLORS_TOP = 54;
    private final static int COLORS_SPACING = 9;
    private final static int COLORS_HEIGHT = 25;
    private final static int RAW_MATERIAL_TOP = 107;
    private final static int RAW_MATERIAL_LEFT = 15;
    private final static int RAW_MATERIAL_WIDTH = 14;
    private final static int RAW_MATERIAL_HEIGTH = 16;
    private final static int CRAFTING_BAR_TOP = 122;
    private final static int CRAFTING_BAR_LEFT = 103;
    private final static int CRAFTING_BAR_WIDTH = 62;
    private final static int CRAFTING_BAR_HEIGHT = 7;

    /**
     * Full gauge height and full bar length in pixels, used to scale the container's color and
     * crafting values.
     */
    private final static float COLORS_MAX_HEIGHT = 25f;
    private final static float CRAFTING_MAX_LENGHT = 60f;

    /**
     * Tab names: "all" first, then the keys of GroupSelector.SELECT in the order MapUtil.sortByKey
     * yields; currentTab indexes this list and wraps at both ends.
     */
    private final List<String> tabs = new ArrayList<>();
    /**
     * Scroll position, clamped to 0..1 by scrolled; passed to the container and sent to the
     * server.
     */
    private float scrollOffset;

    /**
     * Control hit by the last left press; selects the pressed sprite, drives held-button scrolling
     * and is reset to NONE on left release.
     */
    private DecobenchScreen.Button currentButton = DecobenchScreen.Button.NONE;
    private boolean searchMode = false;
    private int currentTab = 0;
    private EditBox searchBox;
    /**
     * Saved when search mode is entered and restored when it is left.
     */
    private String prevTab = "all";
    /**
     * Cursor offset in pixels below its top position, scrollOffset times 42, so 0 to 42.
     */
    private int elevCurVSpacing = 0;
    /**
     * Slot last clicked in the item grid (slot id 11 or more); the blinking frame is drawn around
     * it and its stack is resent after each scroll.
     */
    private Slot lastSlotClicked;
    /**
     * Counts m_181908_ calls; every 10 the cursor frame's v coordinate alternates between 22 and
     * 44, giving a blink, and a grid click restarts the count.
     */
    private int cursorTimer = 0;
    private int[] cursorUV = {
        203, 22
    };
    /**
     * Same pattern for the crafting icon: every 5 calls while crafting[0] is non-zero its u
     * coordinate alternates between 203 and 222, and it snaps back to 203 when crafting[0] is 0.
     */
    private int craftTimer = 0;
    private int[] craftUV = {
        203, 66
    };

    /**
     * Sets f_97726_ and f_97727_ to 203 and 140, the same size m_7286_ blits for the panel, and
     * builds the tab list once per screen.
     */
    public DecobenchScreen(DecobenchContainer container, Inventory playerInventory, Component title) {
        super(container, playerInventory, title);
        this.f_97726_ = 203;
        this.f_97727_ = 140;

        tabs.add("all");
        MapUtil.sortByKey(GroupSelector.SELECT).forEach((key, value) -> this.tabs.add(key));
    }

    /**
     * Places the search box at panel offset (49, 21), 133 by 9, over the tab name area, so only
     * one of them is shown at a time. The m_94194_ flag set here is reapplied every frame in
     * m_6305_ from searchMode.
     */
    protected void m_7856_() {
        super.m_7856_();

        this.searchBox = new EditBox(this.f_96547_, this.f_97735_ + 49, this.f_97736_ + 21, 133, 9, MutableComponent
            .m_237204_(new TranslatableContents("itemGroup.search", new Object[] { null, new Object[0] })));
        this.searchBox.m_94199_(50);
        this.searchBox.m_94182_(true);
        this.searchBox.m_94194_(false);
        this.searchBox.m_94202_(16777215);
    }

    /**
     * Advances both animation timers and, while an elevator arrow or track part stays pressed,
     * scrolls one step per call: up for ELEV_UP and ELEV_MAIN_TOP, down for ELEV_DOWN and
     * ELEV_MAIN_BOTTOM.
     */
    public void m_181908_() {
        super.m_181908_();
        cursorTimer++;
        if (cursorTimer >= 10) {
            cursorTimer = 0;
            cursorUV[1] = cursorUV[1] == 22 ? 44 : 22;
        }
        if (this.f_97732_.crafting[0] == 0) {
            craftUV[0] = 203;
        } else {
            craftTimer++;
            if (craftTimer >= 5) {
                craftTimer = 0;
                craftUV[0] = craftUV[0] == 203 ? 222 : 203;
            }
        }
        // Scrolling repeats until m_6348_ resets currentButton to NONE; other values leave the
        // offset unchanged.
        switch (currentButton) {
            case ELEV_UP:
            case ELEV_MAIN_TOP:
                scrolled(1.0D);
                break;
            case ELEV_DOWN:
            case ELEV_MAIN_BOTTOM:
                scrolled(-1.0D);
                break;
        }
    }

    /**
     * Draws, in order, m_7333_, the inherited content, the fixed overlay sprites, and the pressed
     * variant over the control currentButton names. It then draws the dynamic parts, the search
     * box or tab label, and finally tooltips through m_7025_. Later blits cover earlier ones, so
     * this order decides what is visible.
     */
    public void m_6305_(PoseStack matrix, int x, int y, float partialTicks) {
        this.m_7333_(matrix);
        super.m_6305_(matrix, x, y, partialTicks);
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, DECOBENCH_LOCATION);

        this.m_93133_(matrix, f_97735_ + ELEV_LEFT, f_97736_ + ELEV_TOP, 229.0F, 0.0F, ELEV_ARROW_WIDTH, ELEV_ARROW_HEIGHT, 256, 256);
        this.m_93133_(matrix, f_97735_ + ELEV_LEFT, f_97736_ + ELEV_TOP + ELEV_ARROW_VSPACING, 229.0F, 8.0F, ELEV_ARROW_WIDTH, ELEV_ARROW_HEIGHT, 256, 256);
        this.m_93133_(matrix, f_97735_ + ELEV_LEFT, f_97736_ + ELEV_TOP + ELEV_MAIN_VSPACING, 247.0F, 0.0F, ELEV_MAIN_WIDTH, ELEV_MAIN_HEIGHT, 256, 256);
        this.m_93133_(matrix, f_97735_ + ELEV_LEFT, f_97736_ + ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing, 247.0F, 49.0F, ELEV_CURSOR_WIDTH, ELEV_CURSOR_HEIGHT, 256, 256);
        this.m_93133_(matrix, f_97735_ + CLOSE_LEFT, f_97736_ + CLOSE_TOP, 225.0F, 34.0F, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);
        this.m_93133_(matrix, f_97735_ + CRAFTING_LEFT, f_97736_ + CRAFTING_TOP, 205.0F, 0.0F, CRAFTING_WIDTH, CRAFTING_HEIGHT, 256, 256);
        this.m_93133_(matrix, f_97735_ + CLOSE_LEFT, f_97736_ + CLOSE_TOP + 18, 225.0F, 45.0F, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);
        // In search mode the toggle gets its active sprite and the tab arrows are not drawn.
        if (this.searchMode) {
            this.m_93133_(matrix, f_97735_ + CLOSE_LEFT, f_97736_ + CLOSE_TOP + 18, 236.0F, 45.0F, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);
        }
        else {
            this.m_93133_(matrix, f_97735_ + TABS_LEFT, f_97736_ + TABS_TOP, 229.0F, 16.0F, TABS_WIDTH, TABS_HEIGHT, 256, 256);
            this.m_93133_(matrix, f_97735_ + TABS_LEFT + TABS_HSPACING, f_97736_ + TABS_TOP, 229.0F, 25.0F, TABS_WIDTH, TABS_HEIGHT, 256, 256);
        }
        switch (currentButton) {
            case ELEV_UP:
                this.m_93133_(matrix, f_97735_ + ELEV_LEFT, f_97736_ + ELEV_TOP, 238.0F, 0.0F, ELEV_ARROW_WIDTH, ELEV_ARROW_HEIGHT, 256, 256);
                break;
            case ELEV_DOWN:
                this.m_93133_(matrix, f_97735_ + ELEV_LEFT, f_97736_ + ELEV_TOP + ELEV_ARROW_VSPACING, 238.0F, 8.0F, ELEV_ARROW_WIDTH, ELEV_ARROW_HEIGHT, 256, 256);
                break;
            case TABS_LEFT:
                this.m_93133_(matrix, f_97735_ + TABS_LEFT, f_97736_ + TABS_TOP, 238.0F, 16.0F, TABS_WIDTH, TABS_HEIGHT, 256, 256);
                break;
            case TABS_RIGHT:
                this.m_93133_(matrix, f_97735_ + TABS_LEFT + TABS_HSPACING, f_97736_ + TABS_TOP, 238.0F, 25.0F, TABS_WIDTH, TABS_HEIGHT, 256, 256);
                break;
            case ELEV_CURSOR:
                this.m_93133_(matrix, f_97735_ + ELEV_LEFT, f_97736_ + ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing, 247.0F, 55.0F, ELEV_CURSOR_WIDTH, ELEV_CURSOR_HEIGHT, 256, 256);
                break;
            case CLOSE:
                this.m_93133_(matrix, f_97735_ + CLOSE_LEFT, f_97736_ + CLOSE_TOP, 236.0F, 34.0F, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);
                break;
            default:
        }
        // Crafting icon whose u coordinate is animated by m_181908_.
        this.m_93133_(matrix, f_97735_ + 83, f_97736_ + CRAFTING_TOP, craftUV[0], craftUV[1], 17, 13, 256, 256);

        // Gauge tops: the empty part is 25 minus value/256 of 25, rounded up. For red 128: 25 -
        // 12.5 = 12.5, ceil 13, so red fills from y 54+13 to 79, 12 pixels; 0 gives an empty bar
        // and 256 a full one.
        int[] colorsDisplay = new int[]{
            (int) Math.ceil(COLORS_MAX_HEIGHT - (this.f_97732_.colors[0] / 256f) * COLORS_MAX_HEIGHT),
            (int) Math.ceil(COLORS_MAX_HEIGHT - (this.f_97732_.colors[1] / 256f) * COLORS_MAX_HEIGHT),
            (int) Math.ceil(COLORS_MAX_HEIGHT - (this.f_97732_.colors[2] / 256f) * COLORS_MAX_HEIGHT)
        };
        this.m_93179_(matrix, f_97735_ + COLORS_LEFT, f_97736_ + COLORS_TOP + colorsDisplay[0], f_97735_ + COLORS_LEFT + COLORS_SPACING,
            f_97736_ + COLORS_TOP + COLORS_HEIGHT, 0xffff0000, 0xffff0000);
        this.m_93179_(matrix, f_97735_ + COLORS_LEFT + COLORS_SPACING, f_97736_ + COLORS_TOP + colorsDisplay[1],
            f_97735_ + COLORS_LEFT + 2 * COLORS_SPACING, f_97736_ + COLORS_TOP + COLORS_HEIGHT, 0xff00ff00, 0xff00ff00);
        this.m_93179_(matrix, f_97735_ + COLORS_LEFT + 2 * COLORS_SPACING, f_97736_ + COLORS_TOP + colorsDisplay[2],
            f_97735_ + COLORS_LEFT + 3 * COLORS_SPACING, f_97736_ + COLORS_TOP + COLORS_HEIGHT, 0xff0000ff, 0xff0000ff);

        // A 30 by 33 sprite covering the gauge area, drawn after the fills so it overlays them.
        this.m_93133_(matrix, f_97735_ + 7, f_97736_ + 53, 203.0F, 108.0F, 30, 33, 256, 256);
        // Selection frame, 22 pixels square, offset 5 left and 2 up from the slot position so it
        // surrounds the item; cursorUV makes it blink.
        if (lastSlotClicked != null) {
            this.m_93133_(matrix, f_97735_ + lastSlotClicked.f_40220_ - 5, f_97736_ + lastSlotClicked.f_40221_ - 2, cursorUV[0], cursorUV[1], 22, 22, 256, 256);
        }

        // Progress is crafting[1] out of 40 scaled to 60 pixels, so 20 fills ceil(20/40*60) = 30.
        // The fill is drawn before the bar sprite, so the sprite outlines it.
        if (this.f_97732_.crafting[0] == 1) {
            this.m_93133_(matrix, f_97735_ + CRAFTING_LEFT, f_97736_ + CRAFTING_TOP, 205.0F, 11.0F, CRAFTING_WIDTH, CRAFTING_HEIGHT, 256, 256);
            int crafting = (int) Math.ceil((this.f_97732_.crafting[1] / 40f) * CRAFTING_MAX_LENGHT);
            m_93179_(matrix, f_97735_ + CRAFTING_BAR_LEFT + 1, f_97736_ + CRAFTING_BAR_TOP + 1, f_97735_ + CRAFTING_BAR_LEFT + 1 + crafting,
                f_97736_ + CRAFTING_BAR_TOP + 6, 0xffffff00, 0xffffff00);
            this.m_93133_(matrix, f_97735_ + CRAFTING_BAR_LEFT, f_97736_ + CRAFTING_BAR_TOP, 171.0F, 141.0F, CRAFTING_BAR_WIDTH, CRAFTING_BAR_HEIGHT, 256, 256);
        }
        // The count is centered under its icon: icon left plus half the 14-pixel width, minus half
        // the text width.
        if (this.f_97732_.rawMaterial[0] > 0) {
            this.m_93133_(matrix, f_97735_ + RAW_MATERIAL_LEFT, f_97736_ + RAW_MATERIAL_TOP, 203.0F, 92.0F, RAW_MATERIAL_WIDTH, RAW_MATERIAL_HEIGTH, 256, 256);
            String msg = String.valueOf(this.f_97732_.rawMaterial[0]);
            this.f_96547_.m_92883_(matrix, msg, f_97735_ + RAW_MATERIAL_LEFT + RAW_MATERIAL_WIDTH / 2f - this.f_96547_.m_92895_(msg) / 2f, f_97736_ + RAW_MATERIAL_TOP + RAW_MATERIAL_HEIGTH, 16777215);
        }
        // Box visibility and the label are set again every frame, so flipping searchMode alone
        // switches between them.
        if (searchMode) {
            searchBox.m_94194_(true);
            searchBox.m_94190_(false);
            searchBox.m_94178_(true);
            searchBox.m_6305_(matrix, x, y, partialTicks);
        }
        else {
            searchBox.m_94194_(false);
            searchBox.m_94190_(true);
            searchBox.m_94178_(false);
            // The name is centered between the arrows: 48+9+(127-9)/2 = 116, minus half the text
            // width.
            String tab = StringUtils.capitalize(tabs.get(currentTab));
            this.f_96547_.m_92883_(matrix, tab, this.f_97735_ + TABS_LEFT + TABS_WIDTH + (TABS_HSPACING - TABS_WIDTH) / 2f - this.f_96547_.m_92895_(tab) / 2f, this.f_97736_ + TABS_TOP, 11579568);
        }

        this.m_7025_(matrix, x, y);
    }

    /**
     * Tooltip priority: hovered slot stack first, then the gauge area with each channel value,
     * then the raw material icon with its count. The first branch needs the stack reached through
     * f_96541_ to pass m_41619_, and f_97734_ to be non-null and pass m_6657_.
     */
    protected void m_7025_(PoseStack matrix, int x, int y) {
        if (this.f_96541_.f_91074_.f_36095_.m_142621_().m_41619_() && this.f_97734_ != null && this.f_97734_.m_6657_()) {
            this.m_6057_(matrix, this.f_97734_.m_7993_(), x, y);
        }
        else if (x >= f_97735_ + 9 && x <= f_97735_ + 9 + COLORS_SPACING * 3 && y >= f_97736_ + COLORS_TOP && y <= f_97736_ + COLORS_TOP + COLORS_HEIGHT) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(MutableComponent.m_237204_(new TranslatableContents(String.format("§cRed§r: §c%d§r", this.f_97732_.colors[0]))));
            tooltip.add(MutableComponent.m_237204_(new TranslatableContents(String.format("§2Green§r: §2%d§r", this.f_97732_.colors[1]))));
            tooltip.add(MutableComponent.m_237204_(new TranslatableContents(String.format("§9Blue§r: §9%d§r", this.f_97732_.colors[2]))));
            this.m_96597_(matrix, tooltip, x, y);
        }
        else if (x >= f_97735_ + RAW_MATERIAL_LEFT && x <= f_97735_ + RAW_MATERIAL_LEFT + RAW_MATERIAL_WIDTH && y >= f_97736_ + RAW_MATERIAL_TOP && y <= f_97736_ + RAW_MATERIAL_TOP + RAW_MATERIAL_HEIGTH) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(MutableComponent.m_237204_(new TranslatableContents(String.format("Materials: %d", this.f_97732_.rawMaterial[0]))));
            this.m_96597_(matrix, tooltip, x, y);
        }
    }

    /**
     * Builds the stack's tooltip, advanced when the f_92125_ option is set; a DecoBlockItem also
     * gets a blank line, its red, green and blue values and its material count.
     */
    protected void m_6057_(PoseStack matrix, ItemStack itemStack, int x, int y) {
        List<Component> tooltip = itemStack.m_41651_(this.f_96541_.f_91074_, this.f_96541_.f_91066_.f_92125_ ? TooltipFlag.Default.ADVANCED
            : TooltipFlag.Default.NORMAL);
        if (itemStack.m_41720_() instanceof DecoBlockItem) {
            DecoBlockItem blockItem = (DecoBlockItem) itemStack.m_41720_();
            tooltip.add(MutableComponent.m_237204_(new TranslatableContents("")));
            tooltip.add(MutableComponent.m_237204_(new TranslatableContents(String.format("§cR§2G§9B§r: §c%d §2%d §9%d§r",
                blockItem.getRed(), blockItem.getGreen(), blockItem.getBlue()))));
            tooltip.add(MutableComponent.m_237204_(new TranslatableContents(String.format("Materials: %d", blockItem.getMaterial()))));
        }
        this.m_96597_(matrix, tooltip, x, y);
    }

    /**
     * Empty override, so the inherited drawing for this step does nothing here.
     */
    protected void m_7027_(PoseStack matrix, int x, int y) {
    }

    /**
     * Binds the bench texture and blits the 203 by 140 panel from the texture origin. It then
     * blits the inventory strip centered horizontally, 203/2 - 171/2 = 101 - 85 = 16 pixels in,
     * just below the panel.
     */
    protected void m_7286_(PoseStack matrix, float partialTick, int x, int y) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, DECOBENCH_LOCATION);
        int left = this.f_97735_;
        int top = (this.f_96544_ - this.f_97727_) / 2;
        this.m_93228_(matrix, left, top, 0, 0, this.f_97726_, this.f_97727_);
        this.m_93228_(matrix, f_97735_ + f_97726_ / 2 - INVENTORY_WIDTH / 2, f_97736_ + INVENTORY_TOP, 0, 141, INVENTORY_WIDTH, INVENTORY_HEIGHT);
    }

    /**
     * Delegates to the container; gates wheel scrolling and the offset step in scrolled.
     */
    private boolean canScroll() {
        return this.f_97732_.canScroll();
    }

    @Override
    protected void m_6597_(@Nullable Slot slot, int slotId, int button, ClickType clickType) {
        if (slotId < 11) {
            super.m_6597_(slot, slotId, button, ClickType.PICKUP);
        }
        else {
            this.lastSlotClicked = slot;
            cursorTimer = 0;
            DecocraftPacketHandler.HANDLER.send(PacketDistributor.SERVER.noArg(), new CDecobenchClick(slot.m_7993_()));
        }
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (button == 0) {
            double relX = x - this.f_97735_;
            double relY = y - this.f_97736_;

            // Left arrow steps back and wraps from 0 to the last tab; the tab is loaded at offset
            // 0.
            if (relX >= TABS_LEFT && relX <= TABS_LEFT + TABS_WIDTH && relY >= TABS_TOP && relY <= TABS_TOP + TABS_HEIGHT) {
                currentButton = DecobenchScreen.Button.TABS_LEFT;
                currentTab--;
                if (currentTab < 0) {
                    currentTab = tabs.size() - 1;
                }
                updateTab(tabs.get(currentTab), 0);
            }
            else if (relX >= TABS_LEFT + TABS_HSPACING && relX <= TABS_LEFT + TABS_HSPACING + TABS_WIDTH && relY >= TABS_TOP && relY <= TABS_TOP + TABS_HEIGHT) {
                currentButton = DecobenchScreen.Button.TABS_RIGHT;
                currentTab++;
                if (currentTab >= tabs.size()) {
                    currentTab = 0;
                }
                updateTab(tabs.get(currentTab), 0);
            }
            else if (relX >= ELEV_LEFT && relX <= ELEV_LEFT + ELEV_ARROW_WIDTH && relY >= ELEV_TOP && relY <= ELEV_TOP + ELEV_ARROW_HEIGHT) {
                currentButton = DecobenchScreen.Button.ELEV_UP;
            }
            else if (relX >= ELEV_LEFT && relX <= ELEV_LEFT + ELEV_ARROW_WIDTH && relY >= ELEV_TOP + ELEV_ARROW_VSPACING && relY <= ELEV_TOP + ELEV_ARROW_VSPACING
                + ELEV_ARROW_HEIGHT) {
                currentButton = DecobenchScreen.Button.ELEV_DOWN;
            }
            else if (relX >= ELEV_LEFT + 1 && relX <= ELEV_LEFT + 1 + (ELEV_MAIN_WIDTH - 2) && relY >= ELEV_TOP + ELEV_CURSOR_VSPACING && relY <= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing) {
                currentButton = DecobenchScreen.Button.ELEV_MAIN_TOP;
            }
            else if (relX >= ELEV_LEFT + 1 && relX <= ELEV_LEFT + 1 + (ELEV_MAIN_WIDTH - 2) && relY >= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing + ELEV_CURSOR_HEIGHT
                && relY <= ELEV_TOP + ELEV_MAIN_VSPACING + ELEV_MAIN_HEIGHT) {
                currentButton = DecobenchScreen.Button.ELEV_MAIN_BOTTOM;
            }
            else if (relX >= ELEV_LEFT && relX <= ELEV_LEFT + ELEV_CURSOR_WIDTH && relY >= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing
                && relY <= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing + ELEV_CURSOR_HEIGHT) {
                currentButton = DecobenchScreen.Button.ELEV_CURSOR;
            }
            else if (relX >= CLOSE_LEFT && relX <= CLOSE_LEFT + CLOSE_WIDTH && relY >= CLOSE_TOP && relY <= CLOSE_TOP + CLOSE_HEIGHT) {
                currentButton = DecobenchScreen.Button.CLOSE;
                this.m_7379_();
            }
            else if (relX >= CRAFTING_LEFT && relX <= CRAFTING_LEFT + CRAFTING_WIDTH && relY >= CRAFTING_TOP && relY <= CRAFTING_TOP + CRAFTING_HEIGHT) {
                // Flips crafting[0] locally between 0 and 1 so the display switches at once, then
                // sends the new value.
                currentButton = DecobenchScreen.Button.CRAFTING;
                this.f_97732_.crafting[0] = this.f_97732_.crafting[0] == 0 ? 1 : 0;
                DecocraftPacketHandler.HANDLER.send(PacketDistributor.SERVER.noArg(), new CDecobenchCraft(this.f_97732_.crafting[0]));
            }
            else if (relX >= SEARCH_LEFT && relX <= SEARCH_LEFT + SEARCH_WIDTH && relY >= SEARCH_TOP && relY <= SEARCH_TOP + SEARCH_HEIGHT) {
                currentButton = DecobenchScreen.Button.SEARCH;
                if (searchMode) {
                    searchMode = false;
                    currentTab = tabs.indexOf(prevTab);
                    updateTab(prevTab, 0);
                }
                else {
                    searchMode = true;
                    prevTab = tabs.get(currentTab);
                    updateTab("all", 0);
                    DecocraftPacketHandler.HANDLER.send(PacketDistributor.SERVER.noArg(), new CDecobenchSearch(searchBox.m_94155_()));
                }
            }
            else {
                currentButton = DecobenchScreen.Button.NONE;
            }
        }
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Any left release clears currentButton, ending held scrolling and the pressed sprite.
        if (button == 0) {
            double relX = x - this.f_97735_;
            double relY = y - this.f_97736_;
            currentButton = DecobenchScreen.Button.NONE;
        }
        return super.m_6348_(x, y, button);
    }

    /**
     * Dragging with the left button while the cursor is held scrolls by twice the vertical drag,
     * negated because scrolled subtracts and dragging down must raise the offset.
     */
    public boolean m_7979_(double x, double y, int clickedMouseButton, double scrollDeltaX, double scrollDeltaY) {
        if (clickedMouseButton == 0) {
            if (currentButton == DecobenchScreen.Button.ELEV_CURSOR) {
                scrolled(-scrollDeltaY * 2);
            }
        }
        return super.m_7979_(x, y, clickedMouseButton, scrollDeltaX, scrollDeltaY);
    }

    /**
     * Returns false without scrolling when the container cannot scroll, otherwise scrolls and
     * consumes the event.
     */
    public boolean m_6050_(double x, double y, double delta) {
        if (!this.canScroll()) {
            return false;
        }
        else {
            scrolled(delta);
            return true;
        }
    }

    /**
     * One unit of delta moves one row out of maxScrollRows, and positive delta scrolls up. Even
     * when scrolling is blocked, the offset is clamped and the cursor, container and server are
     * updated, which updateTab relies on.
     */
    private void scrolled(double delta) {
        // Rows of 7 items, 4 of them visible at once
        int maxScrollRows = ((this.f_97732_.items.size() + 7 - 1) / 7) - 4;
        // Example: 50 items give (50+6)/7 = 8 rows, minus 4 visible = 4, so one wheel notch moves
        // the offset by 0.25 and the cursor by 10 pixels (0.25*42 = 10.5, truncated).
        if (this.canScroll())
            this.scrollOffset = (float) (this.scrollOffset - delta / maxScrollRows);
        this.scrollOffset = Mth.m_14036_(this.scrollOffset, 0.0F, 1.0F);
        elevCurVSpacing = (int) (scrollOffset * 42.0F);
        this.f_97732_.scrollTo(this.scrollOffset);
        DecocraftPacketHandler.HANDLER.send(PacketDistributor.SERVER.noArg(), new CDecobenchScroll(this.scrollOffset));
        // After scrolling, the stack now in the remembered slot is reported again.
        if (lastSlotClicked != null) {
            DecocraftPacketHandler.HANDLER.send(PacketDistributor.SERVER.noArg(), new CDecobenchClick(lastSlotClicked.m_7993_()));
        }
    }

    /**
     * Loads the named tab's items before scrolling, so scrolled counts rows from the new list,
     * then reports the tab and the offset. Callers here pass offset 0, which resets the view to
     * the top.
     */
    private void updateTab(String name, float offset) {
        this.f_97732_.getTabItems(name);
        this.scrollOffset = offset;
        this.scrolled(offset);
        DecocraftPacketHandler.HANDLER.send(PacketDistributor.SERVER.noArg(), new CDecobenchSelectTab(name));
        DecocraftPacketHandler.HANDLER.send(PacketDistributor.SERVER.noArg(), new CDecobenchScroll(offset));
    }

    /**
     * In search mode each typed character goes only to the box and the whole current text is sent;
     * returning true keeps super from seeing it.
     */
    @Override
    public boolean m_5534_(char pCodePoint, int pModifiers) {
        if (this.searchMode) {
            this.searchBox.m_5534_(pCodePoint, pModifiers);
            DecocraftPacketHandler.HANDLER.send(PacketDistributor.SERVER.noArg(), new CDecobenchSearch(searchBox.m_94155_()));
            return true;
        }
        else {
            return super.m_5534_(pCodePoint, pModifiers);
        }
    }

    /**
     * Key presses in search mode are also routed only to the box, so editing keys change the text,
     * which is resent after each press.
     */
    @Override
    public boolean m_7933_(int pKeyCode, int pScanCode, int pModifiers) {
        if (this.searchMode) {
            this.searchBox.m_7933_(pKeyCode, pScanCode, pModifiers);
            DecocraftPacketHandler.HANDLER.send(PacketDistributor.SERVER.noArg(), new CDecobenchSearch(searchBox.m_94155_()));
            return true;
        }
        else {
            return super.m_7933_(pKeyCode, pScanCode, pModifiers);
        }
    }

    /**
     * Controls a left press can land on: ELEV values other than ELEV_CURSOR repeat-scroll in
     * m_181908_, while CRAFTING, SEARCH, CLOSE and the tab arrows act once on press.
     */
    private static enum Button {
        NONE,
        TABS_LEFT,
        TABS_RIGHT,
        ELEV_UP,
        ELEV_DOWN,
        ELEV_MAIN_TOP,
        ELEV_MAIN_BOTTOM,
        ELEV_CURSOR,
        CRAFTING,
        CLOSE,
        SEARCH
    }
}
