/*
 * Draws one guidebook page at the book's corner and reports where its links are. Texts are drawn
 * line by line (split at line breaks and, with a width, wrapped at word gaps), sprites come from
 * the book's sheet and items show their icon. A link under the mouse is drawn in the hover colour,
 * and one level lower while the mouse is held on it.
 */
package com.lanvorio.decocraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class PageRenderer {

    private static final int LINK_HOVER = 0xFF2F5FBF;

    private PageRenderer() {}

    /** A clickable area of the page, in screen pixels, and the tab and page it opens. */
    public record LinkRegion(int x, int y, int w, int h, int tab, int page) {}

    public static List<LinkRegion> render(GuiGraphicsExtractor g, Font font, GuiSheet sheet, PageDocument.Page page,
                                          int left, int top, int mouseX, int mouseY, boolean pressed) {
        List<LinkRegion> links = new ArrayList<>();
        for (PageDocument.Element e : page.elements) {
            int x = left + e.x;
            int y = top + e.y;
            List<String> lines = e.text == null ? List.of() : lines(font, e.text, e.width);
            int w = 0, h = 0;
            for (String line : lines) w = Math.max(w, font.width(line));
            h += lines.size() * (font.lineHeight + 1);
            GuiSheet.Sprite sprite = e.sprite == null ? null : sheet.sprite(e.sprite);
            if (sprite != null) {
                w = Math.max(w, Math.round(sprite.w * e.scale));
                h = Math.max(h, Math.round(sprite.h * e.scale));
            }
            if (e.item != null) {
                w = Math.max(w, 16);
                h = Math.max(h, 16);
            }
            boolean link = e.link != null && e.link.length >= 2;
            boolean hover = link && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
            if (link) links.add(new LinkRegion(x, y, w, h, e.link[0], e.link[1]));
            if (hover && pressed) y++;

            if (sprite != null) sheet.draw(g, e.sprite, e.frame, x, y, e.scale);
            if (e.item != null) g.item(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(e.item))), x, y);
            for (int i = 0; i < lines.size(); i++) {
                g.text(font, lines.get(i), x, y + i * (font.lineHeight + 1), hover ? LINK_HOVER : e.color, false);
            }
        }
        return links;
    }

    /** The text's lines: its own line breaks, and with a width above 0 wrapped at spaces to fit. */
    private static List<String> lines(Font font, String text, int width) {
        List<String> out = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            if (width <= 0) {
                out.add(paragraph);
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && font.width(next) > width) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(next);
                }
            }
            out.add(line.toString());
        }
        return out;
    }
}
