/*
 * Builds and paints a tooltip card from a DecoTooltip.Card: full-width tag lines before and after
 * a block of tags wrapped into rows, then item sections, each a header over a grid of up to nine
 * items per row. The first call to any measuring or drawing method computes the layout once into a
 * list of placed text entries plus the width and height fields. The text pass and the image pass
 * both read that list. Item grids are not placed, so the image pass recomputes each section's top
 * with the same arithmetic the layout uses. install points DecoTooltip's static hooks at client
 * state.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.items.DecoTooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The hover card: tag lines, a wrapped tag block and item sections, each with an optional icon.
 * Widths, heights and the draw pass all walk the same placement list, so they cannot disagree.
 */
public final class RelatedTooltip implements ClientTooltipComponent {
    /** The thumbnail size every section draws at. */
    private static final int ICON = 18;
    /** Items per row. */
    private static final int PER_ROW = 9;
    /** Height of a text-only header or of the "more" line. */
    private static final int TITLE = 11;
    /** Drawn height of an icon. */
    private static final int TAG_ICON = 16;
    /**
     * TAG_GAP separates an icon from its text, TAG_SPACE separates neighbouring tags on one row,
     * and TAG_ROW is the height every tag line and tag row takes.
     */
    private static final int TAG_GAP = 3;
    private static final int TAG_SPACE = 6;
    private static final int TAG_ROW = 18;
    /** Width at which the tag block wraps. */
    private static final int TAG_WIDTH = 180;
    private final DecoTooltip.Card card;
    /**
     * Null until lay runs; entries go in the order before lines, tags, after lines, then section
     * headers and "more" lines, and tagRows depends on that order.
     */
    private List<Placed> placed;
    private int width;
    private int height;

    /**
     * One line of text or one tag, ready to paint. {@code icon} names a tooltip icon or is null
     * when the tag has no drawable icon. {@code mid} centres the text in the 18 px row instead of
     * aligning it to the top.
     */
    private record Placed(int x, int y, Component text, String icon, int color, boolean mid) {}

    /**
     * Layout is deferred until a Font is available through the measuring or drawing calls.
     */
    public RelatedTooltip(DecoTooltip.Card card) {
        this.card = card;
    }

    /**
     * Hooks the client-side checks the card needs: Ctrl state, whether the creative screen is
     * open, an icon lookup that only accepts existing sprites, and the staged hints.
     */
    public static void install() {
        DecoTooltip.control = () -> Minecraft.getInstance().hasControlDown();
        // Only the client thread reads the current screen; other threads always get false.
        DecoTooltip.creative = () -> Minecraft.getInstance().isSameThread()
            && Minecraft.getInstance().screen instanceof CreativeModeInventoryScreen;
        DecoTooltip.icon = RelatedTooltip::hasIcon;
        DecoTooltip.hints = CreativeVariantGroups::staged;
    }

    private static Identifier iconOf(String id) {
        return Identifier.fromNamespaceAndPath("decocraft", "tooltip/" + id);
    }

    private static boolean hasIcon(String id) {
        // A sprite that resolves to the missing-texture location counts as no icon, so tags
        // without art fall back to plain text.
        return !contents(id).name().equals(MissingTextureAtlasSprite.getLocation());
    }

    /** The icon's sprite in the GUI atlas; its shape comes from there rather than a number per icon. */
    private static SpriteContents contents(String id) {
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.GUI)
            .getSprite(iconOf(id)).contents();
    }

    /** The icon's width when drawn 16 pixels high, keeping its aspect ratio. */
    private static int iconWidth(String id) {
        SpriteContents c = contents(id);
        // A 32x16 sprite gives 32 * 16 / 16 = 32 px wide; both max(1, ...) guards keep a
        // zero-sized sprite from dividing by zero or yielding width 0.
        return Math.max(1, c.width() * TAG_ICON / Math.max(1, c.height()));
    }

    private static int rows(DecoTooltip.Section s) {
        // Ceiling division: 10 items give (10 + 8) / 9 = 2 rows, 0 items give 0 rows.
        return (s.items().size() + PER_ROW - 1) / PER_ROW;
    }

    private static Component more(DecoTooltip.Section s) {
        // Translatable, with an English fallback.
        return Component.translatableWithFallback("tooltip.decocraft.related.more", "+%s more", s.more());
    }

    private static int wide(Font font, Component text, String icon) {
        // The icon and its gap count toward the width only when an icon will actually be drawn.
        return (icon != null ? iconWidth(icon) + TAG_GAP : 0) + font.width(text);
    }

    /** The id when its icon texture exists, otherwise null so only the text is drawn. */
    private static String iconFor(String id) {
        return DecoTooltip.icon.test(id) ? id : null;
    }

    /** One full-width tag line; {@code y} is its top edge, the next line's top is returned. */
    private int line(Font font, DecoTooltip.Tag tag, int y) {
        String icon = iconFor(tag.id());
        // Grey text, centred against its icon.
        placed.add(new Placed(0, y, tag.text(), icon, 0xFFAAAAAA, true));
        width = Math.max(width, wide(font, tag.text(), icon));
        return y + TAG_ROW;
    }

    /** Lays the whole card out once; the measuring and drawing methods all read this. */
    private void lay(Font font) {
        // Later calls reuse the first layout even if a different Font is passed.
        if (placed != null) return;
        placed = new ArrayList<>();
        // The 2 px top padding is repeated in extractImage's starting offset.
        int y = 2;
        for (DecoTooltip.Tag tag : card.before()) y = line(font, tag, y);
        // Tags wrap into rows no wider than TAG_WIDTH.
        int x = 0;
        for (DecoTooltip.Tag tag : card.tags()) {
            String icon = iconFor(tag.id());
            int w = wide(font, tag.text(), icon);
            // A row wraps only when it already holds a tag, so an over-wide tag still sits alone
            // on its own row; for example x = 170 and w = 20 gives 170 + 6 + 20 = 196 > 180, which
            // starts a new row.
            if (x > 0 && x + TAG_SPACE + w > TAG_WIDTH) {
                y += TAG_ROW;
                x = 0;
            }
            if (x > 0) x += TAG_SPACE;
            // Grey text, centred against its icon.
            placed.add(new Placed(x, y, tag.text(), icon, 0xFFAAAAAA, true));
            x += w;
            width = Math.max(width, x);
        }
        // Advances past the last tag row, which the loop itself never closes.
        if (!card.tags().isEmpty()) y += TAG_ROW;
        for (DecoTooltip.Tag tag : card.after()) y = line(font, tag, y);
        for (DecoTooltip.Section s : card.sections()) {
            // With an icon the header takes a full icon row; without one, a text line.
            String icon = iconFor(s.id());
            // Headers with an icon are centred in an 18 px row; text-only headers are top-aligned
            // in an 11 px line.
            placed.add(new Placed(0, y, s.title(), icon, 0xFFAAAAAA, icon != null));
            width = Math.max(width, wide(font, s.title(), icon));
            // The grid is as wide as its first row, capped at nine items of 18 px.
            width = Math.max(width, Math.min(s.items().size(), PER_ROW) * ICON);
            // Item rows get vertical space here but no placement; extractImage draws them into
            // this gap.
            y += (icon != null ? ICON : TITLE) + rows(s) * ICON;
            if (s.more() > 0) {
                placed.add(new Placed(0, y, more(s), null, 0xFF777777, false));
                width = Math.max(width, font.width(more(s)));
                y += TITLE;
            }
            // 2 px padding after every section, mirrored in extractImage.
            y += 2;
        }
        height = y;
    }
    /** The measured total height, including each section's bottom padding. */
    public int getHeight(Font font) {
        lay(font);
        return height;
    }
    /** The widest measured line. */
    public int getWidth(Font font) {
        lay(font);
        return width;
    }

    /** Draws each laid-out line at its measured place. */
    public void extractText(GuiGraphicsExtractor g, Font font, int x, int y) {
        lay(font);
        for (Placed p : placed) {
            // Text is shifted right past the icon and its gap, matching the width wide measured.
            int dx = p.icon() != null ? iconWidth(p.icon()) + TAG_GAP : 0;
            // Centre the 9 px text in an 18 px row.
            int dy = p.mid() ? (ICON - 9) / 2 : 0;
            g.text(font, p.text(), x + p.x() + dx, y + p.y() + dy, p.color(), true);
        }
    }
    /** Draws every icon and item thumbnail at the places the layout reserved for them. */
    public void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor g) {
        lay(font);
        for (Placed p : placed) {
            if (p.icon() != null) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, iconOf(p.icon()), x + p.x(), y + p.y(), iconWidth(p.icon()), TAG_ICON);
            }
        }
        // Skips the top padding, the before and after lines and the tag rows to reach the first
        // section's top, the same total lay reached before its section loop.
        int at = y + 2 + (card.before().size() + card.after().size()) * TAG_ROW + tagRows() * TAG_ROW;
        for (DecoTooltip.Section s : card.sections()) {
            // Must pick the same header height as lay, or the items drift off the space reserved
            // for them.
            at += DecoTooltip.icon.test(s.id()) ? ICON : TITLE;
            for (int i = 0; i < s.items().size(); i++) {
                ItemStack stack = s.items().get(i);
                g.item(stack, x + (i % PER_ROW) * ICON, at + (i / PER_ROW) * ICON);
            }
            // Advances past the grid, the optional "more" line and the 2 px padding, matching lay.
            at += rows(s) * ICON + (s.more() > 0 ? TITLE : 0) + 2;
        }
    }

    private int tagRows() {
        if (card.tags().isEmpty()) return 0;
        // The tag block's placements follow the "before" lines; derive its vertical extent from
        // the same placements used for drawing instead of duplicating the wrap arithmetic.
        int first = card.before().size();
        // Tag placements start right after the before lines; the rows spanned are the distance
        // between the first and last tag's y divided by the row height, plus one.
        int top = placed.get(first).y();
        int bottom = placed.get(first + card.tags().size() - 1).y();
        return (bottom - top) / TAG_ROW + 1;
    }
}
