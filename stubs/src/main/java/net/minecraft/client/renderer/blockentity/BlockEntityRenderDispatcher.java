// Stand-in of the host (Minecraft): holds the block entity renderers; takes render states from block entities and submits them.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private final EntityRenderDispatcher entityRenderer;
    private final ItemModelResolver itemModelResolver;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = Map.of();
    private Vec3 cameraPos = Vec3.ZERO;

    public BlockEntityRenderDispatcher(EntityRenderDispatcher entityRenderer, ItemModelResolver itemModelResolver) {
        this.entityRenderer = entityRenderer;
        this.itemModelResolver = itemModelResolver;
    }

    /** Makes the renderers again from the registered providers. */
    public void resetRenderers() {
        renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(this, entityRenderer, itemModelResolver));
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> @Nullable BlockEntityRenderer<E, S> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E, S>) renderers.get(blockEntity.getType());
    }

    /** The renderer that submits the state. */
    public @Nullable BlockEntityRenderer<?, ?> getRenderer(BlockEntityRenderState state) {
        return renderers.get(state.blockEntityType);
    }

    public void prepare(Vec3 cameraPos) {
        this.cameraPos = cameraPos;
    }

    /** The block entity's render state for this frame, or null when it has no renderer or is too far to draw. */
    public <E extends BlockEntity, S extends BlockEntityRenderState> @Nullable S tryExtractRenderState(E blockEntity, float partialTicks,
        ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer<E, S> renderer = getRenderer(blockEntity);
        // This stub does not check whether the block entity's type is valid for its block state,
        // unlike Minecraft, which also returns null in that case.
        if (renderer == null || !blockEntity.hasLevel() || !renderer.shouldRender(blockEntity, cameraPos)) {
            return null;
        }
        S state = renderer.createRenderState();
        BlockEntityRenderState.extractBase(blockEntity, state, breakProgress);
        renderer.extractRenderState(blockEntity, state, partialTicks, cameraPos, breakProgress);
        return state;
    }

    @SuppressWarnings("unchecked")
    public <S extends BlockEntityRenderState> void submit(S state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
        CameraRenderState camera) {
        BlockEntityRenderer<?, S> renderer = (BlockEntityRenderer<?, S>) renderers.get(state.blockEntityType);
        if (renderer != null) {
            renderer.submit(state, poseStack, submitNodeCollector, camera);
        }
    }
}
