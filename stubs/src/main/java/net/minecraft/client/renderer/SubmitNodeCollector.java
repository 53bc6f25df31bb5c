// Stand-in of the host (Minecraft): where renderers submit what they draw during a frame (models and custom geometry, each with its pose and render type).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.jspecify.annotations.Nullable;

public interface SubmitNodeCollector {
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer customGeometryRenderer);

    <S> void submitModel(Model<? super S> model, S renderState, PoseStack poseStack, RenderType renderType, int lightCoords,
        int overlayCoords, int tintedColor, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
