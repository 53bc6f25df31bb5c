// Stand-in of the host (Minecraft): draws living entities: turns, walk cycle and size into the state, then the posed model and its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Unlike Minecraft's living entity renderer, this stub reads only a few fields from the entity and
 * applies no sleeping, upside-down or scale handling when posing.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
    extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        float headRot = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        // The body turn is taken from the latest tick with no blending between ticks, unlike
        // Minecraft, which interpolates it by partialTicks as it does the head turn.
        state.bodyRot = entity.yBodyRot;
        state.yRot = Mth.wrapDegrees(headRot - state.bodyRot);
        state.xRot = entity.getXRot(partialTicks);
        state.walkAnimationPos = entity.walkAnimation.position(partialTicks);
        state.walkAnimationSpeed = entity.walkAnimation.speed(partialTicks);
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTicks : 0.0F;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        state.isPassenger = entity.isPassenger();
        state.pose = entity.getPose();
        // Scale and age scale are fixed at 1 here, unlike Minecraft, which takes both from the
        // entity.
        state.scale = 1.0F;
        state.ageScale = 1.0F;
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        poseStack.pushPose();
        setupRotations(state, poseStack, state.bodyRot, state.scale);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        RenderType renderType = getRenderType(state);
        if (renderType != null && !state.isInvisible) {
            submitNodeCollector.submitModel(model, state, poseStack, renderType, state.lightCoords,
                OverlayTexture.pack(0.0F, state.hasRedOverlay), -1, null);
        }
        // Layers are skipped for an invisible entity, unlike Minecraft, where they are still
        // drawn, so armour on an invisible mob shows.
        if (!state.isInvisible) {
            for (RenderLayer<S, M> layer : layers) {
                layer.submit(poseStack, submitNodeCollector, state.lightCoords, state, state.yRot, state.xRot);
            }
        }
        poseStack.popPose();
        super.submit(state, poseStack, submitNodeCollector, camera);
    }

    protected @Nullable RenderType getRenderType(S state) {
        return model.renderType(getTextureLocation(state));
    }

    /**
     * The scale argument is unused here, and only the body turn and the death fall are applied,
     * unlike Minecraft, which also turns sleeping, spinning and upside-down entities.
     */
    protected void setupRotations(S state, PoseStack poseStack, float bodyRot, float scale) {
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
        if (state.deathTime > 0.0F) {
            float fall = (state.deathTime - 1.0F) / 20.0F * 1.6F;
            poseStack.mulPose(Axis.ZP.rotationDegrees(Math.min(Mth.sqrt(fall), 1.0F) * 90.0F));
        }
    }
}
