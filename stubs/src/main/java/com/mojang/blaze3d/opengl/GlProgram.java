// Stand-in of the host (Minecraft): a linked shader program: its GL name, and where its uniform blocks and samplers are bound.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class GlProgram implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final GlProgram INVALID_PROGRAM = new GlProgram(-1, "invalid", List.of());

    private final int programId;
    private final String debugLabel;
    private final List<String> activeUniforms;
    private final Map<String, Integer> uniformBlocks = new HashMap<>();
    private final Map<String, Integer> samplerLocations = new HashMap<>();
    private final List<String> samplers = new ArrayList<>();

    GlProgram(int programId, String debugLabel, List<String> activeUniforms) {
        this.programId = programId;
        this.debugLabel = debugLabel;
        this.activeUniforms = List.copyOf(activeUniforms);
    }

    /** Links a program whose shaders declare the given uniforms (blocks and samplers). */
    public static GlProgram link(String debugLabel, List<String> activeUniforms) {
        int id = GlStateManager.glCreateProgram(activeUniforms);
        return new GlProgram(id, debugLabel, activeUniforms);
    }

    /** Matches the program's active uniforms to what the pipeline declares; anything undeclared is reported. */
    public void setupUniforms(List<RenderPipeline.UniformDescription> uniforms, List<String> samplers) {
        int blockBinding = 0;
        for (String name : activeUniforms) {
            RenderPipeline.UniformDescription declared = null;
            for (RenderPipeline.UniformDescription uniform : uniforms) {
                if (uniform.name().equals(name)) {
                    declared = uniform;
                    break;
                }
            }
            if (declared != null) {
                uniformBlocks.put(name, blockBinding++);
            } else if (samplers.contains(name)) {
                int location = GlStateManager._glGetUniformLocation(programId, name);
                samplerLocations.put(name, location);
                this.samplers.add(name);
            } else {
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
