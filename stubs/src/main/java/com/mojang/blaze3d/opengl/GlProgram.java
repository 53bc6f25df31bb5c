// Stand-in of the host (Minecraft): a shader program linked on the OpenGL context: its GL name, and where its uniform blocks and samplers are bound.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL31C;
import org.slf4j.Logger;

public class GlProgram implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final GlProgram INVALID_PROGRAM = new GlProgram(-1, "invalid");

    private final int programId;
    private final String debugLabel;
    private final Map<String, Integer> uniformBlocks = new HashMap<>();
    private final Map<String, Integer> samplerLocations = new HashMap<>();
    private final List<String> samplers = new ArrayList<>();

    GlProgram(int programId, String debugLabel) {
        this.programId = programId;
        this.debugLabel = debugLabel;
    }

    /** Links the two stages, the vertex format's attributes bound to locations in their order; throws with the link log when it fails. */
    public static GlProgram link(GlShaderModule vertexShader, GlShaderModule fragmentShader, VertexFormat vertexFormat, String debugLabel) {
        int id = GlStateManager.glCreateProgram();
        if (id <= 0) {
            throw new IllegalStateException("Could not create shader program (returned program ID " + id + ")");
        }
        List<String> attributes = vertexFormat.getElementAttributeNames();
        for (int i = 0; i < attributes.size(); i++) {
            GlStateManager._glBindAttribLocation(id, i, attributes.get(i));
        }
        GlStateManager.glAttachShader(id, vertexShader.getShaderId());
        GlStateManager.glAttachShader(id, fragmentShader.getShaderId());
        GlStateManager.glLinkProgram(id);
        String log = GlStateManager.glGetProgramInfoLog(id, 32768);
        if (GlStateManager.glGetProgrami(id, GL20C.GL_LINK_STATUS) == 0) {
            GlStateManager.glDeleteProgram(id);
            throw new IllegalStateException("Error encountered when linking program containing VS " + vertexShader.getDebugLabel()
                + " and FS " + fragmentShader.getDebugLabel() + ". Log output: " + log);
        }
        return new GlProgram(id, debugLabel);
    }

    /** Binds the pipeline's uniform blocks and finds its samplers in the program; a uniform block the pipeline doesn't declare is reported. */
    public void setupUniforms(List<RenderPipeline.UniformDescription> uniforms, List<String> samplers) {
        int blockBinding = 0;
        for (RenderPipeline.UniformDescription uniform : uniforms) {
            // Any type but a uniform buffer is skipped here, so a texel buffer gets no location or
            // binding; Minecraft's GlProgram also looks up texel buffers and gives each a sampler
            // unit.
            if (uniform.type() != UniformType.UNIFORM_BUFFER) {
                continue;
            }
            int index = GL31C.glGetUniformBlockIndex(programId, uniform.name());
            if (index != GL31C.GL_INVALID_INDEX) {
                GL31C.glUniformBlockBinding(programId, index, blockBinding);
                uniformBlocks.put(uniform.name(), blockBinding++);
            }
        }
        for (String sampler : samplers) {
            int location = GlStateManager._glGetUniformLocation(programId, sampler);
            if (location == -1) {
                LOGGER.warn("{} shader program does not use sampler {} defined in the pipeline. This might be a bug.", debugLabel, sampler);
            } else {
                samplerLocations.put(sampler, location);
                this.samplers.add(sampler);
            }
        }
        int blocks = GlStateManager.glGetProgrami(programId, GL31C.GL_ACTIVE_UNIFORM_BLOCKS);
        for (int i = 0; i < blocks; i++) {
            String name = GL31C.glGetActiveUniformBlockName(programId, i);
            if (!uniformBlocks.containsKey(name)) {
                LOGGER.warn("Found unknown and unsupported uniform {} in {}", name, debugLabel);
            }
        }
    }

    public int getProgramId() {
        return programId;
    }

    public String getDebugLabel() {
        return debugLabel;
    }

    /** The block binding of a uniform block, or -1. */
    public int getUniformBlockBinding(String name) {
        return uniformBlocks.getOrDefault(name, -1);
    }

    public List<String> getSamplers() {
        return samplers;
    }

    public int getSamplerLocation(String name) {
        return samplerLocations.getOrDefault(name, -1);
    }

    @Override
    public void close() {
        GlStateManager.glDeleteProgram(programId);
    }

    @Override
    public String toString() {
        return "GlProgram[" + programId + ", " + debugLabel + "]";
    }
}
