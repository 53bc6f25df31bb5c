// Stand-in of the host (Minecraft): whether a stack's tooltip is shown at all.
package net.minecraft.world.item.component;

public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
