/*
 * Displays a tabbed, paged book described by a PageDocument, centred on the screen and drawn from
 * one sprite atlas. currentTab and currentPage pick the page; init and link jumps pass through
 * clampView so tab() and page() index within range. Each frame draws backdrop and tabs, then the
 * page in a new stratum, which returns the clickable link regions, then ribbon and corners in
 * another stratum above the text. Clicks are tested against the link regions saved by the last
 * frame, then tabs, then page corners. Subclasses can swap the book, disable click states or
 * tooltips, or force corner hover through the protected hooks.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.client.gui.GuiSheet;
import com.lanvorio.decocraft.client.gui.PageDocument;
import com.lanvorio.decocraft.client.gui.PageRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Guidebook screen driven by a {@link PageDocument}.
 *
 * <p>All sprites come from one atlas, cut out by {@link GuiSheet}. The book is drawn at
 * its natural size centred on the screen. Renders backdrop and tabs, then page content,
 * then ribbon + corners, then tab tooltips.
 */
public class GuidebookScreen extends Screen {
    // tab chain tuning
    private static final int TAB_START_Y = 30;
    /**
     * Tabs run down the book's left edge 22 px apart from 30 px below its top; tab 2 sits at
     * bookTop + 74.
     */
    private static final int TAB_SPACING = 22;
    /**
     * Size of the corner hit box; the small corner sprite is drawn at that box's origin.
     */
    private static final int CORNER_W = 11;
    private static final int CORNER_H = 15;

    protected PageDocument book;
    protected GuiSheet sheet;
    protected int currentTab = 0;
    protected int currentPage = 0;
    protected int bookLeft;
    protected int bookTop;
    /**
     * Set on any press and cleared on release; drawing hands it to PageRenderer so the page can
     * show pressed states.
     */
    protected boolean mouseHeld = false;
    /**
     * Rebuilt every frame from PageRenderer's result and read by the next click, so clicks hit
     * what was last drawn.
     */
    private final List<PageRenderer.LinkRegion> linkRegions = new ArrayList<>();

    public GuidebookScreen() {
        super(Component.literal("Decocraft Guidebook"));
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new GuidebookScreen());
    }

    @Override
    protected void init() {
        super.init();
        // The book loads only once; later init calls, such as after a resize, keep it and the
        // current position but recompute the centring.
        if (book == null) {
            book = loadBook();
        }
        sheet = GuiSheet.get(book.atlas);
        bookLeft = (this.width - book.bookWidth) / 2;
        bookTop = (this.height - book.bookHeight) / 2;
        clampView();
    }

    protected PageDocument loadBook() {
        return PageDocument.shippedBook();
    }

    protected void clampView() {
        // Clamps each index into 0..size-1: with 3 pages, page 7 becomes 2 and -1 becomes 0. The
        // tab is fixed first because the page range depends on it.
        currentTab = Math.max(0, Math.min(currentTab, book.tabs.size() - 1));
        currentPage = Math.max(0, Math.min(currentPage, tab().pages.size() - 1));
    }

    protected PageDocument.Tab tab() {
        return book.tabs.get(currentTab);
    }

    protected PageDocument.Page page() {
        return tab().pages.get(currentPage);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        sheet.draw(graphics, "book_backdrop", this.bookLeft, this.bookTop);

        renderTabs(graphics, mouseX, mouseY);

        // page content in its own stratum, above the backdrop and tabs; it reports the
        // clickable link regions
        graphics.nextStratum();
        this.linkRegions.clear();
        // The pressed flag reaches the renderer only while the mouse is held and allowClickStates
        // permits it.
        this.linkRegions.addAll(PageRenderer.render(graphics, this.font, sheet, page(),
                this.bookLeft, this.bookTop, mouseX, mouseY, mouseHeld && allowClickStates()));

        graphics.nextStratum();
        // ribbon + corners above the text
        PageDocument.Tab curTab = this.tab();
        int ribbonX = this.bookLeft + this.book.ribbonPos[0];
        int ribbonY = this.bookTop + this.book.ribbonPos[1];
        sheet.draw(graphics, "ribbon", curTab.ribbon, ribbonX, ribbonY, this.book.ribbonScale);

        renderCorners(graphics, mouseX, mouseY);

        if (this.showTooltips()) this.renderTabTooltips(graphics, mouseX, mouseY);
    }

    private void renderTabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (int i = 0; i < book.tabs.size(); i++) {
            boolean selected = (i == currentTab);
            String spriteName = selected ? "tab_book_large" : "tab_book_small";
            int[] pos = tabPos(i);
            // The selected tab uses the larger sprite; every tab shows its own icon.
            sheet.draw(graphics, spriteName, this.book.tabs.get(i).icon, pos[0], pos[1], 1f);
        }
    }

    protected int[] tabPos(int i) {
        boolean selected = (i == currentTab);
        int w = selected ? 17 : 14;
        // Narrow tabs shift right by 17 - 14 = 3 px, so all right edges line up at bookLeft + 9;
        // the array holds x, y, width and height.
        int x = this.bookLeft - 8 + (17 - w);
        return new int[]{x, this.bookTop + TAB_START_Y + i * TAB_SPACING, w, selected ? 18 : 16};
    }

    protected int[] cornerPrevBounds() {
        // Book-relative hit box; on hover the larger sprite is drawn at the separate
        // cornerPrevHover offset instead.
        return new int[]{this.bookLeft + this.book.cornerPrevPos[0], this.bookTop + this.book.cornerPrevPos[1], CORNER_W, CORNER_H};
    }

    protected int[] cornerNextBounds() {
        return new int[]{this.bookLeft + this.book.cornerNextPos[0], this.bookTop + this.book.cornerNextPos[1], CORNER_W, CORNER_H};
    }

    protected boolean forceCornerHover() {
        return false;
    }

    private void renderCorners(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // A corner is drawn only when a page exists in that direction, and mouseClicked tests the
        // same condition, so a hidden corner never turns the page.
        if (this.currentPage > 0) {
            int[] b = cornerPrevBounds();
            boolean hover = forceCornerHover() || isInBounds(mouseX, mouseY, b[0], b[1], b[2], b[3]);
            if (hover) {
                sheet.draw(graphics, "page_corner_left", 0, this.bookLeft + this.book.cornerPrevHover[0], this.bookTop + this.book.cornerPrevHover[1], 1f);
            } else {
                sheet.draw(graphics, "page_corner_left_small", 0, b[0], b[1], 1f);
            }
        }
        if (this.currentPage < tab().pages.size() - 1) {
            int[] b = cornerNextBounds();
            boolean hover = forceCornerHover() || isInBounds(mouseX, mouseY, b[0], b[1], b[2], b[3]);
            if (hover) {
                sheet.draw(graphics, "page_corner_right", 0, this.bookLeft + this.book.cornerNextHover[0], this.bookTop + this.book.cornerNextHover[1], 1f);
            } else {
                sheet.draw(graphics, "page_corner_right_small", 0, b[0], b[1], 1f);
            }
        }
    }

    private void renderTabTooltips(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (int i = 0; i < book.tabs.size(); i++) {
            int[] pos = tabPos(i);
            if (isInBounds(mouseX, mouseY, pos[0], pos[1], pos[2], pos[3])) {
                // Only the first tab under the cursor gets a tooltip, using the same bounds as
                // tabPos.
                graphics.setTooltipForNextFrame(Component.literal(this.book.tabs.get(i).title), mouseX, mouseY);
                break;
            }
        }
    }

    protected boolean allowClickStates() { return true; }

    protected boolean showTooltips() { return true; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Set before any hit test, so unhandled presses also count as held.
        this.mouseHeld = true;
        double mouseX = event.x();
        double mouseY = event.y();
        // links on the current page jump to their target tab/page
        for (PageRenderer.LinkRegion link : linkRegions) {
            if (isInBounds(mouseX, mouseY, link.x(), link.y(), link.w(), link.h())) {
                // A link tab outside the book keeps the current tab, but its page is still applied
                // and then clamped into that tab.
                if (link.tab() >= 0 && link.tab() < book.tabs.size()) currentTab = link.tab();
                currentPage = link.page();
                clampView();
                return true;
            }
        }
        // outer tabs
        for (int i = 0; i < book.tabs.size(); i++) {
            int[] pos = tabPos(i);
            if (isInBounds(mouseX, mouseY, pos[0], pos[1], pos[2], pos[3])) {
                currentTab = i;
                // Choosing a tab always opens its first page, even when it is already selected.
                currentPage = 0;
                return true;
            }
        }
        // page corners
        int[] prev = cornerPrevBounds();
        if (this.currentPage > 0 && isInBounds(mouseX, mouseY, prev[0], prev[1], prev[2], prev[3])) {
            currentPage--;
            return true;
        }
        int[] next = cornerNextBounds();
        if (this.currentPage < tab().pages.size() - 1 && isInBounds(mouseX, mouseY, next[0], next[1], next[2], next[3])) {
            currentPage++;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        this.mouseHeld = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            this.onClose();
            return true;
        }
        // Arrow keys move only within the current tab; at either end they fall through to the
        // superclass instead of wrapping to another tab.
        if (event.key() == 263 && this.currentPage > 0) { // left arrow
            this.currentPage--;
            return true;
        }
        if (event.key() == 262 && this.currentPage < tab().pages.size() - 1) { // right arrow
            this.currentPage++;
            return true;
        }
        return super.keyPressed(event);
    }

    public boolean isPauseScreen() {
        // Keeps the game running behind the screen in single player.
        return false;
    }

    protected boolean isInBounds(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: a box at x 10 with width 11 covers 10 through 20 but not 21.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
