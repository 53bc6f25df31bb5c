// Stand-in of the host (Minecraft): a compiled shader stage on the OpenGL context: its GL name, its location and stage.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.resources.Identifier;

public class GlShaderModule implements AutoCloseable {
    public static final GlShaderModule INVALID_SHADER = new GlShaderModule(-1, Identifier.withDefaultNamespace("invalid"), ShaderType.VERTEX);

    private final int shaderId;
    private final Identifier id;
    private final ShaderType type;

    public GlShaderModule(int shaderId, Identifier id, ShaderType type) {
        this.shaderId = shaderId;
        this.id = id;
        this.type = type;
    }

    public int getShaderId() {
        return shaderId;
    }

    public Identifier getDebugLabel() {
        return id;
    }

    public ShaderType getType() {
        return type;
    }

    @Override
    public void close() {
        if (shaderId != -1) {
            GlStateManager.glDeleteShader(shaderId);
        }
    }
}
