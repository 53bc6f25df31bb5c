// Stand-in of the host (Minecraft): extra content of a tooltip beyond its lines, drawn by a client-side component.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
