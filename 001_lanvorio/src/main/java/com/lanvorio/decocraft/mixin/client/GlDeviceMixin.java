/*
 * Wraps the shader source lookup of the GL device. Each shader text the device is about to compile
 * first goes to DecoShaderPatcher with its location and stage, and the device compiles what comes
 * back: the patched text, or the text unchanged for a shader the patcher leaves alone.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.ShaderType;
import com.lanvorio.decocraft.client.pbr.DecoShaderPatcher;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Patches shader source as the device reads it.
 */
@Mixin(GlDevice.class)
public abstract class GlDeviceMixin {
    // require = 1: fail if the source lookup can't be wrapped.
    @WrapOperation(require = 1,
            method = "getOrCompileShader",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/shaders/ShaderSource;get(Lnet/minecraft/resources/Identifier;Lcom/mojang/blaze3d/shaders/ShaderType;)Ljava/lang/String;"))
    private String decocraft$patchShaderSource(ShaderSource source, Identifier location, ShaderType type, Operation<String> original) {
        return DecoShaderPatcher.patch(location, type, original.call(source, location, type));
    }
}
