// Stand-in of the host (Minecraft): a named way of drawing (a render setup); draw() uploads a built mesh and draws it on the device.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class RenderType {
    private static final Vector4f WHITE = new Vector4f(1.0F, 1.0F, 1.0F, 1.0F);
    private static final Vector3f NO_OFFSET = new Vector3f();
    private static final Matrix4f NO_TEXTURE_TRANSFORM = new Matrix4f();

    private final String name;
    private final RenderSetup state;

    protected RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    /** Draws the mesh into the output target with this type's pipeline and textures, then closes it. */
    public void draw(MeshData mesh) {
        try (mesh) {
            RenderPipeline pipeline = state.pipeline;
            GpuBuffer vertexBuffer = pipeline.getVertexFormat().uploadImmediateVertexBuffer(mesh.vertexBuffer());
            int indexCount = mesh.drawState().indexCount();
            // The shared sequential index buffer is always used here, unlike Minecraft, which
            // uploads the mesh's own index buffer when it has one, as sorted translucent meshes
            // do.
            RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(mesh.drawState().mode());
            GpuBuffer indexBuffer = indices.getBuffer(indexCount);
            VertexFormat.IndexType indexType = indices.type();
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                .writeTransform(RenderSystem.getModelViewMatrix(), WHITE, NO_OFFSET, NO_TEXTURE_TRANSFORM);
            Map<String, RenderSetup.TextureAndSampler> textures = state.getTextures();
            RenderTarget target = state.outputTarget.getRenderTarget();
            GpuTextureView color = RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride
                : target.getColorTextureView();
            GpuTextureView depth = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
                : null;
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Immediate draw for " + name, color, OptionalInt.empty(), depth, OptionalDouble.empty())) {
                pass.setPipeline(pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transform);
                for (Map.Entry<String, RenderSetup.TextureAndSampler> texture : textures.entrySet()) {
                    pass.bindTexture(texture.getKey(), texture.getValue().textureView(), texture.getValue().sampler());
                }
                pass.setVertexBuffer(0, vertexBuffer);
                pass.setIndexBuffer(indexBuffer, indexType);
                pass.drawIndexed(0, 0, indexCount, 1);
            }
        }
    }

    public int bufferSize() {
        return state.bufferSize;
    }

    public VertexFormat format() {
        return state.pipeline.getVertexFormat();
    }

    public VertexFormat.Mode mode() {
        return state.pipeline.getVertexFormatMode();
    }

    public RenderPipeline pipeline() {
        return state.pipeline;
    }

    public boolean affectsCrumbling() {
        return state.affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return state.sortOnUpload;
    }

    public boolean isOutline() {
        return state.outlineProperty == RenderSetup.OutlineProperty.IS_OUTLINE;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + state + "]";
    }
}
