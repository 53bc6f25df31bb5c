// Stand-in of the host (Minecraft): the player model, a humanoid with wide or slim arms.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
    }

    public static ModelPart createRoot(boolean slim) {
        return HumanoidModel.createRoot(slim ? 3 : 4);
    }

    public boolean isSlim() {
        return slim;
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
        hat.visible = state.showHat;
    }
}
