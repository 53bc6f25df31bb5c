/*
 * Wraps the shader source lookup in the pipeline builder. Each loaded shader text first goes to
 * DecoShaderPatcher along with its location and type. The patched text then has its includes
 * inlined by DecoIncludeInliner against the same source.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.lanvorio.decocraft.client.pbr.DecoIncludeInliner;
import com.lanvorio.decocraft.client.pbr.DecoShaderPatcher;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Patches shader source as it is loaded, then inlines its includes.
 */
@Mixin(targets = "com.mojang.blaze3d.pipeline.PipelineBuilder")
public abstract class GlDeviceMixin {
    // require = 1: fail if the getShader call can't be wrapped.
    @WrapOperation(require = 1,
            method = "loadShaderSource",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/ShaderSource;getShader(Lnet/minecraft/resources/Identifier;Lcom/mojang/renderpearl/api/pipeline/ShaderType;)Ljava/lang/String;"))
    private static String decocraft$patchShaderSource(ShaderSource source, Identifier location, ShaderType type, Operation<String> original) {
        // Patching runs before inlining, so the patcher sees the file with its includes
        // unexpanded, and inlined include text is never passed to the patcher here.
        return DecoIncludeInliner.inline(source, DecoShaderPatcher.patch(location, type, original.call(source, location, type)));
    }
}
