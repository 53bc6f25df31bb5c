// Stand-in of the host (Minecraft): the GL device without a window: textures, buffers and samplers are named by the OpenGL context, their contents live in memory; each pipeline's shaders are compiled and its program linked on the OpenGL context on first use.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderDefines;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.slf4j.Logger;

public class GlDevice implements GpuDevice {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fixed in this stub; the game's device takes its largest texture size from what the driver
     * reports.
     */
    private static final int MAX_TEXTURE_SIZE = 16384;

    private final GlCommandEncoder encoder;
    private final ShaderSource defaultShaderSource;
    private final Map<RenderPipeline, GlRenderPipeline> pipelineCache = new IdentityHashMap<>();
    private final Map<ShaderCompilationKey, GlShaderModule> shaderCache = new HashMap<>();
    private final Map<ShaderCompilationKey, String> shaderSources = new HashMap<>();
    private long drawCalls;
    private long drawnIndices;

    public GlDevice(ShaderSource defaultShaderSource) {
        this.encoder = new GlCommandEncoder(this);
        this.defaultShaderSource = defaultShaderSource;
    }

    @Override
    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    @Override
    public GpuSampler createSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
        int maxAnisotropy, OptionalDouble maxLod) {
        if (maxAnisotropy < 1) {
            throw new IllegalArgumentException("maxAnisotropy must be at least 1");
        }
        return new GlSampler(addressModeU, addressModeV, minFilter, magFilter, maxAnisotropy, maxLod);
    }

    @Override
    public GpuTexture createTexture(@Nullable Supplier<String> label, int usage, TextureFormat format, int width, int height,
        int depthOrLayers, int mipLevels) {
        return createTexture(label == null ? null : label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    @Override
    public GpuTexture createTexture(@Nullable String label, int usage, TextureFormat format, int width, int height,
        int depthOrLayers, int mipLevels) {
        if (mipLevels < 1) {
            throw new IllegalArgumentException("mipLevels must be at least 1");
        }
        if (depthOrLayers < 1) {
            throw new IllegalArgumentException("depthOrLayers must be at least 1");
        }
        if (width < 1 || height < 1 || width > MAX_TEXTURE_SIZE || height > MAX_TEXTURE_SIZE) {
            throw new IllegalArgumentException("Invalid texture size " + width + "x" + height);
        }
        int id = GlStateManager._genTexture();
        return new GlTexture(usage, label == null ? String.valueOf(id) : label, format, width, height, depthOrLayers, mipLevels, id);
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture) {
        return createTextureView(texture, 0, texture.getMipLevels());
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        if (texture.isClosed()) {
            throw new IllegalArgumentException("Can't create texture view with closed texture");
        }
        if (baseMipLevel < 0 || baseMipLevel + mipLevels > texture.getMipLevels()) {
            throw new IllegalArgumentException(mipLevels + " mip levels starting from " + baseMipLevel
                + " would be out of range for texture with only " + texture.getMipLevels() + " mip levels");
        }
        return new GlTextureView((GlTexture) texture, baseMipLevel, mipLevels);
    }

    @Override
    public GpuBuffer createBuffer(@Nullable Supplier<String> label, int usage, long size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size must be greater than zero");
        }
        return new GlBuffer(label, usage, size, GL15C.glGenBuffers());
    }

    @Override
    public GpuBuffer createBuffer(@Nullable Supplier<String> label, int usage, ByteBuffer data) {
        if (!data.hasRemaining()) {
            throw new IllegalArgumentException("Buffer source must not be empty");
        }
        GlBuffer buffer = new GlBuffer(label, usage, data.remaining(), GL15C.glGenBuffers());
        buffer.contents.put(0, data, data.position(), data.remaining());
        return buffer;
    }

    @Override
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return getOrCompilePipeline(pipeline);
    }

    @Override
    public void clearPipelineCache() {
        pipelineCache.values().forEach(compiled -> {
            if (compiled.isValid()) {
                compiled.program().close();
            }
        });
        pipelineCache.clear();
        shaderCache.values().forEach(GlShaderModule::close);
        shaderCache.clear();
        shaderSources.clear();
    }

    GlRenderPipeline getOrCompilePipeline(RenderPipeline pipeline) {
        return pipelineCache.computeIfAbsent(pipeline, this::compilePipeline);
    }

    /**
     * Links the pipeline's program on the OpenGL context from its two compiled stages. A stage that is missing or fails to compile,
     * or a program that fails to link, leaves the pipeline invalid (its draws are skipped).
     */
    private GlRenderPipeline compilePipeline(RenderPipeline pipeline) {
        GlShaderModule vertex = getOrCompileShader(pipeline.getVertexShader(), ShaderType.VERTEX, pipeline.getShaderDefines(), defaultShaderSource);
        GlShaderModule fragment = getOrCompileShader(pipeline.getFragmentShader(), ShaderType.FRAGMENT, pipeline.getShaderDefines(),
            defaultShaderSource);
        if (vertex == GlShaderModule.INVALID_SHADER || fragment == GlShaderModule.INVALID_SHADER) {
            LOGGER.error("Couldn't compile pipeline {}: shaders could not be compiled", pipeline.getLocation());
            return new GlRenderPipeline(pipeline, GlProgram.INVALID_PROGRAM);
        }
        GlProgram program;
        try {
            program = GlProgram.link(vertex, fragment, pipeline.getVertexFormat(), pipeline.getLocation().toString());
        } catch (IllegalStateException e) {
            LOGGER.error("Couldn't compile program for pipeline {}: {}", pipeline.getLocation(), e.getMessage());
            return new GlRenderPipeline(pipeline, GlProgram.INVALID_PROGRAM);
        }
        program.setupUniforms(pipeline.getUniforms(), pipeline.getSamplers());
        return new GlRenderPipeline(pipeline, program);
    }

    /**
     * A stage compiled on the OpenGL context from the GLSL the shader source gives, the pipeline's defines put after its #version
     * line; the invalid shader without a source or when it fails to compile (the compiler's log is reported).
     */
    private GlShaderModule getOrCompileShader(Identifier id, ShaderType type, ShaderDefines defines, ShaderSource shaderSource) {
        ShaderCompilationKey key = new ShaderCompilationKey(id, type, defines);
        GlShaderModule cached = shaderCache.get(key);
        if (cached != null) {
            return cached;
        }
        String source = shaderSource.get(id, type);
        GlShaderModule compiled = GlShaderModule.INVALID_SHADER;
        if (source == null) {
            LOGGER.error("Couldn't find source for {} shader ({})", type.getName(), id);
        } else {
            String text = injectDefines(source, defines);
            shaderSources.put(key, text);
            int shader = GlStateManager.glCreateShader(type == ShaderType.VERTEX ? GL20C.GL_VERTEX_SHADER : GL20C.GL_FRAGMENT_SHADER);
            GlStateManager.glShaderSource(shader, text);
            GlStateManager.glCompileShader(shader);
            if (GlStateManager.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
                LOGGER.error("Couldn't compile {} shader ({}): {}", type.getName(), id, GlStateManager.glGetShaderInfoLog(shader, 32768).trim());
                GlStateManager.glDeleteShader(shader);
            } else {
                compiled = new GlShaderModule(shader, id, type);
            }
        }
        shaderCache.put(key, compiled);
        return compiled;
    }

    /** The defines after the #version line, and the vertex and instance indices under the names the game's GLSL reads them by. */
    private static String injectDefines(String source, ShaderDefines defines) {
        StringBuilder lines = new StringBuilder("#define gl_VertexIndex gl_VertexID\n#define gl_InstanceIndex gl_InstanceID\n");
        defines.values().forEach((name, value) -> lines.append("#define ").append(name).append(' ').append(value).append('\n'));
        defines.flags().forEach(flag -> lines.append("#define ").append(flag).append('\n'));
        int afterVersion = source.startsWith("#version") ? source.indexOf('\n') + 1 : 0;
        return source.substring(0, afterVersion) + lines + source.substring(afterVersion);
    }

    /** The source the device compiled for a stage of a pipeline, or null. */
    public @Nullable String compiledShader(RenderPipeline pipeline, ShaderType type) {
        Identifier id = type == ShaderType.VERTEX ? pipeline.getVertexShader() : pipeline.getFragmentShader();
        return shaderSources.get(new ShaderCompilationKey(id, type, pipeline.getShaderDefines()));
    }

    private record ShaderCompilationKey(Identifier id, ShaderType type, ShaderDefines defines) {
    }

    void countDraw(int indices) {
        drawCalls++;
        drawnIndices += indices;
    }

    /** Draw calls made on this device so far. */
    public long drawCalls() {
        return drawCalls;
    }

    /** Indices drawn on this device so far. */
    public long drawnIndices() {
        return drawnIndices;
    }

    @Override
    public int getMaxTextureSize() {
        return MAX_TEXTURE_SIZE;
    }
}
