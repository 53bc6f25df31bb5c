/*
 * Draws particle emitters from DecoCraft block models for every indexed block near the camera, and
 * then the note, vehicle, world and GPU particle passes, all at the after-translucent stage. Each
 * nearby, visible, non-animated block with locators gets its emitters from ParticleEmitterManager,
 * keyed by position. Those emitters are drawn with a pose translated to the block centre relative
 * to the camera. failedBlockModels remembers positions whose emitters came back empty, so they are
 * skipped until the model there changes. All buffered draws are flushed together once the passes
 * are done, and the GPU particle draw comes last.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.music.NoteParticles;
import com.lanvorio.decocraft.client.particles.DecoGpuParticles;
import com.lanvorio.decocraft.client.particles.ParticleEmitterManager;
import com.lanvorio.decocraft.client.particles.SnowstormEmitter;
import com.lanvorio.decocraft.client.particles.SnowstormParticleRenderer;
import com.lanvorio.decocraft.client.particles.StaticParticleIndex;
import com.lanvorio.decocraft.client.particles.VehicleParticles;
import com.lanvorio.decocraft.client.particles.WorldParticles;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders static particle locators for DecoCraft blocks.
 * Only renders blocks within 64 blocks of the camera.
 */
public class StaticParticleRenderer {
    
    /**
     * This is 64 squared, compared against the squared distance from the camera to the block
     * centre, so no square root is needed.
     */
    private static final int RENDER_DISTANCE_SQ = 4096;
    
    /** Blocks whose particle emitters failed to initialize - skip to avoid retrying every frame */
    private static final Map<BlockPos, String> failedBlockModels = new HashMap<>();
    
    /**
     * Render static particles for all DecoCraft blocks near the camera.
     * Called during RenderLevelStageEvent after translucent blocks.
     */
    public static void renderStaticParticles(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        
        PoseStack poseStack = event.getPoseStack();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.position();
        Frustum frustum = camera.getCullFrustum();
        
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        
        // Iterate only positions known to have particle locators.
        for (BlockPos pos : StaticParticleIndex.positions()) {
            double dx = pos.getX() + 0.5 - cameraPos.x;
            double dy = pos.getY() + 0.5 - cameraPos.y;
            double dz = pos.getZ() + 0.5 - cameraPos.z;
            if (dx * dx + dy * dy + dz * dz > RENDER_DISTANCE_SQ) continue;
            if (frustum != null) {
                // The visibility test uses a box larger than the block cell. It reaches 8 blocks
                // out on x and z, 4 below and 16 above, so a block whose own cell is off-screen
                // can still pass.
                AABB blockBounds = new AABB(
                    pos.getX() - 8, pos.getY() - 4, pos.getZ() - 8,
                    pos.getX() + 9, pos.getY() + 17, pos.getZ() + 9
                );
                if (!frustum.isVisible(blockBounds)) continue;
            }
        
            // Check if block is still a DecoCraft block
            BlockState state = mc.level.getBlockState(pos);
            // The index can still list a position whose block has since changed, so any block that
            // is not DecoCraft is skipped here.
            if (!(state.getBlock() instanceof DecocraftBlock block)) {
                continue;
            }
            // Non-animated with particle locators — render if locators exist
            if (Objects.equals(block.meta.type, "animated") ||
                block.model == null || block.model.locators == null || block.model.locators.isEmpty()) {
                continue;
            }
            
            // Get facing direction
            Direction facing = Direction.NORTH;
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            }
            
            // Check if we've already failed to initialize this block's emitters
            String modelName = block.meta.model;
            String failedModel = failedBlockModels.get(pos);
            if (failedModel != null && failedModel.equals(modelName)) {
                continue; // Skip - we already know this fails
            }
            
            // If the model changed since last failure, clear old failure record
            if (failedModel != null) {
                failedBlockModels.remove(pos);
                ParticleEmitterManager.removeEmitters(pos);
            }
            
            // Get or create particle emitters for this block
            Map<String, SnowstormEmitter> emitters = 
                ParticleEmitterManager.getOrCreateEmitters(pos, block.model, facing, AnimatedRenderer.entryScale(block.meta));
            
            if (emitters == null || emitters.isEmpty()) {
                // Record failure so we don't retry every frame
                failedBlockModels.put(pos, modelName);
                continue;
            }
            
            // Get lighting for the block
            int packedLight = LevelRenderer.getLightCoords(mc.level, pos);
            
            // Calculate block world position
            Vec3 blockWorldPos = Vec3.atCenterOf(pos);
            
            // Push pose for this block - particles use world coordinates internally
            poseStack.pushPose();
            // Translating by the block centre minus the camera keeps the vertex coordinates small
            // and relative to the camera.
            poseStack.translate(
                blockWorldPos.x - cameraPos.x,
                blockWorldPos.y - cameraPos.y,
                blockWorldPos.z - cameraPos.z
            );
            
            // Render all emitters for this block
            for (var entry : emitters.entrySet()) {
                SnowstormEmitter emitter = entry.getValue();
                // The block's world centre and the camera position are also passed, since the
                // particle positions are kept in world coordinates.
                SnowstormParticleRenderer.render(emitter, poseStack, bufferSource, packedLight, blockWorldPos, cameraPos);
            }
            
            // The pop matches the push above, which leaves the pose stack as it was for the passes
            // that follow.
            poseStack.popPose();
        }
        
        // Note particles are drawn at the same stage.
        NoteParticles.render(poseStack, bufferSource, cameraPos);

        // Vehicle and world particles are in world space, rendered with the camera-relative pose.
        VehicleParticles.render(poseStack, bufferSource, cameraPos);
        WorldParticles.render(poseStack, bufferSource, cameraPos);

        // Submit all batched particle draws
        bufferSource.endBatch();

        // Flush the GPU particle path once, after everything else.
        DecoGpuParticles.draw();
    }
}
