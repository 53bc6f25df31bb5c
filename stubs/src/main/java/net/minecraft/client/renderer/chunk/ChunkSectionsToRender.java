// Stand-in of the host (Minecraft): the compiled section meshes of a frame, per layer; renderGroup draws a group's layers with their pipelines over the block atlas, with the shared quad indices taken as it draws.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;

public record ChunkSectionsToRender(Map<ChunkSectionLayer, List<Draw>> drawsPerLayer, int maxIndicesRequired) {
    public void renderGroup(ChunkSectionLayerGroup group, GpuSampler textureSampler) {
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        GpuBuffer indexBuffer = maxIndicesRequired == 0 ? null : indices.getBuffer(maxIndicesRequired);
        for (ChunkSectionLayer layer : group.layers()) {
            RenderPipeline pipeline = layer.pipeline();
            List<Draw> draws = drawsPerLayer.getOrDefault(layer, List.of());
            if (draws.isEmpty()) {
                continue;
            }
            GpuTextureView color = RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride
                : target.getColorTextureView();
            GpuTextureView depth = RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride
                : target.getDepthTextureView();
            GpuTextureView atlas = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Section layers for " + layer.label(), color, OptionalInt.empty(), depth, OptionalDouble.empty())) {
                pass.setPipeline(pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.bindTexture("Sampler0", atlas, textureSampler);
                for (Draw draw : draws) {
                    pass.setUniform("DynamicTransforms", draw.transform());
                    pass.setVertexBuffer(0, draw.vertexBuffer());
                    pass.setIndexBuffer(indexBuffer, indices.type());
                    pass.drawIndexed(0, 0, draw.indexCount(), 1);
                }
            }
        }
    }

    public record Draw(GpuBuffer vertexBuffer, int indexCount, GpuBufferSlice transform) {
    }
}
