/*
 * Three hooks share static state across one frame. Wrapping the Main pass creation stores its
 * colour and depth views. Inside executeClassicTransparency, the variable hook swaps the pass it
 * receives for a freshly opened one. At the return of executeClassicTransparency, the last hook
 * closes that fresh pass and clears all three fields. The reopened field also guards against a
 * second split in the same call, and a null colour view turns the split off when the Main pass
 * creation was not seen.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Vector4fc;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Splits the Main pass before translucent terrain: the Main pass attachments are remembered
 * when it is created, and before TRANSLUCENT the pass is closed (unless a debug group is still
 * pushed), the Decocraft translucent layers are drawn, and a new pass is opened on the same
 * attachments for the rest of the transparency step.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererTranslucentSplitMixin {

    /**
     * Set each time the Main pass is created and cleared after the transparency step; while null,
     * no split happens.
     */
    @Unique private static GpuTextureView decocraft$mainColor;
    @Unique private static GpuTextureView decocraft$mainDepth;
    /**
     * Non-null from the split until executeClassicTransparency returns, which keeps the split to
     * once per call.
     */
    @Unique private static RenderPass decocraft$reopened;

    /**
     * Wraps the encoder call itself, so the views are recorded and the original pass is still
     * created and returned unchanged.
     */
    @WrapOperation(method = "lambda$addMainPass$0",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/api/commands/CommandEncoder;createRenderPass(Ljava/util/function/Supplier;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Ljava/util/Optional;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Ljava/util/OptionalDouble;)Lcom/mojang/renderpearl/api/commands/RenderPass;"))
    private RenderPass decocraft$keepMainAttachments(
            CommandEncoder encoder,
            Supplier<String> label,
            GpuTextureView color,
            Optional<Vector4fc> clearColor,
            GpuTextureView depth,
            OptionalDouble clearDepth,
            Operation<RenderPass> original) {
        decocraft$mainColor = color;
        decocraft$mainDepth = depth;
        return original.call(encoder, label, color, clearColor, depth, clearDepth);
    }

    @ModifyVariable(method = "executeClassicTransparency",
            require = 0,
            at = @At(value = "FIELD",
                    target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;TRANSLUCENT:Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;",
                    opcode = Opcodes.GETSTATIC),
            argsOnly = true)
    private RenderPass decocraft$splitBeforeTranslucentTerrain(RenderPass pass) {
        // A pass that is not a FrontendRenderPassAccessor skips the debug-group check; a frontend
        // pass splits only with zero pushed groups.
        if (decocraft$mainColor != null && decocraft$reopened == null
                && !(pass instanceof FrontendRenderPassAccessor frontend
                && frontend.decocraft$pushedDebugGroups() > 0)) {
            // The incoming pass is closed first, so the Decocraft translucent draws run with no
            // Main pass open.
            pass.close();
            // a failure is logged so the Main pass still gets reopened
            try {
                DecoBuffers.immediate().endBatch(); // flush the buffered batch first
                AnimatedGpuRenderer.drawTranslucentLayers();
            } catch (RuntimeException e) {
                Decocraft.LOGGER.error(
                        "Decocraft: the translucent layers before the translucent terrain failed", e);
            }
            // Both clear arguments are empty, so the new pass keeps the colour and depth drawn so
            // far instead of clearing them.
            RenderPass next = RenderSystem.getDevice()
                    .createCommandEncoder()
                    .createRenderPass(() -> "Main (after Decocraft translucent)", decocraft$mainColor,
                            Optional.empty(), decocraft$mainDepth, OptionalDouble.empty());
            // The fresh pass gets the default uniforms bound because the rest of the transparency
            // step draws into it.
            RenderSystem.bindDefaultUniforms(next);
            decocraft$reopened = next;
            // Returning next replaces the method's pass parameter, so later draws in
            // executeClassicTransparency go into the reopened pass.
            return next;
        }
        // When any condition fails, the original pass is used unchanged and no Decocraft layers
        // are drawn here.
        return pass;
    }

    @Inject(method = "executeClassicTransparency", require = 0, at = @At("RETURN"))
    private void decocraft$closeReopened(CallbackInfo ci) {
        // The fields are cleared before close is called, so the next frame starts from empty even
        // if closing throws.
        RenderPass pass = decocraft$reopened;
        decocraft$reopened = null;
        decocraft$mainColor = null;
        decocraft$mainDepth = null;
        if (pass != null) {
            pass.close();
        }
    }
}
