/*
 * Hooks RenderPipeline.Builder.build at both ends. At HEAD it reads the vertex and fragment shader
 * ids and gives patched or own-shader pipelines the deco bind group layout. It may also widen the
 * colour targets, and it records in decocraft$writesOutputs whether the result counts as an output
 * writer. At RETURN it repeats the shader test, registers deco pipelines with DecoBindings and
 * flagged ones with DecoOutputs. The flag only carries state between the two hooks of the same
 * build call.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.lanvorio.decocraft.client.render.DecoBindings;
import com.lanvorio.decocraft.client.render.DecoOutputs;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderPipeline.Builder.class)
public abstract class RenderPipelineBuilderMixin {

    /**
     * Reset at the start of every build, so a builder used for several builds does not carry a
     * previous result.
     */
    @Unique
    private boolean decocraft$writesOutputs;

    @Shadow @Final private Map<ShaderType, Identifier> shaders;
    @Shadow private Optional<Set<BindGroupLayout>> bindGroupLayouts;
    @Shadow @Final private ColorTargetState[] colorTargetStates;
    @Shadow private int activeColorTargetStateCount;

    @Unique
    private Optional<Identifier> decocraft$shader(ShaderType type) {
        // A shader type with no entry becomes an empty Optional instead of null for the
        // DecoBindings checks.
        return Optional.ofNullable(shaders.get(type));
    }

    /**
     * Adds the deco bind group layout to patched and own-shader pipelines, and while deco
     * outputs are enabled widens pipelines with at most one colour target (or ones already
     * carrying our extra targets) to five colour targets.
     */
    @Inject(method = "build", at = @At("HEAD"))
    private void decocraft$declareOurs(CallbackInfoReturnable<RenderPipeline> cir) {
        Optional<Identifier> vertexShader = decocraft$shader(ShaderType.VERTEX);
        Optional<Identifier> fragmentShader = decocraft$shader(ShaderType.FRAGMENT);
        boolean patched = DecoBindings.patched(vertexShader, fragmentShader);
        // The layout is added when either test passes; withLayout receives the existing optional
        // set as is.
        if (patched || DecoBindings.ownShaders(vertexShader, fragmentShader)) {
            bindGroupLayouts = Optional.of(DecoBindings.withLayout(bindGroupLayouts));
        }
        decocraft$writesOutputs = false;
        // With 0 or 1 active targets the pipeline qualifies; with 2 or more it qualifies only when
        // hasOurExtras recognises them as Deco extras.
        if (DecoOutputs.enabled()
                && (activeColorTargetStateCount <= 1
                || DecoOutputs.hasOurExtras(colorTargetStates, activeColorTargetStateCount))) {
            // With 0 active targets slot 0 is filled with ColorTargetState.DEFAULT; otherwise the
            // existing first target is kept.
            ColorTargetState primary = activeColorTargetStateCount == 0
                    ? ColorTargetState.DEFAULT : colorTargetStates[0];
            colorTargetStates[0] = primary; // make an implicit slot 0 explicit so extras can attach
            // The shader define is added only when extraTargets returns true, given the primary
            // target, the patched flag and the target array.
            if (DecoOutputs.extraTargets(primary, patched, colorTargetStates)) {
                ((RenderPipeline.Builder) (Object) this).withShaderDefine("DECO_MASK_OVER_ALPHA");
            }
            // The count becomes 5 whatever extraTargets returned, so five slots are always active
            // on this path.
            activeColorTargetStateCount = 5;
            // only patched pipelines are registered as output writers
            decocraft$writesOutputs = patched;
        }
    }

    @Inject(method = "build", at = @At("RETURN"))
    private void decocraft$remember(CallbackInfoReturnable<RenderPipeline> cir) {
        Optional<Identifier> vertexShader = decocraft$shader(ShaderType.VERTEX);
        Optional<Identifier> fragmentShader = decocraft$shader(ShaderType.FRAGMENT);
        // The same patched-or-own-shader test as at HEAD, applied to the freshly built pipeline.
        if (DecoBindings.patched(vertexShader, fragmentShader) || DecoBindings.ownShaders(vertexShader, fragmentShader)) {
            DecoBindings.register(cir.getReturnValue());
        }
        // Only pipelines flagged at HEAD, which are patched ones that got the extra targets, are
        // registered as writers.
        if (decocraft$writesOutputs) DecoOutputs.registerWriter(cir.getReturnValue());
    }
}
