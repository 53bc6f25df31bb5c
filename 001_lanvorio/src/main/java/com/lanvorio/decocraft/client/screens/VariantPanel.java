/*
 * Holds the single, static state of the variant picker: the creative slot it belongs to, the
 * member stacks of that slot's folded group, and the page shown. openAt fills that state and
 * positions the panel, update closes it when the pointer strays or the slot changes, and click and
 * turn handle input. draw paints the sheet background and a 3x3 page of pieces, plus page arrows
 * and a count when there is more than one page. Hit tests and drawing derive from the same x, y
 * and grid constants.
 */
package com.lanvorio.decocraft.client.screens;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * State, geometry and drawing for the variant picker panel shown beside a folded group's slot.
 */
public final class VariantPanel {
    private VariantPanel() {}

    /** Up to a 3x3 grid of pieces per page. */
    private static final int COLUMNS = 3;
    private static final int ROWS = 3;
    private static final int PAGE = COLUMNS * ROWS;
    private static final int CELL = 18;
    private static final int PAD = 4;
    private static final int ARROWS = 12;
    /** Height of the panel's bottom edge strip on the sheet. */
    private static final int EDGE = 3;
    private static final int ARROW_W = 9;
    private static final int ARROW_H = 8;
    /**
     * W = 2 * 4 + 3 * 18 = 62; H = 8 + 54 + 12 = 74, the full height with the arrow row.
     */
    private static final int W = 2 * PAD + COLUMNS * CELL;
    private static final int H = 2 * PAD + ROWS * CELL + ARROWS;
    /** Panel, slot and arrow textures. */
    private static final Identifier SHEET =
            Identifier.fromNamespaceAndPath("decocraft", "textures/gui/variant_panel.png");
    private static final int SHEET_W = 128;
    private static final int SHEET_H = 128;
    private static final int SLOT_U = 64;
    private static final int EMPTY_U = SLOT_U + 3 * 12;
    private static final int HOVER_U = SLOT_U;
    private static final int HOVER_V = 18;
    private static final int ARROW_U = 64;
    private static final int LEFT_V = 40;
    private static final int RIGHT_V = 48;

    /** The slot the panel was opened from; null = no panel. */
    private static @Nullable Slot anchor;

    /** The group's members, shown page by page. */
    private static List<ItemStack> pieces = List.of();

    /**
     * Zero-based page index, reset to 0 on every open and kept within [0, pages()) by turn.
     */
    private static int page;

    /**
     * 0 means not yet sampled; textColour replaces it on first use, so the sheet is read at most
     * once.
     */
    private static int textColour = 0;

    /** The panel's top-left corner in screen space. */
    private static int x;
    private static int y;

    /** The anchor slot's position in screen space. */
    private static int ax;
    private static int ay;

    public static boolean open() {
        return anchor != null;
    }

    @Nullable
    public static Slot anchor() {
        return anchor;
    }

    public static void close() {
        anchor = null;
    }

    private static int pages() {
        // 10 pieces give (10 + 8) / 9 = 2 pages; an empty list still counts as one page.
        return Math.max(1, (pieces.size() + PAGE - 1) / PAGE);
    }

    /** The arrow row is only there with more than one page. */
    private static int height() {
        // 74 px with arrows, 62 px without.
        return pages() > 1 ? H : H - ARROWS;
    }

    /** Closes the panel once the pointer leaves both it and its slot, or the slot no longer holds a folded group. */
    public static void update(int mouseX, int mouseY) {
        // The pointer may rest on either the panel or its slot; leaving both closes it.
        if (anchor != null && !inside(mouseX, mouseY) && !onAnchor(mouseX, mouseY)) close();
        // Also closes when the anchored slot's item is no longer a folded group.
        if (anchor != null && !CreativeVariantGroups.folded(anchor.getItem())) close();
    }

    /** Opens the panel beside a folded group's slot, flipping to its left when it would leave the screen. */
    public static boolean openAt(@Nullable Slot hovered, int leftPos, int topPos, int screenW, int screenH, Font font) {
        // Cleared first so any failed open leaves the panel closed.
        anchor = null;
        if (hovered != null && CreativeVariantGroups.folded(hovered.getItem())) {
            List<ItemStack> members = CreativeVariantGroups.members(hovered.getItem());
            // A group with fewer than two members has nothing to pick between, so no panel opens.
            if (members.size() < 2) return false;
            anchor = hovered;
            // Set before y is computed, because height() depends on how many pieces there are.
            pieces = members;
            page = 0;
            ax = leftPos + hovered.x;
            ay = topPos + hovered.y;
            // Placed just right of the slot, overlapping its 1 px border; if x + 62 would pass
            // screenW - 2, it flips so its right edge sits 1 px left of the slot.
            x = ax + CELL - 1;
            if (x + W > screenW - 2) x = ax - 1 - W;
            // Lines the first grid row up with the slot, then clamps so the panel keeps a 2 px
            // margin at the top and bottom of the screen.
            y = Math.max(2, Math.min(ay - PAD, screenH - height() - 2));
            return true;
        } else return false;
    }

    /** Whether the point lies within the open panel, arrow row included. */
    public static boolean inside(double mx, double my) {
        return anchor != null && mx >= x && mx < x + W && my >= y && my < y + height();
    }

    /** The anchor cell in screen space (the item is 1px inset inside its 18px slot). */
    private static boolean onAnchor(double mx, double my) {
        // The slot cell spans from 1 px above and left of the item position to 17 px past it.
        return mx >= ax - 1 && mx < ax + CELL - 1 && my >= ay - 1 && my < ay + CELL - 1;
    }

    private static int gridX() {
        return x + PAD;
    }

    private static int gridY() {
        return y + PAD;
    }

    /** Screen-space hit test → index into {@link #pieces} for the CURRENT page, or -1. */
    private static int pieceAt(double mx, double my) {
        int gx = gridX(), gy = gridY();
        if (mx < gx || my < gy || mx >= gx + COLUMNS * CELL || my >= gy + ROWS * CELL) return -1;
        // Returns an index into the whole list: on page 1, a point 40 px right and 20 px down of
        // the grid origin gives 9 + 1 * 3 + 2 = 14; -1 if that slot is empty.
        int index = page * PAGE + (int) (my - gy) / CELL * COLUMNS + (int) (mx - gx) / CELL;
        return index < pieces.size() ? index : -1;
    }

    private static int arrowsY() {
        // The arrow row starts 2 px below the grid.
        return gridY() + ROWS * CELL + 2;
    }

    /** -1 prev, 1 next, 0 neither. */
    private static int arrowAt(double mx, double my) {
        int top = arrowsY();
        // Outside the 8 px arrow band vertically nothing counts; the left and right 9 px boxes sit
        // inside the panel padding.
        if (my < top || my >= top + ARROW_H) return 0;
        if (mx >= x + PAD && mx < x + PAD + ARROW_W) return -1;
        if (mx >= x + W - PAD - ARROW_W && mx < x + W - PAD) return 1;
        return 0;
    }

    /** Moves the page by {@code steps}, wrapping; false when there is no page to turn to. */
    public static boolean turn(int steps) {
        if (anchor == null || pages() < 2) return false;
        // Wraps in both directions: from page 0 of 3, one step back gives floorMod(-1, 3) = 2.
        page = Math.floorMod(page + steps, pages());
        return true;
    }

    /** Returns the clicked piece's index, or -1; a click on an arrow turns the page. */
    public static int click(double mx, double my) {
        // Arrows only react when they are drawn, that is with more than one page.
        int arrow = pages() > 1 ? arrowAt(mx, my) : 0;
        if (arrow != 0) {
            turn(arrow);
            return -1;
        }
        return pieceAt(mx, my);
    }

    /** Draws the panel; the page arrows and count only with more than one page. */
    public static void draw(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        if (anchor == null) return;
        g.nextStratum();
        int h = height();
        // The body comes from the top of the sheet and the 3 px bottom edge always from the row
        // just above sheet height H, so the shorter single-page panel still ends with a proper
        // edge: 59 rows from v = 0, then 3 from v = 71.
        sheet(g, x, y, 0, 0, W, h - EDGE);
        sheet(g, x, y + h - EDGE, 0, H - EDGE, W, EDGE);
        int hovered = pieceAt(mouseX, mouseY);
        int gx = gridX(), gy = gridY();
        for (int i = 0; i < PAGE; i++) {
            int index = page * PAGE + i;
            int sx = gx + i % COLUMNS * CELL, sy = gy + i / COLUMNS * CELL;
            if (index < pieces.size()) {
                sheet(g, sx, sy, SLOT_U, 0, CELL, CELL);
                g.item(pieces.get(index), sx + 1, sy + 1, index);
                // The hover overlay is drawn after the item so it sits on top of it.
                if (index == hovered) sheet(g, sx, sy, HOVER_U, HOVER_V, CELL, CELL);
            } else sheet(g, sx, sy, EMPTY_U, 0, CELL, CELL);
        }
        int top = arrowsY();
        boolean many = pages() > 1;
        if (!many) {
            // A single page gets no arrows or count; only the hovered piece's tooltip is shown.
            if (hovered >= 0) g.setTooltipForNextFrame(font, pieces.get(hovered), mouseX, mouseY);
            return;
        }
        int over = arrowAt(mouseX, mouseY);
        // The arrow's texture column moves one arrow width right when the pointer is over it.
        sheet(g, x + PAD, top, ARROW_U + (!many ? 2 : over == -1 ? 1 : 0) * ARROW_W, LEFT_V, ARROW_W, ARROW_H);
        sheet(g, x + W - PAD - ARROW_W, top, ARROW_U + (!many ? 2 : over == 1 ? 1 : 0) * ARROW_W, RIGHT_V, ARROW_W,
                ARROW_H);

        // Page count centred between the arrows.
        String count = (page + 1) + "/" + pages();
        int colour = textColour();
        g.text(font, count, x + (W - font.width(count)) / 2, top, many ? colour : (colour & 0xFFFFFF) | 0x80000000,
                false);
        if (hovered >= 0) g.setTooltipForNextFrame(font, pieces.get(hovered), mouseX, mouseY);
    }

    /** Text colour sampled once from the sheet's bottom-right pixel; dark grey when that pixel is transparent or unreadable. */
    private static int textColour() {
        if (textColour == 0) {
            // The fallback is stored first, so a failed or transparent read still leaves a
            // non-zero value and the sheet is never read again.
            textColour = 0xFF404040;
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(SHEET);
                    NativeImage image = NativeImage.read(in)) {
                int c = image.getPixel(SHEET_W - 1, SHEET_H - 1);
                // Only a pixel with non-zero alpha is used, forced to fully opaque.
                if (c >>> 24 != 0) textColour = c | 0xFF000000;
            } catch (Exception ignored) {}
        }
        return textColour;
    }

    /** Blits a region of the sheet; empty sizes draw nothing. */
    private static void sheet(GuiGraphicsExtractor g, int left, int top, int u, int v, int w, int h) {
        // Guards the blit against zero or negative sizes.
        if (w <= 0 || h <= 0) return;
        g.blit(RenderPipelines.GUI_TEXTURED, SHEET, left, top, u, v, w, h, SHEET_W, SHEET_H);
    }
}
