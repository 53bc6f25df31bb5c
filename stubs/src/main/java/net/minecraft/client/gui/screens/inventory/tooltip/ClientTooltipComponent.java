// Stand-in of the host (Minecraft, with NeoForge's factories): one part of a tooltip as the client draws it: a line
// of text or an image made by the factory registered for a TooltipComponent.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.neoforge.client.gui.ClientTooltipComponentManager;

public interface ClientTooltipComponent {
    /** The client part for the tooltip component, made by its factory; an unknown kind is an error. */
    static ClientTooltipComponent create(TooltipComponent component) {
        ClientTooltipComponent created = ClientTooltipComponentManager.createClientTooltipComponent(component);
        if (created == null) {
            throw new IllegalArgumentException("Unknown TooltipComponent");
        }
        return created;
    }

    int getHeight(Font font);

    int getWidth(Font font);

    default void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
    }

    default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {
    }
}
