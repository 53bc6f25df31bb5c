// Stand-in of the host (Minecraft): the feature renderer of models; its crumbling overlay names the breaking stage and the camera pose the cracks are laid out from.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelFeatureRenderer {
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
