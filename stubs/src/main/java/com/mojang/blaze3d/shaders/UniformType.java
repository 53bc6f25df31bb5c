// Stand-in of the host (Minecraft): the kinds of uniform a pipeline declares.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER
}
