// Stand-in of the host (Minecraft): the GUI font. Every character advances the same 6 pixels (5 for the glyph, 1
// between glyphs, as most of the host's default font does); formatting codes (a section sign and the letter after
// it) take no room.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int ADVANCE = 6;
    private static final int FORMATTING_CODE = '\u00a7';

    public final int lineHeight = 9;

    /** The width of the text in GUI pixels. */
    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == FORMATTING_CODE) {
                i++;
            } else if (!Character.isLowSurrogate(c)) {
                width += ADVANCE;
            }
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
