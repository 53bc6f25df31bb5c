// Stand-in of the host (Minecraft): hands out a vertex consumer per render type; the buffer source builds and draws each batch when it ends.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.jspecify.annotations.Nullable;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return immediateWithBuffers(new LinkedHashMap<>(), sharedBuffer);
    }

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers, ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        protected @Nullable RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            BufferBuilder builder = startedBuilders.get(renderType);
            if (builder != null) {
                return builder;
            }
            ByteBufferBuilder memory = fixedBuffers.get(renderType);
            if (memory != null) {
                builder = new BufferBuilder(memory, renderType.mode(), renderType.format());
            } else {
                if (lastSharedType != null) {
                    endBatch(lastSharedType);
                }
                builder = new BufferBuilder(sharedBuffer, renderType.mode(), renderType.format());
                lastSharedType = renderType;
            }
            startedBuilders.put(renderType, builder);
            return builder;
        }

        public void endLastBatch() {
            if (lastSharedType != null) {
                endBatch(lastSharedType);
                lastSharedType = null;
            }
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType type : fixedBuffers.keySet()) {
                endBatch(type);
            }
            for (RenderType type : new ArrayList<>(startedBuilders.keySet())) {
                endBatch(type);
            }
        }

        /** Builds what was put under the type and draws it. */
        public void endBatch(RenderType renderType) {
            BufferBuilder builder = startedBuilders.remove(renderType);
            if (builder != null) {
                endBatch(renderType, builder);
            }
            if (renderType == lastSharedType) {
                lastSharedType = null;
            }
        }

        private void endBatch(RenderType renderType, BufferBuilder builder) {
            // The mesh is drawn exactly as built in this stub, unlike Minecraft, which first sorts
            // the quads of a render type that sorts on upload before drawing it.
            MeshData mesh = builder.build();
            if (mesh != null) {
                renderType.draw(mesh);
            }
        }

        /** The render types with vertices put but not drawn yet. */
        public List<RenderType> startedTypes() {
            return List.copyOf(startedBuilders.keySet());
        }
    }
}
