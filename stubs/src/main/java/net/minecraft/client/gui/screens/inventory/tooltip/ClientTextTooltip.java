// Stand-in of the host (Minecraft): a line of text of a tooltip, 10 pixels high.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ClientTextTooltip implements ClientTooltipComponent {
    private final Component text;

    /**
     * Takes a Component here, where the host's class takes a FormattedCharSequence.
     */
    public ClientTextTooltip(Component text) {
        this.text = text;
    }

    @Override
    public int getWidth(Font font) {
        return font.width(text);
    }

    @Override
    public int getHeight(Font font) {
        return 10;
    }

    @Override
    public void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        graphics.text(font, text, x, y, 0xFFFFFFFF, true);
    }
}
