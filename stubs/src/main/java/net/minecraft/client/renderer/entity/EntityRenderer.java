// Stand-in of the host (Minecraft): draws a kind of entity: a render state is taken from the entity each frame (position, size, light), then submitted.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    /**
     * Only the frustum test is made here. Minecraft first drops entities beyond their render
     * distance and skips the frustum test for entities that opt out of culling.
     */
    public boolean shouldRender(T entity, Frustum culler, double camX, double camY, double camZ) {
        AABB box = entity.getBoundingBox().inflate(0.5, 0.5, 0.5);
        return culler.isVisible(box);
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTicks) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTicks);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTicks) {
        state.entityType = entity.getType();
        state.id = entity.getId();
        state.x = Mth.lerp(partialTicks, entity.xo, entity.getX());
        state.y = Mth.lerp(partialTicks, entity.yo, entity.getY());
        state.z = Mth.lerp(partialTicks, entity.zo, entity.getZ());
        state.ageInTicks = entity.tickCount + partialTicks;
        AABB box = entity.getBoundingBox();
        state.boundingBoxWidth = (float) box.getXsize();
        state.boundingBoxHeight = (float) box.getYsize();
        state.eyeHeight = entity.getEyeHeight();
        state.isDiscrete = entity.isShiftKeyDown();
        state.lightCoords = LevelRenderer.getLightCoords(entity.level(), BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ()));
    }

    /**
     * This body is empty; Minecraft's base submit also adds the name tag.
     */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
    }
}
