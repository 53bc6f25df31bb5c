/*
 * Client-side screen for a bench container. It draws the bench, its item grid controls and status
 * readouts from one GUI texture chosen per bench, and turns clicks, drags, wheel scrolls and
 * typing into local changes on the DecobenchScreenHandler plus matching packets to the server. A
 * press sets currentButton and a release clears it; that state picks the pressed-button sprites
 * and, while an elevator arrow is held, makes containerTick scroll every tick. scrollOffset (0 to
 * 1) and elevCurVSpacing (the cursor's pixel offset) are always updated together so the drawn
 * cursor matches the handler's scroll. init must run before drawing or key handling, because it
 * creates the search box that those methods use.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import com.lanvorio.decocraft.common.groups.DecocraftGroup;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.items.CraftableItem;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.client.CDecobenchAmount;
import com.lanvorio.decocraft.network.client.CDecobenchClick;
import com.lanvorio.decocraft.network.client.CDecobenchCraft;
import com.lanvorio.decocraft.network.client.CDecobenchScroll;
import com.lanvorio.decocraft.network.client.CDecobenchSearch;
import com.lanvorio.decocraft.network.client.CDecobenchSelectTab;
import com.lanvorio.decocraft.resources.DynamicDecocraftPack;
import com.lanvorio.decocraft.utils.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The image area is 203 by 140, but a player-inventory board is drawn below it. This is why
 * hasClickedOutside is overridden.
 */
public class DecobenchScreen extends AbstractContainerScreen<DecobenchScreenHandler> {
    // Per-bench skin resolved from the bench's gui id, defaulting to "decobench".
    private final Identifier DECOBENCH_TEXTURE;

    /**
     * The left tab arrow sits at x 48 and the right one at 48 + 127 = 175. Both are 9 by 9 at y
     * 21, and the same boxes serve as click hitboxes in mouseClicked.
     */
    private static final int TABS_LEFT = 48;
    private static final int TABS_HSPACING = 127;
    private static final int TABS_TOP = 21;
    private static final int TABS_WIDTH = 9;
    private static final int TABS_HEIGHT = 9;

    /**
     * The elevator column is at x 185. The up arrow is at y 39, the down arrow at 39 + 57 = 96,
     * and the track starts at 39 + 8 = 47 and is 49 tall. The cursor's resting top is 39 + 9 = 48,
     * and elevCurVSpacing (0 to 42) is added to it.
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
     * Close button hitbox and sprite position: x 188 to 199, y 3 to 14 (inclusive bounds in
     * mouseClicked).
     */
    private static final int CLOSE_LEFT = 188;
    private static final int CLOSE_TOP = 3;
    private static final int CLOSE_WIDTH = 11;
    private static final int CLOSE_HEIGHT = 11;

    /**
     * Click area that toggles crafting, spanning x 49 to 87 and y 119 to 131. It overlaps the
     * widget drawn at WIDGET_LEFT/WIDGET_TOP but is tested separately.
     */
    private static final int CRAFTING_LEFT = 49;
    private static final int CRAFTING_TOP = 119;
    private static final int CRAFTING_WIDTH = 38;
    private static final int CRAFTING_HEIGHT = 12;

    // Search toggle at the right end of the header; while active the search
    // box replaces the tab title.
    private static final int SEARCH_LEFT = 188;
    private static final int SEARCH_TOP = 21;
    private static final int SEARCH_WIDTH = 11;
    private static final int SEARCH_HEIGHT = 11;
    // Player-inventory board below the bench panel.
    private static final int INVENTORY_TOP = 140;
    private static final int INVENTORY_WIDTH = 171;
    private static final int INVENTORY_HEIGHT = 29;

    // The three colour bars, filled bottom-up.
    private static final int COLORS_LEFT = TABS_WIDTH;
    private static final int COLORS_TOP = 54;
    private static final int COLORS_SPACING = 9;
    private static final int COLORS_HEIGHT = 25;

    // Crafting/amount widget and its active frame.
    private static final int WIDGET_LEFT = 49;
    private static final int WIDGET_TOP = 115;
    private static final int WIDGET_WIDTH = 39;
    private static final int WIDGET_HEIGHT = 21;
    private static final int WIDGET_V = 188;
    private static final int WIDGET_ACTIVE_U = 40;

    // Raw-material readout: the icon centred above the count.
    private static final int RAW_MATERIAL_TOP = 107;
    private static final int RAW_MATERIAL_LEFT = 15;
    private static final int RAW_MATERIAL_WIDTH = 14;
    private static final int RAW_MATERIAL_HEIGHT = 16;
    private static final int RAW_ITEM_CENTER_X = 22;
    private static final int RAW_ITEM_CENTER_Y = 118;
    // Item icons looked up by filename (assets/decocraft/textures/item/<icon>.png),
    // cached per item.
    private static final Map<Item, Optional<Identifier>> ICONS = new ConcurrentHashMap<>();

    /**
     * Caches an Optional per item, so an item without a usable icon is also resolved only once.
     * Returns null when the item has no material entry, the icon name is blank, or the client
     * resource manager has no such texture.
     */
    private static Identifier iconOf(Item item) {
        return ICONS.computeIfAbsent(item, i -> {
            JsonContainer.Material material = DecoBenches.material(BuiltInRegistries.ITEM.getKey(i).getPath());
            if (material != null && material.icon != null && !material.icon.isBlank()) {
                // The icon name is trimmed before it becomes part of the texture path. A name like
                // " oak " therefore maps to textures/item/oak.png.
                Identifier texture = Identifier.fromNamespaceAndPath("decocraft", "textures/item/" + material.icon.trim() + ".png");
                if (Minecraft.getInstance().getResourceManager().getResource(texture).isPresent()) {
                    return Optional.of(texture);
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    // Crafting progress bar; its right cap is drawn separately.
    private static final int CRAFTING_BAR_TOP = 122;
    private static final int CRAFTING_BAR_LEFT = 109;
    private static final int CRAFTING_BAR_WIDTH = 57;
    private static final int CRAFTING_BAR_HEIGHT = 7;
    private static final int CRAFTING_BAR_SPRITE_WIDTH = 62;
    private static final int CRAFTING_BAR_CAP = 3;

    // Amount +/- hitboxes inside the widget and their hover glyphs.
    private static final int TAB_LEFT = 6;
    private static final int TAB_WIDTH = 7;
    private static final int PLUS_TAB_TOP = 0;
    private static final int MINUS_TAB_TOP = 17;
    private static final int TAB_HEIGHT = 4;
    private static final int GLYPH_LEFT = 8;
    private static final int MINUS_GLYPH_TOP = 16;
    // Amount digits, drawn from the font strip in the GUI texture.
    private static final int COUNT_LEFT = 2;
    private static final int COUNT_WIDTH = 15;
    private static final int COUNT_TOP = 7;
    private static final int FONT_V = 176;
    private static final int FONT_ACTIVE_V = 182;
    private static final int FONT_X_U = 40;
    private static final int HOVER_PLUS_U = 48;
    private static final int HOVER_MINUS_U = 52;
    private static final int HOVER_V = 176;

    // Colour bar height, full-scale colour value and crafting bar fill length.
    private static final float COLORS_MAX_HEIGHT = 25.0f;
    private static final float COLORS_BAR_FULL = 256.0f;
    private static final float CRAFTING_MAX_LENGTH = 55.0f;

    /**
     * Tab keys in header order: "all" at index 0, then the sorted group keys. currentTab indexes
     * this list.
     */
    private final List<String> tabs = new ArrayList<>();
    /**
     * The grid scroll position as a fraction from 0 (top) to 1 (bottom). It is kept clamped and
     * mirrored to the handler and the server on every change.
     */
    private float scrollOffset;
    /**
     * The control currently held down. It is set in mouseClicked and reset to NONE on any mouse
     * release.
     */
    private Button currentButton = Button.NONE;
    private boolean searchMode = false;
    private int currentTab = 0;
    private EditBox searchBox;
    /**
     * The tab to return to when search mode is switched off.
     */
    private String prevTab = "all";
    /**
     * The cursor's pixel offset along the track, scrollOffset times 42 truncated. For example,
     * 0.25 gives 10.
     */
    private int elevCurVSpacing = 0;
    /**
     * The bench slot that last received a selection click, where the animated marker is drawn. It
     * is never cleared here, so the marker stays after scrolling.
     */
    private Slot lastSlotClicked;
    /**
     * cursorTimer counts ticks; every 10 ticks cursorUV's v flips between 22 and 44, so the marker
     * alternates frames with a 20-tick period.
     */
    private int cursorTimer = 0;
    private int[] cursorUV = new int[] { 203, 22 };
    /**
     * While crafting, craftUV's u flips between 203 and 222 every 5 ticks to blink the indicator;
     * it is reset to 203 whenever crafting stops.
     */
    private int craftTimer = 0;
    private int[] craftUV = new int[] { 203, 66 };

    public DecobenchScreen(DecobenchScreenHandler handler, Inventory inventory, Component title) {
        // Passes 203 by 140 as the image size, which the base class uses to centre the screen and
        // compute leftPos and topPos.
        super(handler, inventory, title, 203, 140);
        // The texture is fixed at construction from the bench id, with "decobench" as the fallback
        // name passed to DecoBenches.gui.
        DECOBENCH_TEXTURE = Identifier.fromNamespaceAndPath("decocraft", "textures/gui/" + DecoBenches.gui(handler.benchId(), "decobench") + ".png");
        // "all" is added first, so index 0 is always a valid tab, even when no group has items.
        tabs.add("all");
        // Groups sorted by key, kept only where the bench has items; "all" comes first.
        MapUtil.sortByKey(GroupSelector.SELECT).forEach((key, value) -> {
            if (handler.tabHasItems(key))
                tabs.add(key);
        });
    }

    @Override
    protected void init() {
        super.init();
        // The box covers the header band from x 49 for 133 pixels, the same row as the tab title
        // it replaces. It is only registered with addWidget; extractContents draws it itself and
        // toggles its visibility and focus each frame.
        searchBox = new EditBox(font, leftPos + WIDGET_LEFT, topPos + TABS_TOP,
                133, TABS_HEIGHT, Component.translatable("itemGroup.search"));
        searchBox.setMaxLength(50);
        searchBox.setBordered(true);
        searchBox.setVisible(false);
        searchBox.setTextColor(0xFFFFFFFF);
        addWidget(searchBox);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The cursor blink and the crafting blink advance only here, once per container tick, so
        // their speeds do not depend on the frame rate.
        if (++cursorTimer >= 10) {
            cursorTimer = 0;
            cursorUV[1] = cursorUV[1] == 22 ? 44 : 22;
        }
        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            if (minecraft != null && minecraft.level != null && minecraft.level.isClientSide()) {
                screenHandler.getColorRed();
            }

            // crafting[0] acts as the on/off flag; progress is held in crafting[1].
            if (screenHandler.crafting[0] == 0) {
                craftUV[0] = 203;
            } else if (++craftTimer >= 5) {
                craftTimer = 0;
                craftUV[0] = craftUV[0] == 203 ? 222 : 203;
            }

            // A held elevator arrow scrolls continuously: each tick moves one row through
            // scrolled, with a positive amount going up, until mouseReleased resets currentButton.
            switch (currentButton) {
            case ELEV_UP:
                scrolled(1);
                break;
            case ELEV_DOWN:
                scrolled(-1);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        // Tooltips are registered before super draws the slots. They are queued for the next
        // frame, so the call order does not hide them.
        extractBenchTooltip(guiGraphics, mouseX, mouseY);
        super.extractContents(guiGraphics, mouseX, mouseY, delta);

        // Elevator up and down arrows:
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP, 229f, 0f, ELEV_ARROW_WIDTH, ELEV_ARROW_HEIGHT, 256, 256);
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP + ELEV_ARROW_VSPACING, 229f, 8f, ELEV_ARROW_WIDTH, ELEV_ARROW_HEIGHT, 256, 256);
        // The elevator track and its cursor:
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP + ELEV_MAIN_VSPACING, 247f, 0f, ELEV_MAIN_WIDTH, ELEV_MAIN_HEIGHT, 256, 256);
        // The cursor's y follows elevCurVSpacing, so any change to scrollOffset must also update
        // that field to keep the drawing in sync.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing, 247f, 49f, ELEV_CURSOR_WIDTH, ELEV_CURSOR_HEIGHT, 256, 256);

        // The close button in the top-right corner:
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CLOSE_LEFT, topPos + CLOSE_TOP, 225f, 34f, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);

        // The crafting/amount widget:
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + WIDGET_LEFT,
                topPos + WIDGET_TOP, 0f, WIDGET_V, WIDGET_WIDTH, WIDGET_HEIGHT, 256, 256);
        // The search toggle button:
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + SEARCH_LEFT, topPos + SEARCH_TOP, 225f, 45f, SEARCH_WIDTH, SEARCH_HEIGHT, 256, 256);
        // In search mode the toggle's active sprite covers the plain one and the tab arrows are
        // not drawn. Their hitboxes still respond in mouseClicked.
        if (searchMode) {
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + SEARCH_LEFT, topPos + SEARCH_TOP, 236f, 45f, SEARCH_WIDTH, SEARCH_HEIGHT, 256, 256);
        } else {
            // The tab-switcher arrows flanking the title.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + TABS_LEFT, topPos + TABS_TOP, 229f, 16f, TABS_WIDTH, TABS_HEIGHT, 256, 256);
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + TABS_LEFT + TABS_HSPACING, topPos + TABS_TOP, 229f, 25f, TABS_WIDTH, TABS_HEIGHT, 256, 256);
        }
        // Pressed-state overlays for the held control. SEARCH and CRAFTING have no overlay; the
        // crafting state is shown by the blinking indicator instead.
        switch (currentButton) {
        case TABS_LEFT:
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + TABS_LEFT, topPos + TABS_TOP, 238f, 16f, TABS_WIDTH, TABS_HEIGHT, 256, 256);
            break;
        case TABS_RIGHT:
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + TABS_LEFT + TABS_HSPACING, topPos + TABS_TOP, 238f, 25f, TABS_WIDTH, TABS_HEIGHT, 256, 256);
            break;
        case ELEV_UP:
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP, 238f, 0f, ELEV_ARROW_WIDTH, ELEV_ARROW_HEIGHT, 256, 256);
            break;
        case ELEV_DOWN:
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP + ELEV_ARROW_VSPACING, 238f, 8f, ELEV_ARROW_WIDTH, ELEV_ARROW_HEIGHT, 256, 256);
            break;
        case ELEV_CURSOR:
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing, 247f, 55f, ELEV_CURSOR_WIDTH, ELEV_CURSOR_HEIGHT, 256, 256);
            break;
        case CLOSE:
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CLOSE_LEFT, topPos + CLOSE_TOP, 236f, 34f, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);
            break;
        case SEARCH:
            break;
        default:
            break;
        }
        // Crafting indicator; it blinks while crafting is on.
        DecobenchScreenHandler screenHandler = this.menu instanceof DecobenchScreenHandler h ? h : null;
        // The blinking crafting indicator is 17 by 13; its u comes from craftUV, which
        // containerTick toggles.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CRAFTING_LEFT + 41, topPos + CRAFTING_TOP + 1,
                craftUV[0], craftUV[1], 17, 13, 256, 256);
        if (this.menu instanceof DecobenchScreenHandler colorHandler) {
            // Each bar fills bottom-up in proportion to its colour value (capped at 256).
            int[] colorsDisplay = new int[] {
                    (int) Math.ceil(COLORS_MAX_HEIGHT - Math.min(colorHandler.colors[0], COLORS_BAR_FULL) / COLORS_BAR_FULL * COLORS_MAX_HEIGHT),
                    (int) Math.ceil(COLORS_MAX_HEIGHT - Math.min(colorHandler.colors[1], COLORS_BAR_FULL) / COLORS_BAR_FULL * COLORS_MAX_HEIGHT),
                    (int) Math.ceil(COLORS_MAX_HEIGHT - Math.min(colorHandler.colors[2], COLORS_BAR_FULL) / COLORS_BAR_FULL * COLORS_MAX_HEIGHT),
            };
            guiGraphics.fill(leftPos + COLORS_LEFT, topPos + COLORS_TOP + colorsDisplay[0],
                    leftPos + COLORS_LEFT + COLORS_SPACING, topPos + COLORS_TOP + COLORS_HEIGHT, 0xFFFF0000);
            guiGraphics.fill(leftPos + COLORS_LEFT + COLORS_SPACING, topPos + COLORS_TOP + colorsDisplay[1],
                    leftPos + COLORS_LEFT + COLORS_SPACING * 2, topPos + COLORS_TOP + COLORS_HEIGHT, 0xFF00FF00);
            guiGraphics.fill(leftPos + COLORS_LEFT + COLORS_SPACING * 2, topPos + COLORS_TOP + colorsDisplay[2],
                    leftPos + COLORS_LEFT + COLORS_SPACING * 3, topPos + COLORS_TOP + COLORS_HEIGHT, 0xFF0000FF);
        }
        // The frame around the colour bars, drawn over the fills.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + 7, topPos + 53,
                203f, 108f, 30, 33, 256, 256);

        // Animated selection marker over the last clicked bench slot:
        if (lastSlotClicked != null) {
            // The 22 by 22 marker is drawn at the slot's position shifted left 5 and up 2, and its
            // v frame is taken from cursorUV.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + lastSlotClicked.x - 5, topPos + lastSlotClicked.y - 2, cursorUV[0],
                    cursorUV[1], 22, 22, 256, 256);
        }

        // While crafting: the active widget frame and the progress bar.
        if (screenHandler != null && screenHandler.crafting[0] == 1) {
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + WIDGET_LEFT, topPos + WIDGET_TOP,
                    WIDGET_ACTIVE_U, WIDGET_V, WIDGET_WIDTH, WIDGET_HEIGHT, 256, 256);
            // Progress runs over 40 steps across CRAFTING_MAX_LENGTH pixels.
            int craftingDisplay = (int) Math.ceil(screenHandler.crafting[1] / 40.0f * CRAFTING_MAX_LENGTH);
            guiGraphics.fill(leftPos + CRAFTING_BAR_LEFT + 1, topPos + CRAFTING_BAR_TOP + 1,
                    leftPos + CRAFTING_BAR_LEFT + 1 + craftingDisplay,
                    topPos + CRAFTING_BAR_TOP + CRAFTING_BAR_HEIGHT - 1, 0xFFFFFF00);
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CRAFTING_BAR_LEFT + 1, topPos + CRAFTING_BAR_TOP + 1, 171f, 148f,
                    craftingDisplay, CRAFTING_BAR_HEIGHT - 2, 256, 256);
            // The bar's frame and its right cap.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CRAFTING_BAR_LEFT, topPos + CRAFTING_BAR_TOP, 171f, 141f,
                    CRAFTING_BAR_WIDTH - CRAFTING_BAR_CAP, CRAFTING_BAR_HEIGHT, 256, 256);
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CRAFTING_BAR_LEFT + CRAFTING_BAR_WIDTH - CRAFTING_BAR_CAP, topPos + CRAFTING_BAR_TOP, 230f, 141f,
                    CRAFTING_BAR_CAP, CRAFTING_BAR_HEIGHT, 256, 256);
        }

        // The raw-material readout: the bench's raw-material icon with its count.
        if (this.menu instanceof DecobenchScreenHandler rawHandler && rawHandler.rawMaterial[0] > 0) {
            Item rawItem = DecoBenches.rawMaterial(rawHandler.benchId());
            String msg = String.valueOf(rawHandler.rawMaterial[0]);
            if (rawItem == ModuleItems.RAW_MATERIAL) {
                // The default raw-material art from the GUI texture, count below.
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + RAW_MATERIAL_LEFT,
                        topPos + RAW_MATERIAL_TOP, 203f, 92f, RAW_MATERIAL_WIDTH, RAW_MATERIAL_HEIGHT, 256, 256);
                guiGraphics.text(font, msg, leftPos + RAW_ITEM_CENTER_X - (font.width(msg) / 2),
                        topPos + RAW_MATERIAL_TOP + RAW_MATERIAL_HEIGHT, 0xFFFFFFFF, false);
            } else if (iconOf(rawItem) instanceof Identifier icon) {
                // The material's own icon texture at 16px.
                int x = leftPos + RAW_ITEM_CENTER_X - 16 / 2;
                int y = topPos + RAW_ITEM_CENTER_Y - 16 / 2;
                // The icon is drawn as a whole 16 by 16 texture, centred on (22, 118), and the
                // count sits directly below it.
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, icon, x, y, 0.0f, 0.0f, 16, 16, 16, 16);
                guiGraphics.text(font, msg, leftPos + RAW_ITEM_CENTER_X - (font.width(msg) / 2), y + 16, 0xFFFFFFFF, false);
            } else {
                // Otherwise render the item itself, scaled by its icon fit and
                // centred, with the count as the item decoration.
                ItemStack rawStack = new ItemStack(rawItem);
                DynamicDecocraftPack.IconFit fit = DynamicDecocraftPack.iconFit(BuiltInRegistries.ITEM.getKey(rawItem).getPath());
                // For example, a fit width of 24 and a fit scale of 1 give a scale of 1.5 and a
                // half of 12, so the item covers 24 pixels centred on (22, 118). A fit width of 16
                // at scale 1 draws the item at normal size.
                float scale = fit.width() / 16.0f / fit.scale();
                int half = Math.round(8 * scale);
                int x = leftPos + RAW_ITEM_CENTER_X - half;
                int y = topPos + RAW_ITEM_CENTER_Y - half;
                // Pushing and popping the matrix keeps the translate and scale limited to this one
                // item.
                guiGraphics.pose().pushMatrix();
                guiGraphics.pose().translate(leftPos + RAW_ITEM_CENTER_X - 8.0f * scale,
                        topPos + RAW_ITEM_CENTER_Y - 8.0f * scale);
                guiGraphics.pose().scale(scale, scale);
                guiGraphics.fakeItem(rawStack, 0, 0);
                guiGraphics.pose().popMatrix();
                // The decoration origin is offset so that a 16-pixel decoration box ends at the
                // scaled item's bottom-right corner: x + 2 * half - 16 equals the centre + half -
                // 16.
                guiGraphics.itemDecorations(font, rawStack, x + 2 * half - 16, y + 2 * half - 16, msg);
            }
        }

        // The crafting amount and its +/- hover glyphs.
        if (this.menu instanceof DecobenchScreenHandler amountHandler) {
            // Mouse coordinates are passed relative to the panel, because overAmountButton tests
            // panel-relative hitboxes.
            extractAmount(guiGraphics, amountHandler.getAmount(),
                    amountHandler.crafting[0] == 1, mouseX - leftPos, mouseY - topPos);
        }

        if (searchMode) {
            searchBox.setVisible(true);
            // Focus and visibility are set again every frame from searchMode, so toggling
            // searchMode alone is enough to switch the box on or off.
            searchBox.setFocused(true);
            searchBox.extractRenderState(guiGraphics, mouseX, mouseY, delta);
        } else {
            searchBox.setVisible(false);
            searchBox.setFocused(false);
            String tab = tabTitle(tabs.get(currentTab));
            // Title centred in the header band.
            int tabTextX = (int) (leftPos + 116.0f - (font.width(tab) / 2.0f));
            guiGraphics.text(font, tab, tabTextX, topPos + TABS_TOP, 0xFFFFFFFF, false);
        }
    }

    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        // The panel's y is computed here as the vertical centre of the screen, while the inventory
        // board below is positioned from topPos.
        int panelTop = (height - imageHeight) / 2;

        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos, panelTop, 0f, 0f, imageWidth, imageHeight, 256, 256);
        // The player-inventory board below the bench panel.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + imageWidth / 2 - INVENTORY_WIDTH / 2,
                topPos + INVENTORY_TOP, 0f, 141f, INVENTORY_WIDTH, INVENTORY_HEIGHT, 256, 256);
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        // The base class checks this when deciding whether a click landed outside the screen.
        // Clicks on the inventory board below the image count as inside, even though they fall
        // outside imageHeight.
        boolean outsideMain = mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
        boolean inInvBoard = mouseX >= leftPos + imageWidth / 2 - INVENTORY_WIDTH / 2
                && mouseX < leftPos + imageWidth / 2 - INVENTORY_WIDTH / 2 + INVENTORY_WIDTH
                && mouseY >= topPos + INVENTORY_TOP && mouseY < topPos + INVENTORY_TOP + INVENTORY_HEIGHT;
        return outsideMain && !inInvBoard;
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput containerInput) {
        // Slots with an id below 11 use normal container clicks, but every input type except
        // QUICK_CRAFT is turned into PICKUP, so shift-clicks and swaps act like plain pickups.
        // Higher ids only select: a click on a non-empty slot moves the marker and sends the item
        // to the server, and nothing changes locally.
        if (slotId < 11) {
            super.slotClicked(slot, slotId, button, containerInput == ContainerInput.QUICK_CRAFT ? containerInput : ContainerInput.PICKUP);
        } else if (slot != null && slot.hasItem()) {
            lastSlotClicked = slot;
            // Resetting the timer starts the marker's blink from a full cycle at the new slot.
            cursorTimer = 0;
            DecocraftPacketHandler.sendToServer(new CDecobenchClick(slot.getItem()));
        }
    }

    protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // No labels are drawn.
    }

    /**
     * Tooltips for bench items (colour and material cost), the colour bars and
     * the raw-material count.
     */
    private void extractBenchTooltip(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Finds the first slot whose 16 by 16 box contains the mouse. Tooltip priority is bench
        // item, then colour bars, then raw-material readout, and each case returns once its
        // tooltip is queued.
        Slot hoveredSlot = null;
        for (Slot slot : menu.slots) {
            int slotX = leftPos + slot.x;
            int slotY = topPos + slot.y;
            if (mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16) {
                hoveredSlot = slot;
                break;
            }
        }
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            ItemStack stack = hoveredSlot.getItem();
            if (stack.getItem() instanceof CraftableItem decoItem) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(stack.getHoverName());
                int red = decoItem.getRed();
                int green = decoItem.getGreen();
                int blue = decoItem.getBlue();
                // A colour line is added only when all three components are zero or more. The
                // blank line before it separates the colour line from the name.
                if (red >= 0 && green >= 0 && blue >= 0) {
                    tooltip.add(Component.literal(""));
                    tooltip.add(Component.literal("§cR§2G§9B§r: §c" + red + "§r §2" + green + "§r §9" + blue + "§r"));
                }
                int material = decoItem.getMaterial();
                // The materials line is left out when the cost is zero or less.
                if (material > 0)
                    tooltip.add(Component.literal("Materials: " + material));
                guiGraphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
                return;
            }
        }

        if (!(this.menu instanceof DecobenchScreenHandler screenHandler)) return;
        int relX = mouseX - leftPos;
        int relY = mouseY - topPos;
        // Hovering the colour bars shows the stored colour values.
        if (relX >= COLORS_LEFT && relX <= COLORS_LEFT + COLORS_SPACING * 3 && relY >= COLORS_TOP && relY <= COLORS_TOP + COLORS_HEIGHT) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal("§cRed§r: §c" + screenHandler.colors[0] + "§r"));
            tooltip.add(Component.literal("§2Green§r: §2" + screenHandler.colors[1] + "§r"));
            tooltip.add(Component.literal("§9Blue§r: §9" + screenHandler.colors[2] + "§r"));
            guiGraphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            return;
        }
        // Hovering the raw-material readout shows the count.
        if (relX >= RAW_MATERIAL_LEFT && relX <= RAW_MATERIAL_LEFT + RAW_MATERIAL_WIDTH && relY >= RAW_MATERIAL_TOP && relY <= RAW_MATERIAL_TOP + RAW_MATERIAL_HEIGHT) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal("Materials: " + screenHandler.rawMaterial[0]));
            guiGraphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            return;
        }
    }

    /** Hitbox of the amount's plus button (top of the widget) or minus button (bottom). */
    private static boolean overAmountButton(double relX, double relY, boolean plus) {
        // Half-open bounds. For plus, top = 115, so rows 115 to 118 hit; for minus, top = 132.
        // Columns 55 to 61 hit in both cases.
        int top = WIDGET_TOP + (plus ? 0 : 17);
        return relX >= WIDGET_LEFT + TAB_LEFT && relX < WIDGET_LEFT + TAB_LEFT + TAB_WIDTH && relY >= top && relY < top + TAB_HEIGHT;
    }

    /** Draws the amount as "x" plus digits from the font strip, and the hovered +/- glyph. */
    private void extractAmount(GuiGraphicsExtractor guiGraphics, int amount, boolean active, int relX, int relY) {
        String digits = String.valueOf(amount);
        int v = active ? FONT_ACTIVE_V : FONT_V;
        // The "x" glyph plus digits, centred in the count area.
        int width = 3 + 4 * digits.length();
        int x = leftPos + WIDGET_LEFT + COUNT_LEFT + (COUNT_WIDTH - width) / 2;
        // While crafting, the digits move down one pixel and use the active font row.
        int y = topPos + WIDGET_TOP + COUNT_TOP + (active ? 1 : 0);
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, x, y, (float) FONT_X_U, v, 3, 5, 256, 256);
        for (int i = 0; i < digits.length(); i++) {
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, x + 4 + i * 4, y,
                    (digits.charAt(i) - '0') * 4f, v, 3, 5, 256, 256);
        }
        // The plus hover is checked first. The two hitboxes cannot overlap, so at most one glyph
        // is drawn.
        if (overAmountButton(relX, relY, true)) {
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + WIDGET_LEFT + GLYPH_LEFT, topPos + WIDGET_TOP + 1, (float) HOVER_PLUS_U, HOVER_V, 3, 4, 256, 256);
        } else if (overAmountButton(relX, relY, false)) {
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + WIDGET_LEFT + GLYPH_LEFT, topPos + WIDGET_TOP + MINUS_GLYPH_TOP, (float) HOVER_MINUS_U, HOVER_V, 3, 2, 256, 256);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        double relX = mouseX - leftPos;
        double relY = mouseY - topPos;
        // The hit tests run in order and the first match wins. Every branch except the amount
        // buttons still passes the click on to super, so slot clicks and dragging keep working.
        if (relX >= TABS_LEFT && relX <= TABS_LEFT + TABS_WIDTH && relY >= TABS_TOP && relY <= TABS_TOP + TABS_HEIGHT) {
            currentButton = Button.TABS_LEFT;
            // Tabs wrap around. With tabs [all, a, b], going left from index 0 gives 2, and going
            // right from 2 gives 0. Each change resets the scroll to the top.
            currentTab--;
            if (currentTab < 0) {
                currentTab = tabs.size() - 1;
            }
            updateTab(tabs.get(currentTab), 0);
        } else if (relX >= (TABS_LEFT + TABS_HSPACING) && relX <= (TABS_LEFT + TABS_HSPACING + TABS_WIDTH) && relY >= TABS_TOP && relY <= (TABS_TOP + TABS_HEIGHT)) {
            currentButton = Button.TABS_RIGHT;
            currentTab++;
            if (currentTab >= tabs.size()) {
                currentTab = 0;
            }
            updateTab(tabs.get(currentTab), 0);
        } else if (relX >= ELEV_LEFT && relX <= (ELEV_LEFT + ELEV_ARROW_WIDTH) && relY >= ELEV_TOP && relY <= ELEV_TOP + ELEV_ARROW_HEIGHT) {
            // The arrows only record the press; the scrolling itself happens in containerTick for
            // as long as the button is held.
            currentButton = Button.ELEV_UP;
        } else if (relX >= ELEV_LEFT && relX <= (ELEV_LEFT + ELEV_ARROW_WIDTH) && relY >= ELEV_TOP + ELEV_ARROW_VSPACING && relY <= (ELEV_TOP + ELEV_ARROW_VSPACING + ELEV_ARROW_HEIGHT)) {
            currentButton = Button.ELEV_DOWN;
        } else if (relX >= ELEV_LEFT && relX <= (ELEV_LEFT + ELEV_ARROW_WIDTH) && relY >= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing && relY <= (ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing + ELEV_CURSOR_HEIGHT)) {
            currentButton = Button.ELEV_CURSOR;
        } else if (relX >= ELEV_LEFT + 1 && relX <= (ELEV_LEFT + ELEV_ARROW_WIDTH - 1) && relY >= ELEV_TOP + ELEV_CURSOR_VSPACING && relY <= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing) {
            scrolled(4);
        } else if (relX >= ELEV_LEFT + 1 && relX <= (ELEV_LEFT + ELEV_ARROW_WIDTH - 1) && relY >= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing + ELEV_CURSOR_HEIGHT && relY <= ELEV_TOP + ELEV_MAIN_VSPACING + ELEV_MAIN_HEIGHT) {
            scrolled(-4);
        } else if (relX >= CLOSE_LEFT && relX <= CLOSE_LEFT + CLOSE_WIDTH && relY >= CLOSE_TOP && relY <= CLOSE_TOP + CLOSE_HEIGHT) {
            currentButton = Button.CLOSE;
            onClose();
        } else if (relX >= CRAFTING_LEFT && relX <= (CRAFTING_LEFT + CRAFTING_WIDTH) && relY >= CRAFTING_TOP && relY <= (CRAFTING_TOP + CRAFTING_HEIGHT)) {
            currentButton = Button.CRAFTING;
            if (this.menu instanceof DecobenchScreenHandler screenHandler) {
                // The flag is flipped locally first, so the indicator reacts at once, and then the
                // new value is sent to the server.
                screenHandler.crafting[0] = screenHandler.crafting[0] == 0 ? 1 : 0;
                DecocraftPacketHandler.sendToServer(new CDecobenchCraft(screenHandler.crafting[0]));
            }
        } else if (overAmountButton(relX, relY, true) || overAmountButton(relX, relY, false)) {
            if (this.menu instanceof DecobenchScreenHandler screenHandler) {
                // Shift changes the step from 1 to 4, and the result is clamped to 1 to 16. For
                // example, 14 + 4 = 18 becomes 16, and 2 - 4 = -2 becomes 1.
                int step = event.hasShiftDown() ? 4 : 1;
                int amount = screenHandler.getAmount() + (overAmountButton(relX, relY, true) ? step : -step);
                amount = Math.max(1, Math.min(16, amount));
                screenHandler.setAmount(amount);
                DecocraftPacketHandler.sendToServer(new CDecobenchAmount(amount));
            }
            // Returning true here stops super from also handling the click.
            return true;
        } else if (relX >= SEARCH_LEFT && relX <= SEARCH_LEFT + SEARCH_WIDTH && relY >= SEARCH_TOP && relY <= SEARCH_TOP + SEARCH_HEIGHT) {
            currentButton = Button.SEARCH;
            // Entering search mode shows the "all" items but leaves currentTab unchanged. Leaving
            // it restores prevTab, which is the tab that was selected, so the header and the grid
            // match again.
            if (searchMode) {
                // Leaving search mode: back to the previous tab.
                searchMode = false;
                currentTab = tabs.indexOf(prevTab);
                updateTab(prevTab, 0);
            } else {
                searchMode = true;
                prevTab = tabs.get(currentTab);
                updateTab("all", 0);
                // Re-send the current query.
                if (searchBox != null)
                    DecocraftPacketHandler.sendToServer(new CDecobenchSearch(searchBox.getValue()));
            }
        } else {
            // A click anywhere else clears the held control, so no overlay or tick scrolling stays
            // active.
            currentButton = Button.NONE;
        }

        return super.mouseClicked(event, doubleClick);
    }

    // A release always ends the current button press.
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Clearing the button here is what ends scrolling from a held arrow and hides the pressed
        // sprites.
        currentButton = Button.NONE;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (currentButton == Button.ELEV_CURSOR && this.menu instanceof DecobenchScreenHandler screenHandler) {
            // The cursor can travel 42 pixels. Mouse movement is converted to a fraction of that,
            // so dragging 21 pixels moves scrollOffset by 0.5 before clamping.
            float trackHeight = 96f - 54f;
            scrollOffset += (float) (deltaY / trackHeight);
            scrollOffset = Math.clamp(scrollOffset, 0, 1);
            elevCurVSpacing = (int) (scrollOffset * trackHeight);
            screenHandler.scrollTo(scrollOffset);
            DecocraftPacketHandler.sendToServer(new CDecobenchScroll(scrollOffset));
            // After every scroll change the last clicked item, if it is still in its slot, is sent
            // to the server again, in the same way as in scrolled.
            if (lastSlotClicked != null && lastSlotClicked.hasItem())
                DecocraftPacketHandler.sendToServer(new CDecobenchClick(lastSlotClicked.getItem()));
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // When the handler reports that it cannot scroll, the wheel event is not consumed and goes
        // back to the caller.
        if (!canScroll()) return false;
        scrolled(verticalAmount);
        return true;
    }

    private void scrolled(double amount) {
        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            if (!screenHandler.canScroll())
                return;
            // Scrollable rows: 7 items per row, 4 rows visible.
            int elevOffset = ((screenHandler.getItemsSize() + 7 - 1) / 7) - 4;
            scrollOffset -= amount / elevOffset;
            scrollOffset = Math.clamp(scrollOffset, 0, 1);
            // Converts the offset to the cursor's pixel position. For example, 0.25 * 42 = 10.5,
            // which is truncated to 10.
            elevCurVSpacing = (int) (scrollOffset * (96 - 54));
            screenHandler.scrollTo(scrollOffset);
            DecocraftPacketHandler.sendToServer(new CDecobenchScroll(scrollOffset));
            if (lastSlotClicked != null && lastSlotClicked.hasItem())
                DecocraftPacketHandler.sendToServer(new CDecobenchClick(lastSlotClicked.getItem()));
        }
    }

    private void updateTab(String name, float offset) {
        // The handler reloads the named tab's items locally and scrolls to the offset, and the
        // server is told both the tab and the offset. Every caller here passes 0, so a tab change
        // always returns to the top.
        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            screenHandler.getTabItems(name);
            screenHandler.scrollTo(offset);
        }

        this.scrollOffset = offset;
        this.elevCurVSpacing = (int) (offset * (96 - 54));

        // Notify the server of the selected tab / scroll offset.
        DecocraftPacketHandler.sendToServer(new CDecobenchSelectTab(name, offset));
        DecocraftPacketHandler.sendToServer(new CDecobenchScroll(offset));
    }

    // Whether the bench's item grid can scroll; see DecobenchScreenHandler.canScroll.
    private boolean canScroll() {
        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            return screenHandler.canScroll();
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // In search mode every typed character refilters the local list and sends the full current
        // query, and the event is consumed.
        if (searchMode && searchBox != null) {
            searchBox.charTyped(event);
            if (this.menu instanceof DecobenchScreenHandler screenHandler) {
                screenHandler.search(searchBox.getValue());
            }
            DecocraftPacketHandler.sendToServer(new CDecobenchSearch(searchBox.getValue()));
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes the container; in search mode every other key goes to
        // the search box and is consumed.
        if (event.key() == 256) {
            // Escape closes the container through the player even in search mode, because this
            // check runs before the search box gets the key.
            if (minecraft != null && minecraft.player != null)
                minecraft.player.closeContainer();
            return true;
        }
        // Any other key is sent to the box and followed by a refilter and a packet, even when the
        // text did not change, such as with arrow keys.
        if (searchMode && searchBox != null) {
            searchBox.keyPressed(event);
            if (this.menu instanceof DecobenchScreenHandler screenHandler) {
                screenHandler.search(searchBox.getValue());
            }
            DecocraftPacketHandler.sendToServer(new CDecobenchSearch(searchBox.getValue()));
            return true;
        }
        return super.keyPressed(event);
    }

    private Slot getSlotUnderMouse(double mouseX, double mouseY) {
        // Returns the first slot, in menu order, whose 16 by 16 area contains the point, using the
        // base class's hover test with the screen offset. Returns null when there is none.
        for (int i = 0; i < this.menu.slots.size(); i++) {
            Slot slot = this.menu.slots.get(i);
            if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY))
                return slot;
        }
        return null;
    }

    /**
     * Identifies which control is held. It selects the overlay sprite and, for the elevator arrows
     * and cursor, drives tick scrolling and dragging.
     */
    private enum Button {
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

    /** Header label for a tab: the group translation minus its "Decocraft - "
     * prefix, falling back to the capitalised key. */
    private static String tabTitle(String id) {
        DecocraftGroup group = GroupSelector.SELECT.get(id);
        if (group != null && group.label() != null) {
            String full = Component.translatable(group.label()).getString();
            if (!full.equals(group.label()))
                return full.startsWith("Decocraft - ") ? full.substring("Decocraft - ".length()) : full;
        }
        String name = id.replace('_', ' ');
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
