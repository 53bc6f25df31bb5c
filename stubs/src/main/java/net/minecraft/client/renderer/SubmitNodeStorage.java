// Stand-in of the host (Minecraft): keeps a frame's submissions in order and draws them into a buffer source when the features render.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.profiling.ActiveProfiler;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jspecify.annotations.Nullable;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Node> nodes = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer customGeometryRenderer) {
        nodes.add(new Node(poseStack.last().copy(), renderType, customGeometryRenderer::render, submitter()));
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S renderState, PoseStack poseStack, RenderType renderType, int lightCoords,
        int overlayCoords, int tintedColor, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        nodes.add(new Node(poseStack.last().copy(), renderType, (pose, buffer) -> {
            PoseStack stack = new PoseStack();
            stack.last().pose().set(pose.pose());
            stack.last().normal().set(pose.normal());
            model.renderToBuffer(stack, buffer, lightCoords, overlayCoords, tintedColor);
        }, submitter()));
    }

    /** How many submissions wait to be drawn. */
    public int size() {
        return nodes.size();
    }

    /** Draws every submission, in order, into the buffer source, each in the profiler section of the renderer that submitted it, and forgets them. */
    public void render(MultiBufferSource.BufferSource bufferSource) {
        ProfilerFiller profiler = Profiler.get();
        for (Node node : nodes) {
            profiler.push(node.submitter());
            node.draw().accept(node.pose(), bufferSource.getBuffer(node.renderType()));
            bufferSource.endBatch();
            profiler.pop();
        }
        nodes.clear();
    }

    /** The profiler section a submission is made in. */
    private static String submitter() {
        return Profiler.get() instanceof ActiveProfiler profiler ? profiler.getPath() : "";
    }

    public void clear() {
        nodes.clear();
    }

    private record Node(PoseStack.Pose pose, RenderType renderType, BiConsumer<PoseStack.Pose, VertexConsumer> draw, String submitter) {
    }
}
