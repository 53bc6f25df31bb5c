// Stand-in of the host (Minecraft): the grid of chunk sections around the camera that the level renderer keeps (its size follows the view distance).
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;

public class ViewArea {
    protected final ClientLevel level;
    protected int sectionGridSizeY;
    protected int sectionGridSizeX;
    protected int sectionGridSizeZ;
    private int viewDistance;

    public ViewArea(ClientLevel level, int viewDistance) {
        this.level = level;
        setViewDistance(viewDistance);
    }

    protected void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
        int diameter = viewDistance * 2 + 1;
        this.sectionGridSizeX = diameter;
        this.sectionGridSizeY = Math.max(1, level.getHeight() >> 4);
        this.sectionGridSizeZ = diameter;
    }

    public int getViewDistance() {
        return viewDistance;
    }
}
