// Stand-in of the host (Minecraft): where the device reads a shader stage's GLSL from (the game's shaders in the resource packs).
package com.mojang.blaze3d.shaders;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface ShaderSource {
    @Nullable String get(Identifier id, ShaderType type);
}
