/*
 * Describes and builds the four extra color attachments that follow the primary one in PBR mode.
 * extraTargets derives their states from the primary blend, and hasOurExtras recognises an array
 * already laid out that way. The writer set records pipelines that write the extras.
 * withExtraAttachments rebuilds a pass descriptor to the same attachment count, binding real views
 * only while a bloom frame draws into the bloom main color.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.lanvorio.decocraft.client.pbr.DecoBloom;
import com.lanvorio.decocraft.client.pbr.DecoReflections;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import java.util.Collections;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.WeakHashMap;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/**
 * The extra color targets attached after the primary one: 1 is the bloom mask, 2 to 4 are the gbuffer views.
 */
public final class DecoOutputs {

    /**
     * Index 0 is the primary, so arrays passed to extraTargets need a length of at least 1 +
     * EXTRA, that is 5.
     */
    public static final int EXTRA = 4;

    public static final String MASK_OVER_ALPHA = "DECO_MASK_OVER_ALPHA";

    private DecoOutputs() {
    }

    /**
     * Weak keys let a pipeline drop out once nothing else holds it; every access locks the set
     * because a WeakHashMap is not synchronized.
     */
    private static final Set<RenderPipeline> WRITERS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * While set, passes get only the primary attachment and leave the extra ones unused.
     */
    public static boolean plainPass;

    public static boolean enabled() {
        return DecocraftClientMixinPlugin.PBR;
    }

    /**
     * Fills {@code into[1..4]} using the primary target's blend. Returns whether the primary target is written
     * with a source-alpha blend.
     */
    public static boolean extraTargets(ColorTargetState primary, boolean purge, ColorTargetState[] into) {
        Optional<BlendFunction> blend = primary.blendFunction();
        // A primary with write mask 0 turns off writes to every extra target, even when purge is
        // set.
        boolean purging = purge && primary.writeMask() != 0;
        // A mask of 15 enables all four channel write bits; 0 writes nothing, so the target keeps
        // its place in the layout but stays untouched.
        into[1] = new ColorTargetState(blend, DecoBloom.MASK_FORMAT, purging ? 15 : 0);
        // The gbuffer targets are only written by unblended writers.
        int auxWrite = purging && blend.isEmpty() ? 15 : 0;
        for (int i = 2; i <= EXTRA; i++) {
            into[i] = new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, auxWrite);
        }
        // Example: purge set, a nonzero mask and a color blend whose source factor is SRC_ALPHA
        // return true; a primary with no blend returns false, even though its gbuffer targets then
        // get mask 15.
        return purging && blend.isPresent() && blend.get().color().sourceFactor() == BlendFactor.SRC_ALPHA;
    }

    public static boolean hasOurExtras(ColorTargetState[] states, int count) {
        // Only exactly five states with a primary qualify; each extra must have the format
        // extraTargets gives it and share the bloom mask's blend function.
        if (count != 1 + EXTRA || states[0] == null) {
            return false;
        }
        for (int i = 1; i <= EXTRA; i++) {
            ColorTargetState s = states[i];
            GpuFormat format = i == 1 ? DecoBloom.MASK_FORMAT : GpuFormat.RGBA8_UNORM;
            if (s == null || s.format() != format || !s.blendFunction().equals(states[1].blendFunction())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks {@code pipeline} as writing the extra targets.
     */
    public static void registerWriter(RenderPipeline pipeline) {
        synchronized (WRITERS) {
            WRITERS.add(pipeline);
        }
    }

    public static boolean writes(@Nullable RenderPipeline pipeline) {
        if (pipeline == null) {
            return false;
        }
        synchronized (WRITERS) {
            return WRITERS.contains(pipeline);
        }
    }

    /**
     * Copies {@code descriptor} with the four extra color attachments: the bloom mask and gbuffer views when the
     * primary target is the bloom main color, unused attachments otherwise.
     */
    public static RenderPassDescriptor withExtraAttachments(RenderPassDescriptor descriptor) {
        RenderPassDescriptor.Attachment<Optional<Vector4fc>> primary = descriptor.colorAttachments().get(0);
        RenderPassDescriptor.Builder b = RenderPassDescriptor.builder(descriptor.label())
                .withColorAttachment(primary.textureView(), primary.clearValue());
        GpuTextureView first = primary.textureView();
        // plainPass forces the unused path; otherwise real views are bound only when the primary
        // view's texture is the bloom main color during an active bloom frame that has a mask
        // view.
        boolean filling = !plainPass && DecoBloom.frameActive() && first != null
                && first.texture() == DecoBloom.mainColor() && DecoBloom.maskView() != null;
        if (!filling) {
            // Four unused attachments keep the count at 1 + EXTRA on both paths.
            for (int i = 0; i < EXTRA; i++) {
                b.withUnusedColorAttachment();
            }
        } else {
            b.withColorAttachment(DecoBloom.maskView(), Optional.empty());
            // The gbuffer views are attached only as far as the patched buffer count reaches.
            int buffers = DecoBloom.patchedBuffers();
            attachOrSkip(b, buffers >= 4 ? DecoReflections.normalView() : null);
            attachOrSkip(b, buffers >= 4 ? DecoReflections.specView() : null);
            attachOrSkip(b, buffers >= 5 ? DecoReflections.reflView() : null);
        }

        RenderPassDescriptor.Attachment<OptionalDouble> depth = descriptor.depthAttachment();
        // Depth and render area are copied only when present; the label and the primary clear
        // value were already carried over when the builder was created.
        if (depth != null && depth.textureView() != null) {
            b.withDepthAttachment(depth.textureView(), depth.clearValue());
        }
        if (descriptor.renderArea() != null) {
            b.withRenderArea(descriptor.renderArea());
        }
        return b.build();
    }

    /**
     * Binds {@code view} as a color attachment when it is open, an unused attachment otherwise.
     */
    private static void attachOrSkip(RenderPassDescriptor.Builder b, @Nullable GpuTextureView view) {
        // A closed view is treated like a missing one: the slot still counts toward the layout but
        // has nothing bound.
        if (view != null && !view.isClosed()) {
            b.withColorAttachment(view, Optional.empty());
        } else {
            b.withUnusedColorAttachment();
        }
    }
}
