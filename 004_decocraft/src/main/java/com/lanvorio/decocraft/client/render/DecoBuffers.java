/*
 * Gathers vertices per render type into one staged vertex buffer, then draws them in a single
 * render pass into the Decocraft output target. immediate() returns the redirect if one is set,
 * otherwise the shared instance. Each Immediate registers itself in ALL until close(). endFrame()
 * flushes every registered instance and then calls DecoBindings.prepare(). endBatch() holds its
 * queued draws while a render pass is already open, so they are drawn by a later call.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.frontend.FrontendCommandEncoder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.jspecify.annotations.Nullable;

public interface DecoBuffers {

    VertexConsumer getBuffer(RenderType type);

    static Immediate immediate() {
        // Read once into a local, so a concurrent reset cannot change the result between the check
        // and the return.
        Immediate redirect = Immediate.redirect;
        return redirect != null ? redirect : Immediate.SHARED;
    }

    static void redirectImmediate(@Nullable Immediate buffers) {
        Immediate.redirect = buffers;
    }

    static void endFrame() {
        for (Immediate immediate : Immediate.ALL) {
            immediate.flushFrame();
        }
        DecoBindings.prepare();
    }

    final class Immediate implements DecoBuffers {

        private static final List<Immediate> ALL = new ArrayList<>();
        static final Immediate SHARED = new Immediate("Decocraft immediate");

        private static @Nullable Immediate redirect;

        private final StagedVertexBuffer staged;
        private final List<RenderType> types = new ArrayList<>();
        private final List<StagedVertexBuffer.Draw> draws = new ArrayList<>();
        private boolean drewThisFrame;

        public Immediate(String label) {
            this.staged = new StagedVertexBuffer(() -> label, 4194304);
            ALL.add(this);
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Consecutive calls with the same type reuse the last draw; the sequence A, A, B, A
            // yields three draws.
            int last = types.size() - 1;
            StagedVertexBuffer.Draw draw;
            if (last >= 0 && types.get(last) == type) {
                draw = draws.get(last);
            } else {
                draw = staged.appendDraw(type.format(), type.primitiveTopology(),
                        type.sortOnUpload() ? RenderSystem.getProjectionType().vertexSorting() : null);
                types.add(type);
                draws.add(draw);
            }
            return staged.getVertexBuilder(draw);
        }

        public void endBatch() {
            if (draws.isEmpty()) {
                return;
            }
            // The queue is kept intact and flushed by a later endBatch, at the latest in
            // flushFrame.
            if (passOpen()) {
                return;
            }
            // Types are prepared in the same index order as draws, so prepared.get(i) pairs with
            // draws.get(i).
            List<PreparedRenderType> prepared = new ArrayList<>(types.size());
            for (RenderType type : types) {
                prepared.add(type.prepare());
            }
            staged.upload();
            RenderPassDescriptor.Builder builder = RenderPassDescriptor.builder(() -> "Decocraft immediate draws")
                    .withColorAttachment(DecoOutputTarget.color());
            GpuTextureView depth = DecoOutputTarget.depth();
            if (depth != null) {
                builder.withDepthAttachment(depth);
            }
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(builder.build())) {
                for (int i = 0; i < draws.size(); i++) {
                    StagedVertexBuffer.Draw draw = draws.get(i);
                    // Empty draws are skipped here, but they are still cleared afterwards along
                    // with the rest.
                    if (!draw.isEmpty()) {
                        prepared.get(i).drawFromBuffer(staged.getExecuteInfo(draw), pass);
                    }
                }
            }
            staged.endDraw();
            types.clear();
            draws.clear();
            // Tells flushFrame that staged.endFrame must run for this frame.
            drewThisFrame = true;
        }

        /**
         * The type is ignored; every pending draw is flushed.
         */
        public void endBatch(RenderType type) {
            endBatch();
        }

        private static boolean passOpen() {
            // Only a FrontendCommandEncoder can report an open pass; any other encoder counts as
            // having none.
            return RenderSystem.getDevice().createCommandEncoder() instanceof FrontendCommandEncoder encoder
                    && encoder.isInRenderPass();
        }

        /**
         * Leaves ALL, so endFrame no longer flushes this instance; queued draws are dropped
         * without being drawn.
         */
        public void close() {
            ALL.remove(this);
            types.clear();
            draws.clear();
            staged.close();
        }

        /**
         * staged.endFrame runs only in frames where at least one batch was drawn.
         */
        private void flushFrame() {
            endBatch();
            if (drewThisFrame) {
                staged.endFrame();
                drewThisFrame = false;
            }
        }
    }
}
