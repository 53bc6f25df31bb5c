// Stand-in of the host (Minecraft): the layers chunk sections are drawn in, each with its terrain pipeline.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderPipelines;

public enum ChunkSectionLayer {
    SOLID(RenderPipelines.SOLID_TERRAIN, 4194304, false),
    CUTOUT(RenderPipelines.CUTOUT_TERRAIN, 786432, false),
    TRANSLUCENT(RenderPipelines.TRANSLUCENT_TERRAIN, 786432, true);

    private final RenderPipeline pipeline;
    private final int bufferSize;
    private final boolean sortOnUpload;
    private final String label;

    ChunkSectionLayer(RenderPipeline pipeline, int bufferSize, boolean sortOnUpload) {
        this.pipeline = pipeline;
        this.bufferSize = bufferSize;
        this.sortOnUpload = sortOnUpload;
        this.label = name().toLowerCase(java.util.Locale.ROOT);
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public String label() {
        return label;
    }

    public VertexFormat vertexFormat() {
        return pipeline.getVertexFormat();
    }
}
