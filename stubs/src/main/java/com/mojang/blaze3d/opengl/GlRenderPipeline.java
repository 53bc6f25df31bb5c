// Stand-in of the host (Minecraft): a pipeline with the program the device linked for it.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public record GlRenderPipeline(RenderPipeline info, GlProgram program) implements CompiledRenderPipeline {
    @Override
    public boolean isValid() {
        return program != GlProgram.INVALID_PROGRAM;
    }
}
