// Stand-in of the host (Minecraft): the GL command encoder: opens passes, sets up each draw (program, uniforms, textures, blend), clears and writes buffers and textures in memory, presents a frame by finishing its commands on the device. Nothing is rasterized.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11C;

public class GlCommandEncoder implements CommandEncoder {
    private final GlDevice device;
    private @Nullable RenderPipeline lastPipeline;
    private @Nullable GlProgram lastProgram;
    private boolean inRenderPass;

    protected GlCommandEncoder(GlDevice device) {
        this.device = device;
    }

    GlDevice device() {
        return device;
    }

    @Override
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
        return createRenderPass(label, colorTexture, clearColor, null, OptionalDouble.empty());
    }

    @Override
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
        @Nullable GpuTextureView depthTexture, OptionalDouble clearDepth) {
        if (inRenderPass) {
            throw new IllegalStateException("Close the existing render pass before creating a new one!");
        }
        if (colorTexture.isClosed()) {
            throw new IllegalStateException("Color texture is closed");
        }
        if ((colorTexture.texture().usage() & GpuTexture.USAGE_RENDER_ATTACHMENT) == 0) {
            throw new IllegalStateException("Color texture must have USAGE_RENDER_ATTACHMENT");
        }
        if (depthTexture != null) {
            if (depthTexture.isClosed()) {
                throw new IllegalStateException("Depth texture is closed");
            }
            if ((depthTexture.texture().usage() & GpuTexture.USAGE_RENDER_ATTACHMENT) == 0) {
                throw new IllegalStateException("Depth texture must have USAGE_RENDER_ATTACHMENT");
            }
        }
        inRenderPass = true;
        clearColor.ifPresent(argb -> fill(colorTexture.texture(), argb));
        if (depthTexture != null) {
            clearDepth.ifPresent(depth -> fill(depthTexture.texture(), Float.floatToIntBits((float) depth)));
        }
        return new GlRenderPass(this, colorTexture, depthTexture);
    }

    void finishRenderPass() {
        inRenderPass = false;
    }

    @Override
    public void clearColorTexture(GpuTexture texture, int argb) {
        checkNotInPass();
        if (!texture.getFormat().hasColorAspect()) {
            throw new IllegalStateException("Trying to clear a non-color texture as color");
        }
        if (texture.isClosed()) {
            throw new IllegalStateException("Can't clear a closed texture");
        }
        fill(texture, argb);
    }

    @Override
    public void clearDepthTexture(GpuTexture texture, double depth) {
        checkNotInPass();
        if (!texture.getFormat().hasDepthAspect()) {
            throw new IllegalStateException("Trying to clear a non-depth texture as depth");
        }
        fill(texture, Float.floatToIntBits((float) depth));
    }

    private static void fill(GpuTexture texture, int value) {
        for (int[] layer : ((GlTexture) texture).layers) {
            Arrays.fill(layer, value);
        }
    }

    @Override
    public void writeToBuffer(GpuBufferSlice destination, ByteBuffer data) {
        checkNotInPass();
        GlBuffer buffer = (GlBuffer) destination.buffer();
        if (buffer.isClosed()) {
            throw new IllegalStateException("Buffer already closed");
        }
        if ((buffer.usage() & GpuBuffer.USAGE_COPY_DST) == 0) {
            throw new IllegalStateException("Buffer needs USAGE_COPY_DST to be a destination for a copy");
        }
        int size = data.remaining();
        if (size > destination.length()) {
            throw new IllegalArgumentException("Cannot write more data than the slice allows (attempting to write " + size
                + " bytes into a slice of length " + destination.length() + ")");
        }
        buffer.contents.put(Math.toIntExact(destination.offset()), data, data.position(), size);
    }

    @Override
    public void writeToTexture(GpuTexture destination, NativeImage source, int mipLevel, int depthOrLayer, int destX, int destY,
        int width, int height, int sourceX, int sourceY) {
        checkNotInPass();
        checkWritable(destination, mipLevel, depthOrLayer, destX, destY, width, height);
        // Writes to mip levels above 0 pass the checks but are dropped in this stub, unlike the
        // game's encoder, which uploads them to that level.
        if (mipLevel != 0) {
            return;
        }
        int[] layer = ((GlTexture) destination).layers[depthOrLayer];
        int textureWidth = destination.getWidth(0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                layer[(destX + x) + (destY + y) * textureWidth] = source.getPixel(sourceX + x, sourceY + y);
            }
        }
    }

    @Override
    public void writeToTexture(GpuTexture destination, ByteBuffer source, NativeImage.Format format, int mipLevel, int depthOrLayer,
        int destX, int destY, int width, int height) {
        checkNotInPass();
        checkWritable(destination, mipLevel, depthOrLayer, destX, destY, width, height);
        int components = format.components();
        if (source.remaining() < width * height * components) {
            throw new IllegalArgumentException("Copy would overrun the source buffer (remaining length of " + source.remaining()
                + ", but copy is " + width + "x" + height + " of format " + format + ")");
        }
        // As with the image write, a mip level above 0 is still checked against the source's
        // remaining bytes and then dropped in this stub.
        if (mipLevel != 0) {
            return;
        }
        int[] layer = ((GlTexture) destination).layers[depthOrLayer];
        int textureWidth = destination.getWidth(0);
        int at = source.position();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = source.get(at) & 0xFF;
                int g = components > 1 ? source.get(at + 1) & 0xFF : r;
                int b = components > 2 ? source.get(at + 2) & 0xFF : r;
                int a = components > 3 ? source.get(at + 3) & 0xFF : components == 2 ? source.get(at + 1) & 0xFF : 0xFF;
                layer[(destX + x) + (destY + y) * textureWidth] = a << 24 | r << 16 | g << 8 | b;
                at += components;
            }
        }
    }

    /** The end of a frame: with no window to copy the texture to, the frame's commands are finished, as a window's buffer swap waits for them. */
    @Override
    public void presentTexture(GpuTextureView textureView) {
        checkNotInPass();
        GpuTexture texture = textureView.texture();
        if (!texture.getFormat().hasColorAspect()) {
            throw new IllegalStateException("Cannot present a non-color texture!");
        }
        if ((texture.usage() & GpuTexture.USAGE_COPY_SRC) == 0) {
            throw new IllegalStateException("Color texture must have USAGE_COPY_SRC to presented to the screen");
        }
        if (texture.getDepthOrLayers() > 1) {
            throw new UnsupportedOperationException("Textures with multiple depths or layers are not yet supported for presentation");
        }
        GL11C.glFinish();
    }

    private static void checkWritable(GpuTexture destination, int mipLevel, int depthOrLayer, int destX, int destY, int width, int height) {
        if (destination.isClosed()) {
            throw new IllegalStateException("Destination texture is closed");
        }
        if ((destination.usage() & GpuTexture.USAGE_COPY_DST) == 0) {
            throw new IllegalStateException("Destination texture needs USAGE_COPY_DST to be a destination for a copy");
        }
        if (mipLevel < 0 || mipLevel >= destination.getMipLevels()) {
            throw new IllegalArgumentException("Invalid mipLevel " + mipLevel);
        }
        if (depthOrLayer < 0 || depthOrLayer >= destination.getDepthOrLayers()) {
            throw new IllegalArgumentException("Invalid layer " + depthOrLayer);
        }
        if (destX < 0 || destY < 0 || destX + width > destination.getWidth(mipLevel) || destY + height > destination.getHeight(mipLevel)) {
            throw new IllegalArgumentException("Dest texture (" + destination.getWidth(mipLevel) + "x" + destination.getHeight(mipLevel)
                + ") is not large enough to write a rectangle of " + width + "x" + height + " at " + destX + "x" + destY);
        }
    }

    private void checkNotInPass() {
        if (inRenderPass) {
            throw new IllegalStateException("Close the existing render pass before performing additional commands");
        }
    }

    void executeDraw(GlRenderPass pass, int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        if (!trySetup(pass, List.of("DynamicTransforms"))) {
            return;
        }
        device.countDraw(indexCount * Math.max(1, instanceCount));
        // The profiler in use counts each pipeline's draws and primitives (a quad is six indices, two triangles).
        RenderPipeline pipeline = pass.pipeline.info();
        VertexFormat.Mode mode = pipeline.getVertexFormatMode();
        int primitives = (mode == VertexFormat.Mode.QUADS ? indexCount / 6 : indexCount / mode.primitiveLength) * Math.max(1, instanceCount);
        ProfilerFiller profiler = Profiler.get();
        profiler.incrementCounter(pipeline.getLocation() + " draws", 1);
        profiler.incrementCounter(pipeline.getLocation() + " " + mode.name().toLowerCase(Locale.ROOT), primitives);
    }

    /** Uses the pass's program and binds its uniform blocks, textures and blend state; false when the pipeline cannot draw. */
    private boolean trySetup(GlRenderPass renderPass, Collection<String> dynamicUniforms) {
        GlRenderPipeline glPipeline = renderPass.pipeline;
        if (glPipeline == null || !glPipeline.isValid()) {
            return false;
        }
        GlProgram program = glPipeline.program();
        RenderPipeline pipeline = glPipeline.info();
        if (lastProgram != program) {
            GlStateManager._glUseProgram(program.getProgramId());
            lastProgram = program;
        }
        // Uniform slices are only checked for presence in this stub; the game's encoder also binds
        // each slice to its uniform block.
        for (RenderPipeline.UniformDescription uniform : pipeline.getUniforms()) {
            GpuBufferSlice slice = renderPass.uniforms.get(uniform.name());
            if (slice == null && !dynamicUniforms.contains(uniform.name()) && !"Projection".equals(uniform.name())) {
                throw new IllegalStateException("Missing uniform " + uniform.name() + " (should be " + uniform.type() + ")");
            }
        }
        List<String> samplers = program.getSamplers();
        for (int unit = 0; unit < samplers.size(); unit++) {
            String name = samplers.get(unit);
            GlRenderPass.TextureViewAndSampler bound = renderPass.samplers.get(name);
            if (bound == null) {
                continue;
            }
            // Only the texture name is bound here; the pass's sampler and the view's mip range are
            // not applied, which the game's encoder sets for each unit.
            GlStateManager._activeTexture(GlStateManager.GL_TEXTURE0 + unit);
            GlStateManager._bindTexture(((GlTexture) bound.view().texture()).glId());
            int location = program.getSamplerLocation(name);
            if (location >= 0) {
                GlStateManager._glUniform1i(location, unit);
            }
        }
        GlStateManager._activeTexture(GlStateManager.GL_TEXTURE0);
        // Only the blend state follows the pipeline in this stub; the game also sets depth test,
        // culling, polygon mode and write masks from it.
        if (lastPipeline != pipeline) {
            Optional<BlendFunction> blend = pipeline.getColorTargetState().blendFunction();
            if (blend.isPresent()) {
                GlStateManager._enableBlend();
                BlendFunction function = blend.get();
                GlStateManager._blendFuncSeparate(toGl(function.sourceColor()), toGl(function.destColor()),
                    toGl(function.sourceAlpha()), toGl(function.destAlpha()));
            } else {
                GlStateManager._disableBlend();
            }
            lastPipeline = pipeline;
        }
        return true;
    }

    private static int toGl(SourceFactor factor) {
        return switch (factor) {
            case CONSTANT_ALPHA -> 0x8003;
            case CONSTANT_COLOR -> 0x8001;
            case DST_ALPHA -> 0x0304;
            case DST_COLOR -> 0x0306;
            case ONE -> 1;
            case ONE_MINUS_CONSTANT_ALPHA -> 0x8004;
            case ONE_MINUS_CONSTANT_COLOR -> 0x8002;
            case ONE_MINUS_DST_ALPHA -> 0x0305;
            case ONE_MINUS_DST_COLOR -> 0x0307;
            case ONE_MINUS_SRC_ALPHA -> 0x0303;
            case ONE_MINUS_SRC_COLOR -> 0x0301;
            case SRC_ALPHA -> 0x0302;
            case SRC_ALPHA_SATURATE -> 0x0308;
            case SRC_COLOR -> 0x0300;
            case ZERO -> 0;
        };
    }

    private static int toGl(DestFactor factor) {
        return switch (factor) {
            case CONSTANT_ALPHA -> 0x8003;
            case CONSTANT_COLOR -> 0x8001;
            case DST_ALPHA -> 0x0304;
            case DST_COLOR -> 0x0306;
            case ONE -> 1;
            case ONE_MINUS_CONSTANT_ALPHA -> 0x8004;
            case ONE_MINUS_CONSTANT_COLOR -> 0x8002;
            case ONE_MINUS_DST_ALPHA -> 0x0305;
            case ONE_MINUS_DST_COLOR -> 0x0307;
            case ONE_MINUS_SRC_ALPHA -> 0x0303;
            case ONE_MINUS_SRC_COLOR -> 0x0301;
            case SRC_ALPHA -> 0x0302;
            case SRC_COLOR -> 0x0300;
            case ZERO -> 0;
        };
    }
}
