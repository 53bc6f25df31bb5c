// Stand-in of the host (Minecraft): a pipeline as the device compiled it.
package com.mojang.blaze3d.pipeline;

public interface CompiledRenderPipeline {
    boolean isValid();
}
