/*
 * Builds the container screen for storage benches whose row count, column count and colour come
 * from the DecoStorageScreenHandler. The image size is fixed from the handler before the
 * superclass is built. The drawn storage panel can be narrower, sized by panelWidth from the slot
 * row and the title. extractBackground stitches the box from one 256×256 sheet: a top strip, one
 * bordered row per storage row holding empty-slot sprites, then the player-inventory panel, whose
 * top rim is rebuilt when the panel above is narrower. extractLabels centres the title over that
 * same panel width, so text and frame stay aligned.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;

import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container UI shared by the storage benches, drawn from
 * assets/decocraft/textures/gui/storage/{colour}.png (a 256×256 sheet; "base" when the
 * colour is empty). The box width tracks the row length (7 + cols*18 + 7); the
 * player-inventory panel is drawn at its natural 176 width from leftPos.
 */
public class DecoStorageScreen extends AbstractContainerScreen<DecoStorageScreenHandler> {
    // All constants are 256×256-sheet pixels.
    private static final int SLOT_SIZE = 18;
    /**
     * Passed to every blit as the texture size, so all u/v values are plain sheet pixels.
     */
    private static final int TEX = 256;
    // player-inventory panel region on the sheet
    private static final int INV_WIDTH = 176;
    private static final int INV_V = 126;
    private static final int INV_HEIGHT = 96;
    private static final int BORDER = 3; // rim height of the player-inventory panel
    private static final int TOP = 17;   // top strip height
    private static final int SIDE = 7;   // side-strip width / slot margin

    // These sheets have a dark panel, so their text needs to be light.
    private static final Set<String> DARK = Set.of(
            "black", "blue", "green", "purple", "red", "gray", "magenta",
            "black_wood", "ebony", "spruce");
    /**
     * Both labels are opaque ARGB colours; any colour name not in DARK, including the empty one,
     * gets the dark text.
     */
    private static final int LABEL_DARK = 0xFF404040;
    private static final int LABEL_LIGHT = 0xFFEFEFEF;

    private final int rows;
    private final int cols;
    private final Identifier texture;
    private final int labelColour;

    public DecoStorageScreen(DecoStorageScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, calcImageWidth(handler), calcImageHeight(handler));
        this.rows = handler.getRows();
        this.cols = handler.getCols();
        String colour = handler.getColour();
        this.texture = Identifier.fromNamespaceAndPath("decocraft", "textures/gui/storage/" + (colour.isEmpty() ? "base" : colour) + ".png");
        this.labelColour = DARK.contains(colour) ? LABEL_LIGHT : LABEL_DARK;
        // top-left title; inventory label just above the player-inventory panel, left-aligned
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        // Puts the inventory label 4 px below the last storage row; with 3 rows that is 17 + 54 +
        // 4 = 75.
        this.inventoryLabelY = TOP + rows * SLOT_SIZE + 4;
    }

    // The box fits the row (7 + cols*18 + 7) but is at least as wide as the player-inventory
    // panel.
    private static int calcImageWidth(DecoStorageScreenHandler handler) {
        // A 9-column row gives 7 + 162 + 7 = 176, exactly the inventory width; 5 columns give 104,
        // so the image stays 176; 12 columns give 230.
        int storageWidth = SIDE + handler.getCols() * SLOT_SIZE + SIDE;
        return Math.max(INV_WIDTH, storageWidth);
    }

    private static int calcImageHeight(DecoStorageScreenHandler handler) {
        // Height grows by one slot per row; 3 rows give 114 + 54 = 168.
        return 114 + handler.getRows() * SLOT_SIZE;
    }

    @Override
    protected void init() {
        // super.init() centres the box first; the clamp then only pulls topPos back to 2 when a
        // tall box would start above the screen.
        super.init();
        // never let the box clip off the top
        topPos = Math.max(2, topPos);
    }

    // Width the rows/slots need, and the box's drawn width (wide enough for the slots and
    // the title, but never wider than the image).
    private int slotsWidth() {
        return SIDE + cols * SLOT_SIZE + SIDE;
    }

    private int panelWidth() {
        // Example: 5 columns and a 60 px title give max(104, 76) = 104, under the 176 image, so
        // the box is 104 wide; a long title can widen it, but never past the image width.
        return Math.min(imageWidth, Math.max(slotsWidth(), font.width(title) + 16));
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = leftPos, y = topPos;
        int pw = panelWidth();
        // With pw 104 and image 176 the panel starts 36 px right of leftPos, and qx lands at 139.
        int px = x + (imageWidth - pw) / 2; // drawn panel left edge
        int qx = px + pw - 1;               // drawn panel right-most column
        int py = y + TOP + rows * SLOT_SIZE; // player-inventory panel top

        // top strip: left bracket | stretch | right bracket
        blit(g, px, y, 0, 0, SIDE, TOP);
        // The middle stretch copies pw - 14 columns from the sheet; the right bracket is read from
        // the right end of the 176-wide panel art, so both corners keep their shape at any width.
        blit(g, px + SIDE, y, SIDE, 0, pw - 2 * SIDE, TOP);
        blit(g, px + pw - SIDE, y, INV_WIDTH - SIDE, 0, SIDE, TOP);

        // content rows: side borders repeated at 18px, empty slots inset so margin == SIDE
        int slotsX = x + (imageWidth - slotsWidth()) / 2 + SIDE;
        // slotsX centres the slot row by slotsWidth, not pw, so a title-widened panel still has
        // its slots centred; with 5 columns slotsX is leftPos + 43.
        for (int row = 0; row < rows; row++) {
            int sy = y + TOP + row * SLOT_SIZE;
            blit(g, px, sy, 0, TOP, SIDE, SLOT_SIZE);                             // left border
            fill(g, px + SIDE, sy, pw - 2 * SIDE, SLOT_SIZE);                     // interior
            blit(g, px + pw - SIDE, sy, INV_WIDTH - SIDE, TOP, SIDE, SLOT_SIZE);  // right border
            for (int col = 0; col < cols; col++) {
                blit(g, slotsX + col * SLOT_SIZE, sy, SIDE, TOP, SLOT_SIZE, SLOT_SIZE); // empty slot (behind items)
            }
        }

        int ix = x; // player-inventory panel: natural 176 width at the leftPos base
        // At full width both edges already meet, so the sheet's whole inventory panel is drawn
        // unchanged and the narrow path is skipped.
        if (pw >= INV_WIDTH) {
            blit(g, ix, py, 0, INV_V, INV_WIDTH, INV_HEIGHT); // full (sharp corners)
            return;
        }
        // Narrow-box variant: panel body without its top rim, then the rim rebuilt so it
        // joins the narrower box above.
        int bottomV = INV_V + BORDER;
        int bottomH = INV_HEIGHT - BORDER;
        blit(g, ix, py + BORDER, 0, bottomV, INV_WIDTH, bottomH);       // panel body
        blit(g, ix, py, 0, 0, px - ix + 1, BORDER);                     // left base cover (+1 overlap seam fix)
        blit(g, px + 1, py, 1, 4, 2, BORDER);                           // top-left bracket sliver
        fill(g, px + BORDER, py, qx - 2 - (px + BORDER), BORDER);       // top bar
        blit(g, qx - 2, py, TEX - 83, 40, 2, BORDER);                   // top-right bracket (runs 173-174)
        int right = ix + INV_WIDTH - qx; // mirror the left seam on the right
        blit(g, qx, py, INV_WIDTH - right, 0, right, BORDER);           // right base cover
    }

    // Draws a sheet region at the texture's native 256 scale.
    private void blit(GuiGraphicsExtractor g, int x, int y, int u, int v, int w, int h) {
        // Zero or negative sizes are skipped, so a segment that collapses at a given width draws
        // nothing.
        if (w > 0 && h > 0) {
            g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w, h, TEX, TEX);
        }
    }

    // Tiles a plain 160×13 interior region of the sheet across the area so stretching never
    // samples the frame.
    private void fill(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Example: a 90×18 interior takes one 90×13 tile and one 90×5 tile below it; the min calls
        // clip the last tiles to the area.
        for (int dy = 0; dy < h; dy += 13) {
            for (int dx = 0; dx < w; dx += 160) {
                blit(g, x + dx, y + dy, 8, 4, Math.min(160, w - dx), Math.min(13, h - dy));
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, delta);
        this.extractTooltip(guiGraphics, mouseX, mouseY);
    }

    protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // centre the title over the drawn panel
        int pw = panelWidth();
        int panelXOffset = (imageWidth - pw) / 2;
        int titleWidth = this.font.width(this.title);
        // Label coordinates are relative to leftPos: with image 176, pw 104 and a 60 px title, x =
        // 36 + 22 = 58.
        int centeredX = panelXOffset + (pw - titleWidth) / 2;
        guiGraphics.text(this.font, this.title, centeredX, this.titleLabelY, labelColour, false);
        // inventory label is left-aligned (8), not centred
        guiGraphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, this.labelColour, false);
    }
}
