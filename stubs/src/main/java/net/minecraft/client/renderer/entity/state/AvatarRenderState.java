// Stand-in of the host (Minecraft): the render state of a player-like avatar.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
    public boolean isSpectator;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean slim;
}
