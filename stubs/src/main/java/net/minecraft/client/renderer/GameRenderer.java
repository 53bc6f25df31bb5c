// Stand-in of the host (Minecraft): draws a frame: places the camera at the camera entity (behind or in front of it when the point of view is a third person one), sets the projection, has the level renderer draw the level and places the first-person hands.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws only the level part of a frame. Unlike Minecraft, it draws no GUI or screen and ignores
 * advanceGameTime. The field of view and render distance are fixed at 70 degrees and 12 chunks
 * instead of being read from the options, and there is no view bobbing or hurt tilt.
 */
public class GameRenderer implements AutoCloseable {
    private static final float FOV = 70.0F;
    private static final float NEAR = 0.05F;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer;
    private final SubmitNodeStorage handSubmits = new SubmitNodeStorage();
    private float renderDistance = 12 * 16;
    private final ProjectionMatrixBuffer levelProjectionMatrixBuffer = new ProjectionMatrixBuffer("level");

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getDepthFar() {
        return Math.max(renderDistance * 4.0F, 32.0F);
    }

    public Matrix4f getProjectionMatrix(float aspectRatio) {
        return new Matrix4f().perspective(FOV * Mth.DEG_TO_RAD, aspectRatio, NEAR, getDepthFar());
    }

    /** One frame: the level when there is one (and a player), then the per-frame uniforms start over. */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        if (minecraft.level != null && minecraft.player != null) {
            renderLevel(deltaTracker);
        }
        RenderSystem.getDynamicUniforms().reset();
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        Entity cameraEntity = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        CameraType view = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, cameraEntity, !view.isFirstPerson(), view.isMirrored(), partialTick);
        Window window = minecraft.getWindow();
        float aspectRatio = (float) window.getWidth() / (float) window.getHeight();
        mainCamera.setProjection(aspectRatio, getDepthFar());
        setProjection(getProjectionMatrix(aspectRatio));
        Matrix4f modelView = new Matrix4f().rotation(new Quaternionf(mainCamera.rotation()).conjugate());
        minecraft.levelRenderer.renderLevel(deltaTracker, true, mainCamera, modelView);

        int light = LevelRenderer.getLightCoords(minecraft.level, BlockPos.containing(mainCamera.position().x, mainCamera.position().y,
            mainCamera.position().z));
        ProfilerFiller profiler = Profiler.get();
        profiler.push("hand");
        itemInHandRenderer.renderHandsWithItems(partialTick, new PoseStack(), handSubmits, minecraft.player, light);
        handSubmits.render(minecraft.renderBuffers().bufferSource());
        profiler.pop();
    }

    private void setProjection(Matrix4f projection) {
        RenderSystem.setProjectionMatrix(levelProjectionMatrixBuffer.getBuffer(projection), ProjectionType.PERSPECTIVE);
    }

    @Override
    public void close() {
        levelProjectionMatrixBuffer.close();
    }
}
