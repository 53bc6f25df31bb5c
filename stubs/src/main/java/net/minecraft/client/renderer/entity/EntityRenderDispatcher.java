// Stand-in of the host (Minecraft): holds the entity renderers (players use the wide player renderer); takes render states from entities and submits them at their place.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;

import org.jspecify.annotations.Nullable;

public class EntityRenderDispatcher implements ResourceManagerReloadListener {
    private final Minecraft minecraft;
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers = Map.of();
    private Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers = Map.of();
    private Map<PlayerModelType, AvatarRenderer<LivingEntity>> mannequinRenderers = Map.of();
    private final Map<EntityRenderState, EntityRenderer<?, ?>> extracted = new IdentityHashMap<>();

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    /** Makes the renderers again: one per registered entity type, and the player and mannequin renderers per model type. */
    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemModelResolver);
        this.renderers = EntityRenderers.createEntityRenderers(context);
        this.playerRenderers = EntityRenderers.createAvatarRenderers(context);
        this.mannequinRenderers = EntityRenderers.createMannequinRenderers(context);
    }

    /** The player renderers by model type (the ones mods add layers to). */
    public Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> getPlayerRenderers() {
        return playerRenderers;
    }

    /** The mannequin renderers by model type. */
    public Map<PlayerModelType, AvatarRenderer<LivingEntity>> getMannequinRenderers() {
        return mannequinRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> @Nullable EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            return (EntityRenderer<? super T, ?>) playerRenderers.get(PlayerModelType.WIDE);
        }
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E, ?> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> @Nullable EntityRenderState extractEntity(E entity, float partialTicks) {
        EntityRenderer<E, ?> renderer = (EntityRenderer<E, ?>) getRenderer(entity);
        if (renderer == null) {
            return null;
        }
        EntityRenderState state = renderer.createRenderState(entity, partialTicks);
        extracted.put(state, renderer);
        return state;
    }

    /** Submits the state's entity with the pose moved to x, y, z (relative to the camera). */
    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z, PoseStack poseStack,
        SubmitNodeCollector submitNodeCollector) {
        EntityRenderer<?, S> renderer = (EntityRenderer<?, S>) getRenderer(state);
        if (renderer == null) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.submit(state, poseStack, submitNodeCollector, camera);
        poseStack.popPose();
    }

    /** The renderer that submits the state: the one that took it, else its entity type's. */
    public @Nullable EntityRenderer<?, ?> getRenderer(EntityRenderState state) {
        EntityRenderer<?, ?> renderer = extracted.get(state);
        if (renderer != null) {
            return renderer;
        }
        return state.entityType == null ? null : renderers.get(state.entityType);
    }

    /** Forgets the states taken last frame. */
    public void prepare() {
        extracted.clear();
    }
}
