/*
 * Caches block geometry in GPU buffers and replays it every frame. During world rendering, submit
 * is called per block. It captures the block's static quads once through build, registers them
 * with its chunk section (whose per-type buffers are merged lazily), adds the section to WANTED
 * and queues posed moving parts in MAIN_BONES or MIRROR_BONES. drawSolid and drawTranslucent then
 * draw the wanted sections, the bones (skinned on the GPU where a skin exists, otherwise posed on
 * the CPU) and queued vehicles, and drawTranslucent ends the frame by clearing queues and
 * advancing frame. All state is static, and any thrown error switches cached drawing off.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.pbr.DecoBloom;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoPostPasses;
import com.lanvorio.decocraft.client.render.mirror.MirrorWorldRenderer;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.MirrorBlock;
import com.lanvorio.decocraft.mixin.client.RenderTypeAccessor;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Keeps furniture geometry on the GPU: each block's static quads are captured once, merged per chunk section and render type into shared buffers, and
 * replayed every frame until the block's visual state changes. Moving parts are captured per bone and posed either on the GPU (skinned) or on the CPU.
 * Vehicles and previews get cached meshes of their own. When anything here fails, drawing falls back to the immediate way for the rest of the session.
 */
public final class AnimatedGpuRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();
    // Frames a block may go undrawn before its geometry is released.
    private static final int KEEP_FRAMES = 240;

    // Blocks within this distance of the camera are kept for KEEP_FRAMES_NEAR instead.
    private static final double KEEP_NEAR = 64;
    private static final int KEEP_FRAMES_NEAR = 7_200;

    /**
     * Captures allowed per frame, so that many new blocks are spread over several frames. Blocks not yet captured are drawn the immediate way meanwhile.
     */
    private static final int MAX_BUILDS_PER_FRAME = 6;

    /**
     * Counts first captures since the frame began. submit refuses new captures once it reaches
     * MAX_BUILDS_PER_FRAME, and drawTranslucent sets it back to zero when the frame ends.
     */
    private static int buildsThisFrame;

    /**
     * Whether cached drawing is in use; turned off for the rest of the session when it fails.
     */
    private static volatile boolean useGpuPath = DecoBlockRenderTypes.shadingIsOurs();

    /**
     * Frame counter, advanced once per frame by drawTranslucent. Entries, sections and vehicle
     * meshes store it to tell whether they were used this frame and how long ago.
     */
    private static int frame;

    /** Bumped by {@link #reset()} so that every entry is captured anew. */
    private static int generation;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AnimatedGpuRenderer() {
    }

    /**
     * Declares what the caller still has to draw for this block: {@link AnimatedModelRenderer.Part#ALL} when nothing of it is cached,
     * {@link AnimatedModelRenderer.Part#ANIMATED} when only the moving parts are left, or null when everything is handled here.
     */
    public static AnimatedModelRenderer.@Nullable Part submit(AnimatedRenderer renderer, AnimatedRenderer.AnimatedRenderState state) {
        // With cached drawing off, or with no block position to key by, nothing is cached and the
        // caller draws the whole block itself.
        if (!useGpuPath || state.blockPos == null) return AnimatedModelRenderer.Part.ALL;
        // Entries are keyed by the packed block position, in a separate map for underlay states,
        // so one position can hold a block entry and an underlay entry at once.
        var key = state.blockPos.asLong();
        var entries = entries(state);

        if (MirrorWorldRenderer.RENDERING_MIRROR) {
            // Sections are drawn by the mirror pass itself; only moving parts are queued here.
            var entry = entries.get(key);
            // A built entry is reused here without being checked against the current state; only
            // the main path compares the inputs and recaptures changed blocks.
            if (entry != null && entry.built) {
                // Marking the entry as used keeps sweep from releasing a block that is currently
                // seen only in mirrors.
                entry.lastFrame = frame;
                // A zero partition hash means the capture holds no moving parts, so the cached
                // static layers already cover the whole block and the caller draws nothing.
                if (entry.partitionHash == 0) return null;
                if (!MirrorWorldRenderer.animatedPartsVisible(state.blockPos)) return null;
                // queueBones adds to MIRROR_BONES, which drawForMirrorPass draws and clears. When
                // it returns false the entry is marked unbuilt and the caller draws the moving
                // parts itself.
                if (entry.bones != null && queueBones(renderer, state, entry, MIRROR_BONES)) return null;

                return AnimatedModelRenderer.Part.ANIMATED;
            }

            // Not captured yet: capture within the frame's budget, and let the immediate way draw it this time.
            if (buildsThisFrame < MAX_BUILDS_PER_FRAME) {
                // The entry is created only when the budget allows a capture, so a refused block
                // leaves nothing behind in the map.
                if (entry == null) {
                    entry = new Entry(state.blockPos);
                    entries.put(key, entry);
                }
                entry.lastFrame = frame;
                buildsThisFrame++;
                try {
                    // The hashes are computed the same way as in the main path, so the next
                    // main-pass submit finds this capture valid instead of building it again.
                    build(renderer, state, entry,
                          state.pose != null ? state.pose.partitionHash() : hashAnimatedBones(state.keyframes),
                          hashDisplay(state.displayItems, state.displayRotations));
                } catch (Throwable t) {
                    LOGGER.error("Decocraft blocks: capturing block geometry threw, drawing the immediate way for the rest of the session", t);
                    // Clearing the flag makes every later submit return ALL at its first check,
                    // and draw and drawForMirrorPass stop drawing cached geometry.
                    useGpuPath = false;
                    entries.remove(key);
                    drop(entry);

                    return AnimatedModelRenderer.Part.ALL;
                }
                // The entry joins its section so that drawForMirrorPass, which walks every section
                // rather than WANTED, draws it in mirrors. WANTED is left alone here.
                if (!entry.layers.isEmpty()) {
                    var section = SECTIONS.computeIfAbsent(entry.section, Section::new);
                    if (section.members.add(entry)) section.dirty = true;
                }
            }

            // Even right after a fresh capture, the caller draws the block the immediate way in
            // this mirror pass.
            return AnimatedModelRenderer.Part.ALL;
        }

        // In the main pass the entry is created on first sight, even if the budget then refuses
        // the capture, so that lastFrame tracks it for sweep.
        var entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(state.blockPos);
            entries.put(key, entry);
        }
        entry.lastFrame = frame;

        // A pose supplies its own partition hash. Without one, the hash of the animated bone ids
        // is used instead, which is zero when nothing moves.
        var partitionHash = state.pose != null ? state.pose.partitionHash() : hashAnimatedBones(state.keyframes);
        // Changing the displayed items or their rotations changes this hash and forces a new
        // capture.
        var displayHash = hashDisplay(state.displayItems, state.displayRotations);
        // The capture stays valid while everything it was built from is unchanged.
        var valid = entry.built
                && entry.meta == state.meta && Objects.equals(entry.excludeNode, state.excludeNode)
                && entry.variantHash == state.variantHash()
                && entry.model == state.model && entry.facing == state.facing
                && entry.subRotation == state.subRotation && entry.rest == state.rest
                && entry.packedLight == state.packedLight
                && entry.partitionHash == partitionHash && entry.displayHash == displayHash
                && entry.lighting == state.cardinalLighting
                && entry.gen == generation;
        // Any difference, including a reset that bumped generation, means the cached vertices no
        // longer match the state and the block is captured again.
        if (!valid) {
            // Only first captures count against the budget; a block that was built keeps being recaptured when it changes.
            if (!entry.built) {
                // Over budget, the unbuilt block is drawn the immediate way and retried later.
                // Example: ten new blocks in one frame capture six now and the other four next
                // frame.
                if (buildsThisFrame >= MAX_BUILDS_PER_FRAME) return AnimatedModelRenderer.Part.ALL;
                buildsThisFrame++;
            }
            try {
                // build first drops the old capture, which takes the entry out of its section and
                // marks that section dirty.
                build(renderer, state, entry, partitionHash, displayHash);
            } catch (Throwable t) {
                LOGGER.error("Decocraft blocks: capturing block geometry threw, drawing the immediate way for the rest of the session", t);
                useGpuPath = false;
                drop(entry);

                return AnimatedModelRenderer.Part.ALL;
            }
        }
        // An entry with no static layers never joins a section. add returns true only for a new
        // member, so a recaptured block (removed by drop inside build) marks the section dirty
        // again and rebuild merges its new vertices.
        if (!entry.layers.isEmpty()) {
            var section = SECTIONS.computeIfAbsent(entry.section, Section::new);
            if (section.members.add(entry)) section.dirty = true;
            // wantedFrame makes each section enter WANTED once per frame, however many of its
            // blocks are submitted.
            if (section.wantedFrame != frame) {
                section.wantedFrame = frame;
                WANTED.add(section);
            }
        }
        // Nothing moves: the static layers drawn from the section cover the block.
        if (partitionHash == 0) return null;
        // Captured bones are queued for drawBones. Without bones, or when the walk no longer
        // matches them, the caller draws only the moving parts.
        if (entry.bones != null && queueBones(renderer, state, entry, MAIN_BONES)) return null;

        return AnimatedModelRenderer.Part.ANIMATED;
    }

    /**
     * Queues a block's moving parts under their current pose. Returns false when the walked bones no longer match the captured ones; the entry is then
     * marked for a new capture and the caller draws the parts the immediate way.
     */
    private static boolean queueBones(AnimatedRenderer renderer, AnimatedRenderer.AnimatedRenderState state,
                                       Entry entry, List<BoneDraw> queue) {
        // Reached only when entry.bones is non-null; the bones keep the walk order of their
        // capture.
        var bones = entry.bones;
        var pose = state.pose;

        // The posed matrices are kept while the pose object and its version stay the same.
        var posed = entry.posed;
        // The cached matrices are reused only when the same pose object still reports the same
        // version. A null pose always walks the bones again.
        if (pose == null || posed == null || entry.posedWith != pose || entry.posedVersion != pose.version()) {
            WALKED.clear();
            // The walk runs without capturing. It hands each bone's current matrix to COLLECT,
            // which fills WALKED in walk order, so WALKED.get(i) pairs with bones.get(i).
            var walked = renderer.bones(state, false, null, COLLECT);
            // A count mismatch means the model's bone layout differs from the capture. built=false
            // makes the next main-pass submit capture the block again.
            if (!walked || WALKED.size() != bones.size()) {
                WALKED.clear();
                entry.posed = null;
                entry.built = false;
                return false;
            }

            // The old array is refilled in place only when a pose is kept and the sizes agree;
            // otherwise a fresh array is filled.
            var reuse = pose != null && posed != null && posed.length == bones.size();
            if (!reuse) posed = new Matrix4f[bones.size()];
            for (int i = 0; i < posed.length; i++) {
                if (posed[i] == null) posed[i] = new Matrix4f();
                // Posed matrix = walked matrix times inverse rest matrix. Vertices captured under
                // the rest matrix are taken back to model space and then into the current pose. A
                // bone still at rest yields the identity, leaving its vertices where they were
                // captured.
                posed[i].set(WALKED.get(i)).mul(bones.get(i).restInverse);
                // The matrix may be the same object with new values, so vertices posed with it are stale.
                bones.get(i).posedFor = null;
            }
            WALKED.clear();
            // With no pose object there is nothing to key the cache on, so the array is not kept
            // and the next call walks the bones again.
            entry.posed = pose != null ? posed : null;
            entry.posedWith = pose;
            entry.posedVersion = pose != null ? pose.version() : 0;
        }
        // Bones without vertices keep their index in the arrays so the pairing with walked
        // matrices holds, but they queue nothing.
        for (int i = 0; i < posed.length; i++) {
            var bone = bones.get(i);
            if (bone.vertices != null) {
                queue.add(boneDraw(entry, bone, posed[i]));
            }
        }

        return true;
    }

    // The walk hands out a matrix it may reuse, so each one is copied into a pooled matrix.
    private static final List<Matrix4f> WALKED = new ArrayList<>();
    private static final List<Matrix4f> WALKED_POOL = new ArrayList<>();
    /**
     * WALKED_POOL grows only when WALKED outgrows it, so after the first frames collecting
     * allocates nothing. The pooled matrices stay meaningful until the next WALKED.clear.
     */
    private static final Consumer<Matrix4f> COLLECT = m -> {
        var i = WALKED.size();
        if (i == WALKED_POOL.size()) WALKED_POOL.add(new Matrix4f());
        WALKED.add(WALKED_POOL.get(i).set(m));
    };

    /** Frames a vehicle's key must stay unchanged before its mesh is built. */
    private static final int VEHICLE_SETTLE = 10;

    static int frame() {
        return frame;
    }

    /**
     * Removes an entry from its section, marking the section dirty so its merged buffers are
     * rebuilt without it. Then it frees the entry's vertices, own quads and bones. The entry stays
     * in its map.
     */
    private static void drop(Entry entry) {
        var section = SECTIONS.get(entry.section);
        if (section != null && section.members.remove(entry)) section.dirty = true;
        entry.close();
    }

    /**
     * A block changed: everything it had is scrapped.
     */
    public static void onBlockChanged(BlockPos pos) {
        // Both the block entry and the underlay entry at the position are dropped. The next submit
        // there captures from scratch and counts against the frame's budget.
        var entry = ENTRIES.remove(pos.asLong());
        if (entry != null) drop(entry);

        var underlay = UNDERLAY_ENTRIES.remove(pos.asLong());
        if (underlay != null) drop(underlay);
    }

    private static void build(AnimatedRenderer renderer, AnimatedRenderer.AnimatedRenderState state, Entry entry,
                              int partitionHash, int displayHash) {
        // The entry is emptied first: its old layers, bones and skin slots are freed before the
        // new capture fills them.
        drop(entry);
        // The static part of the block, one layer per render type.
        var capture = new Capture();
        // Capturing mode is on only around the render call and switched off in finally, so a
        // renderer exception cannot leave it on.
        DecoModelBoxes.setCapturing(true);
        try {
            // Only the STATIC part is emitted, into a buffer source that opens one BufferBuilder
            // per render type.
            renderer.renderGeometry(state, new PoseStack(), capture, AnimatedModelRenderer.Part.STATIC);
        } finally {
            DecoModelBoxes.setCapturing(false);
        }
        try {
            for (var entry2 : capture.builders.entrySet()) {
                // build returns null for a type that received no vertices; that type then gets no
                // layer.
                MeshData mesh = entry2.getValue().build();
                if (mesh == null) continue;

                try {
                    var data = mesh.vertexBuffer();
                    // The vertex bytes are copied into native memory this class owns, because the
                    // MeshData and its builder memory are closed right after. Entry.close frees
                    // the copy with memFree.
                    var copy = MemoryUtil.memAlloc(data.remaining()).order(ByteOrder.nativeOrder());
                    copy.put(data.duplicate()).flip();
                    entry.layers.add(new BlockLayer(entry2.getKey(), copy, mesh.drawState().vertexCount()));
                } finally {
                    mesh.close();
                }
            }
        } finally {
            capture.close();
        }

        // Bones are captured only when something is animated, which is when partitionHash is
        // non-zero.
        if (partitionHash != 0) {
            var boneCapture = new BoneCapture();
            DecoModelBoxes.setCapturing(true);
            boolean ok;
            try {
                // With capture on, the walk calls BoneCapture.buffer and bone for each bone. False
                // means the walk did not complete, and every bone captured so far is freed.
                ok = renderer.bones(state, true, boneCapture, null);
            } finally {
                DecoModelBoxes.setCapturing(false);
                boneCapture.close();
            }
            if (ok) {
                entry.bones = boneCapture.bones;
                // Solid bones whose pipeline has a skinned variant get a slot and wait in their
                // type's skin until prepareSkin writes them to its buffer.
                skinAdd(entry.bones);
            } else {
                for (var bone : boneCapture.bones) bone.close();
            }
        }

        // The inputs are recorded last, so a capture that threw part way leaves built false and is
        // never taken as valid.
        entry.built = true;
        entry.meta = state.meta;
        entry.excludeNode = state.excludeNode;
        entry.variantHash = state.variantHash();
        entry.model = state.model;
        entry.facing = state.facing;
        entry.subRotation = state.subRotation;
        entry.rest = state.rest;
        entry.packedLight = state.packedLight;
        entry.partitionHash = partitionHash;
        entry.displayHash = displayHash;
        entry.lighting = state.cardinalLighting;
        entry.gen = generation;
    }

    // Each bone captured into a buffer of its own, with the inverse of its rest matrix.
    private static final class BoneCapture implements AnimatedRenderer.BoneSink {

        /**
         * One Bone per bone() call, in walk order; queueBones relies on this order to pair bones
         * with walked matrices.
         */
        final java.util.List<Bone> bones = new java.util.ArrayList<>();
        private @Nullable com.mojang.blaze3d.vertex.ByteBufferBuilder memory;
        private @Nullable BufferBuilder current;
        private @Nullable RenderType type;

        @Override
        public VertexConsumer buffer(RenderType type) {
            // Each buffer request starts a fresh builder and discards anything not yet taken by
            // bone(). The type is remembered for the bone that follows.
            close();
            this.memory = new com.mojang.blaze3d.vertex.ByteBufferBuilder(16 * 1024);
            this.current = new BufferBuilder(memory, type.mode(), type.format());
            this.type = type;

            return current;
        }

        @Override
        public void bone(Matrix4f restMatrix) {
            // A bone that drew nothing still gets an entry, so the bones stay aligned with the walked matrices.
            var restInverse = new Matrix4f(restMatrix).invert();
            // There is no mesh when no buffer was requested since the last bone, or when nothing
            // was drawn into it.
            MeshData mesh = current != null ? current.build() : null;
            if (mesh == null) this.bones.add(new Bone(type, null, 0, restInverse));
            else try {
                var data = mesh.vertexBuffer();
                var copy = MemoryUtil.memAlloc(data.remaining()).order(ByteOrder.nativeOrder());
                copy.put(data.duplicate()).flip();
                this.bones.add(new Bone(type, copy, mesh.drawState().vertexCount(), restInverse));
            } finally {
                mesh.close();
            }

            // Freeing the builder here means a following bone with no new buffer call records no
            // vertices, but keeps the last type.
            close();
        }

        void close() {
            if (memory != null) {
                memory.close();
                memory = null;
            }
            current = null;
        }
    }

    private static final class Capture implements MultiBufferSource {

        /**
         * A LinkedHashMap keeps render types in first-use order. That order becomes the order of
         * an entry's layers and of the merged section layers.
         */
        final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        /**
         * Every ByteBufferBuilder is kept so that close frees them all, whether or not building
         * succeeded.
         */
        final java.util.List<com.mojang.blaze3d.vertex.ByteBufferBuilder> memory = new java.util.ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // One builder per type collects every vertex emitted under that type.
            return builders.computeIfAbsent(type, t -> {
                var bytes = new com.mojang.blaze3d.vertex.ByteBufferBuilder(64 * 1024);
                memory.add(bytes);

                return new BufferBuilder(bytes, t.mode(), t.format());
            });
        }

        void close() {
            for (var bytes : memory) bytes.close();
        }
    }

    /**
     * One block's captured vertices of one render type, in block-local space.
     */
    private static final class BlockLayer {

        /**
         * rebuild and ownReflection treat the first three floats of every vertex as its position
         * and shift them into section space.
         */
        final RenderType type;
        final ByteBuffer vertices;
        final int vertexCount;

        BlockLayer(RenderType type, ByteBuffer vertices, int vertexCount) {
            this.type = type;
            this.vertices = vertices;
            this.vertexCount = vertexCount;
        }
    }

    /**
     * Per-block cache record. It holds the captured static layers and bones, the inputs they were
     * captured from, and the bookkeeping for reuse, mirrors and sweeping.
     */
    private static final class Entry {

        /**
         * section is the packed section key. x, y and z are the block position, used to shift
         * block-local vertices into section space.
         */
        final long section;
        final int x, y, z;
        final List<BlockLayer> layers = new ArrayList<>();
        /**
         * False until a capture completes. It becomes false again after close, or when queueBones
         * finds the bones out of step with the walk.
         */
        boolean built;

        // The state the capture was built from.
        JsonContainer.Entry meta;
        BBModel model;
        Direction facing;
        int subRotation;
        double rest;
        int packedLight;
        int partitionHash;
        int displayHash;
        CardinalLighting lighting;
        @Nullable String excludeNode;
        int variantHash;
        // The moving parts, one per walked bone.
        @Nullable List<Bone> bones;
        // The posed matrices the bones were last queued with, and the pose they were computed for.
        Matrix4f @Nullable [] posed;
        @Nullable Object posedWith;
        int posedVersion;

        /**
         * The generation at capture time. A later reset makes it differ, which invalidates the
         * capture.
         */
        int gen;
        /**
         * The last frame the block was submitted. sweep compares it against KEEP_FRAMES or
         * KEEP_FRAMES_NEAR.
         */
        int lastFrame;

        Entry(BlockPos pos) {
            // Shifting right by 4 floors negative coordinates too. x = -1 lands in section -1,
            // whose origin is -16, so the block sits 15 blocks into that section.
            this.section = SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
            this.x = pos.getX();
            this.y = pos.getY();
            this.z = pos.getZ();
        }

        // The quads of this block kept in front of a mirror's plane, drawn in place of the block in that mirror's pass.
        final Map<RenderType, SectionLayer> own = new HashMap<>();
        // The plane the own quads were built for.
        float @Nullable [] ownPlane;

        /**
         * Frees the mirror's own quads. Clearing ownPlane makes the next ownReflection rebuild
         * them whatever plane it is given.
         */
        void closeOwn() {
            for (var layer : own.values()) layer.close();
            own.clear();
            ownPlane = null;
        }

        /**
         * Frees everything the entry owns but keeps its recorded inputs; built=false alone is what
         * makes it invalid. Bones leave their skins as they close.
         */
        void close() {
            closeOwn();
            for (var layer : layers) MemoryUtil.memFree(layer.vertices);
            layers.clear();
            if (bones != null) {
                for (var bone : bones) bone.close();
                bones = null;
            }
            posed = null;
            posedWith = null;
            built = false;
        }
    }

    /** One render type's merged geometry of a section, in section-local space. */
    private static final class SectionLayer {

        /**
         * All members' vertices of this type, merged in member order; null after close or when
         * nothing was kept.
         */
        GpuBuffer buffer;
        /**
         * Six indices per four-vertex quad, or zero when the layer is empty.
         */
        int indexCount;
        // Each member's run of vertices in the buffer: first vertex and count.
        final Map<Entry, int[]> ranges = new HashMap<>();
        // Quad centres of translucent layers, three floats a quad.
        float @Nullable [] centres;
        /**
         * The index buffer from the last sort, and the section-local point it was sorted for.
         */
        @Nullable GpuBuffer sorted;
        float sortedX, sortedY, sortedZ;
        // Squared distance the camera may move before the quads are sorted again.
        private static final float RESORT = 0.0625F;

        void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
            if (sorted != null) {
                sorted.close();
                sorted = null;
            }
            centres = null;
            indexCount = 0;
        }

        /** An index buffer ordering the quads back to front as seen from the given section-local point. */
        GpuBuffer sortedFor(float x, float y, float z) {
            // A new sort is skipped while the eye stays within 0.25 blocks of the last sort point,
            // since RESORT is 0.25 squared.
            float mx = x - sortedX, my = y - sortedY, mz = z - sortedZ;
            if (sorted != null && mx * mx + my * my + mz * mz < RESORT) return sorted;

            var c = centres;
            // Each quad has three centre floats, so the array length divided by three gives the
            // quad count.
            int quads = c.length / 3;
            var keys = new long[quads];
            for (int q = 0; q < quads; q++) {
                float dx = c[q * 3] - x, dy = c[q * 3 + 1] - y, dz = c[q * 3 + 2] - z;
                // Squared distance in the high bits, quad index in the low ones: non-negative floats sort like their bit patterns.
                keys[q] = (long) Float.floatToIntBits(dx * dx + dy * dy + dz * dz) << 32 | q;
            }
            // The sort is ascending by distance; the loop below walks it from the end, so the
            // farthest quad is written first.
            Arrays.sort(keys);
            // Six four-byte indices per quad.
            var indices = MemoryUtil.memAlloc(quads * 6 * 4).order(ByteOrder.nativeOrder());
            try {
                for (int i = quads - 1; i >= 0; i--) {
                    // The low 32 bits give back the quad index. Quad 2 becomes vertices 8 to 11,
                    // written as 8, 9, 10, 10, 11, 8: two triangles sharing the 8 to 10 edge.
                    int v = (int) keys[i] * 4;
                    indices.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
                }
                indices.flip();
                if (sorted != null) sorted.close();
                // The previous sort buffer is closed before it is replaced. The scratch memory is
                // freed in finally, right after the buffer is created from it.
                sorted = RenderSystem.getDevice().createBuffer(() -> "Decocraft section glass order", 64, indices);
            } finally {
                MemoryUtil.memFree(indices);
            }
            sortedX = x;
            sortedY = y;
            sortedZ = z;

            return sorted;
        }
    }

    /** The cached blocks of one chunk section, merged into one buffer per render type. */
    private static final class Section {

        /**
         * Block coordinates of the section's minimum corner, which is the origin of section-local
         * space.
         */
        final int originX, originY, originZ;
        /**
         * Insertion order sets the merge order in rebuild, and the set rejects duplicate members.
         */
        final Set<Entry> members = new LinkedHashSet<>();
        final Map<RenderType, SectionLayer> layers = new LinkedHashMap<>();
        /**
         * Starts dirty, so the first draw that includes the section merges its members.
         */
        boolean dirty = true;
        /**
         * Starts at -1, so the section is added to WANTED even in frame 0.
         */
        int wantedFrame = -1;

        Section(long key) {
            this.originX = SectionPos.x(key) << 4;
            this.originY = SectionPos.y(key) << 4;
            this.originZ = SectionPos.z(key) << 4;
        }

        void close() {
            for (var layer : layers.values()) layer.close();
            layers.clear();
        }
    }

    /**
     * Block entries by packed position; ownEntry looks mirror blocks up here.
     */
    private static final Map<Long, Entry> ENTRIES = new HashMap<>();
    /**
     * Underlay entries, chosen when the render state is an underlay; looked up by ownEntry for
     * mirrors that are not mirror blocks.
     */
    private static final Map<Long, Entry> UNDERLAY_ENTRIES = new HashMap<>();

    private static Map<Long, Entry> entries(AnimatedRenderer.AnimatedRenderState state) {
        return state.underlay ? UNDERLAY_ENTRIES : ENTRIES;
    }

    /**
     * Keyed by packed section key. Sections are created on demand by submit and closed by sweep
     * once they have no members.
     */
    private static final Map<Long, Section> SECTIONS = new HashMap<>();
    // Sections submitted this frame.
    private static final List<Section> WANTED = new ArrayList<>();

    // ---- moving parts ---------------------------------------------------------------------------------------------

    /**
     * One moving part: its vertices as captured, and the inverse of the rest matrix they were captured under.
     */
    private static final class Bone {

        /**
         * The vertices keep their capture-time rest pose and are never changed. Posing writes into
         * a batch or into posedVertices.
         */
        final RenderType type;
        @Nullable ByteBuffer vertices;
        final int vertexCount;
        final Matrix4f restInverse;
        // The vertices as last posed on the CPU, and the matrix they were posed with.
        @Nullable ByteBuffer posedVertices;
        @Nullable Matrix4f posedFor;
        // The bone's matrix slot and first vertex in its skin, -1 when not skinned.
        int slot = -1;
        int skinFirst = -1;

        Bone(RenderType type, @Nullable ByteBuffer vertices, int vertexCount, Matrix4f restInverse) {
            this.type = type;
            this.vertices = vertices;
            this.vertexCount = vertexCount;
            this.restInverse = restInverse;
        }

        /**
         * The bone leaves its skin first, freeing its slot before its vertices go. The skin buffer
         * keeps a hole where they were.
         */
        void close() {
            skinRemove(this);
            if (vertices != null) {
                MemoryUtil.memFree(vertices);
                vertices = null;
            }
            if (posedVertices != null) {
                MemoryUtil.memFree(posedVertices);
                posedVertices = null;
            }
            posedFor = null;
        }
    }

    /**
     * One bone to draw this frame, with the block it belongs to and its transform.
     */
    private static final class BoneDraw {

        /**
         * Fields are reassigned by boneDraw, so a BoneDraw is only meaningful until its pooled
         * slot is handed out again.
         */
        private Entry entry;
        private Bone bone;
        private Matrix4f transform;

        Entry entry() {
            return entry;
        }

        Bone bone() {
            return bone;
        }

        Matrix4f transform() {
            return transform;
        }
    }

    private static BoneDraw boneDraw(Entry entry, Bone bone, Matrix4f transform) {
        if (MAIN_BONES.isEmpty() && MIRROR_BONES.isEmpty()) drawsUsed = 0; // both queues are drained, so every pooled draw is free again
        // The pool grows by one only when every pooled draw is in use. Reused draws have all three
        // fields overwritten.
        if (drawsUsed == DRAW_POOL.size()) DRAW_POOL.add(new BoneDraw());
        var draw = DRAW_POOL.get(drawsUsed++);
        draw.entry = entry;
        draw.bone = bone;
        draw.transform = transform;

        return draw;
    }

    private static final List<BoneDraw> DRAW_POOL = new ArrayList<>();
    private static int drawsUsed;

    /**
     * Captures what {@code draw} emits for a built block into bones that live for this frame only, queued like moving parts. Returns false when the
     * block isn't cached, so the caller draws it the immediate way.
     */
    static boolean frameGeometry(AnimatedRenderer.AnimatedRenderState state, Consumer<MultiBufferSource> draw) {
        // Only blocks with a built cache entry take this path; entries(state) picks the underlay
        // map when needed.
        var entry = useGpuPath ? entries(state).get(state.blockPos.asLong()) : null;
        if (entry == null || !entry.built) return false;
        // Frame geometry goes into the queue of the pass in progress, so mirror passes draw their
        // own copy.
        var queue = MirrorWorldRenderer.RENDERING_MIRROR ? MIRROR_BONES : MAIN_BONES;
        var capture = new Capture();
        DecoModelBoxes.setCapturing(true);
        try {
            draw.accept(capture);
            for (var layer : capture.builders.entrySet()) {
                var built = layer.getValue().build();
                if (built == null) continue;
                try {
                    var data = built.vertexBuffer();
                    var copy = MemoryUtil.memAlloc(data.remaining()).order(ByteOrder.nativeOrder());
                    copy.put(data.duplicate()).flip();
                    // The geometry is already in place, so both the rest inverse and the transform
                    // are the identity and posing only shifts it into section space. The bone
                    // never gets a skin slot, so it is always posed on the CPU.
                    var bone = new Bone(layer.getKey(), copy, built.drawState().vertexCount(), IDENTITY);
                    // FRAME_BONES owns these bones, and drawTranslucent frees them at the end of
                    // the frame.
                    FRAME_BONES.add(bone);
                    queue.add(boneDraw(entry, bone, IDENTITY));
                } finally {
                    built.close();
                }
            }
        } finally {
            DecoModelBoxes.setCapturing(false);
            capture.close();
        }

        return true;
    }

    /**
     * The tint passed to writeTransform for every draw that is not a preview.
     */
    private static final Vector4f WHITE = new Vector4f(1, 1, 1, 1);
    /**
     * The zero offset and identity texture matrix are passed unchanged to every writeTransform.
     */
    private static final Vector3f ZERO_OFFSET = new Vector3f();
    private static final Matrix4f IDENTITY_TEX = new Matrix4f();

    /** Bones queued for the main pass and for the mirror pass. */
    private static final List<BoneDraw> MAIN_BONES = new ArrayList<>();
    private static final List<BoneDraw> MIRROR_BONES = new ArrayList<>();
    /** Bones captured for this frame only, closed at its end. */
    private static final List<Bone> FRAME_BONES = new ArrayList<>();
    /**
     * Shared and never modified. Frame bones use it as both rest inverse and transform, so the
     * posedFor identity check always sees the same object.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    // ---- cached meshes (vehicles, previews) -----------------------------------------------------------------------

    /**
     * A mesh kept on the GPU, used for vehicles and previews.
     */
    public static final class VehicleMesh {

        /**
         * Null when nothing was built, or when the capture held no vertices.
         */
        @Nullable GpuBuffer buffer;
        int indexCount;
        RenderType type;
        /**
         * A caller-supplied key for what the mesh shows; a different key discards the mesh.
         */
        long key;
        boolean built;
        /**
         * The last frame the vehicle was queued; sweepVehicles releases meshes left unqueued
         * longer than KEEP_FRAMES.
         */
        int lastFrame;
        /**
         * Half the minimum, so frame minus it stays positive for frame counts below 2^30 instead
         * of overflowing.
         */
        int lastChange = Integer.MIN_VALUE / 2;

        /**
         * Key and type are kept, so queueVehicle can tell whether the next request still matches.
         */
        void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
            built = false;
        }
    }

    /**
     * The camera-relative offset at which a queued vehicle mesh is drawn.
     */
    private record VehicleDraw(VehicleMesh mesh, float x, float y, float z) {}

    /**
     * Meshes by vehicle id; swept by sweepVehicles and cleared by reset.
     */
    private static final Map<Integer, VehicleMesh> VEHICLE_MESHES = new HashMap<>();
    private static final List<VehicleDraw> VEHICLES = new ArrayList<>();

    /**
     * Queues one vehicle for drawing from its cached mesh. The mesh is built once its key and type have stayed unchanged for {@link #VEHICLE_SETTLE}
     * frames. Returns false when the caller should draw the vehicle the immediate way.
     */
    public static boolean queueVehicle(int id, long key, RenderType type, float x, float y, float z,
            java.util.function.Consumer<VertexConsumer> emit) {
        // Vehicles are not cached during mirror passes or for sorted render types; the caller
        // draws those itself.
        if (!useGpuPath || MirrorWorldRenderer.RENDERING_MIRROR || type.sortOnUpload()) return false;

        var mesh = VEHICLE_MESHES.computeIfAbsent(id, i -> new VehicleMesh());
        mesh.lastFrame = frame;
        if (!(mesh.built && mesh.key == key && mesh.type == type)) {
            // A new key or type restarts the settle countdown and frees the old buffer.
            if (mesh.key != key || mesh.type != type) {
                mesh.key = key;
                mesh.type = type;
                mesh.lastChange = frame;
                mesh.close();
            }
            // Example: the key changes at frame 100, so frames 100 to 109 return false and the
            // mesh is built at frame 110, provided the key stays put.
            if (frame - mesh.lastChange < VEHICLE_SETTLE) return false;
            try {
                buildVehicle(mesh, type, emit);
            } catch (Throwable t) {
                LOGGER.error("Decocraft vehicles: building a vehicle's mesh threw, drawing them the immediate way", t);
                // Only this mesh is closed and cached drawing stays on. With key and type
                // unchanged, the next frame tries building again.
                mesh.close();

                return false;
            }
        }
        if (mesh.buffer == null || mesh.indexCount == 0) {
            return mesh.built; // an empty built mesh is drawn by doing nothing
        }

        // The draw is only queued. drawVehicles renders it during the solid stage, and
        // drawTranslucent clears the queue.
        VEHICLES.add(new VehicleDraw(mesh, x, y, z));

        return true;
    }

    private static void buildVehicle(VehicleMesh mesh, RenderType type, java.util.function.Consumer<VertexConsumer> emit) {
        // try-with-resources frees the builder memory once the mesh has been uploaded or found
        // empty.
        try (var bytes = new com.mojang.blaze3d.vertex.ByteBufferBuilder(64 * 1024)) {
            var builder = new BufferBuilder(bytes, type.mode(), type.format());
            emit.accept(builder);
            mesh.built = true; // an empty capture is still a mesh, drawn by doing nothing
            try (MeshData data = builder.build()) {
                if (data == null) {
                    mesh.indexCount = 0;
                    return;
                }
                mesh.buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft vehicle", 40, data.vertexBuffer());
                // Quads of four vertices become six indices each. Example: 96 vertices give 144
                // indices.
                mesh.indexCount = data.drawState().vertexCount() / 4 * 6;
            }
        }
    }

    /**
     * Draws the queued vehicles, one pass per render type.
     */
    private static void drawVehicles() {
        if (VEHICLES.isEmpty()) return;
        var mc = Minecraft.getInstance();
        // The model-view at draw time; each vehicle adds its own translation on top.
        var baseModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        var perVehicle = new Matrix4f();

        var target = mc.getMainRenderTarget();
        var colorView = RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        var depthView = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
                : null;

        // Vehicles are grouped by render type in queue order, so each type needs only one pass.
        var byType = new LinkedHashMap<RenderType, List<VehicleDraw>>();
        for (var draw : VEHICLES) byType.computeIfAbsent(draw.mesh.type, t -> new ArrayList<>()).add(draw);

        for (var entry : byType.entrySet()) {
            var type = entry.getKey();
            var group = entry.getValue();
            int maxIndexCount = 0;
            for (var draw : group) maxIndexCount = Math.max(maxIndexCount, draw.mesh.indexCount);
            // The sequential buffer generates indices for the type's mode. It is sized for the
            // largest mesh in the group, so it covers every draw.
            var sequential = RenderSystem.getSequentialBuffer(type.mode());
            var indexBuffer = sequential.getBuffer(maxIndexCount);
            var indexType = sequential.type();
            // RenderTypeAccessor exposes the render type's setup, whose textures are bound by name
            // on each pass.
            var setup = ((RenderTypeAccessor) type).decocraft$getState();
            // The transforms are written before the pass is opened.
            var transforms = new com.mojang.blaze3d.buffers.GpuBufferSlice[group.size()];
            for (int i = 0; i < group.size(); i++) {
                var draw = group.get(i);
                perVehicle.set(baseModelView).translate(draw.x, draw.y, draw.z);
                transforms[i] = RenderSystem.getDynamicUniforms().writeTransform(perVehicle, WHITE, ZERO_OFFSET, IDENTITY_TEX);
            }
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Decocraft vehicle draw", colorView, OptionalInt.empty(), depthView, OptionalDouble.empty()
            )) {
                pass.setPipeline(type.pipeline());
                RenderSystem.bindDefaultUniforms(pass);
                for (var tex : setup.getTextures().entrySet()) {
                    pass.bindTexture(tex.getKey(), tex.getValue().textureView(), tex.getValue().sampler());
                }
                pass.setIndexBuffer(indexBuffer, indexType);

                for (int i = 0; i < group.size(); i++) {
                    var mesh = group.get(i).mesh;
                    pass.setUniform("DynamicTransforms", transforms[i]);
                    pass.setVertexBuffer(0, mesh.buffer);
                    // Every mesh starts at vertex 0 of its own buffer, so each draw reads indices
                    // from the start of the shared sequential buffer.
                    pass.drawIndexed(0, 0, mesh.indexCount, 1);
                }
            }
        }
    }

    /**
     * Captures one mesh of the given type for later drawing. Null when cached drawing is off, the type is sorted, or building failed.
     */
    public static @Nullable VehicleMesh buildMesh(RenderType type, java.util.function.Consumer<VertexConsumer> emit) {
        // The returned mesh belongs to the caller. It is not kept in VEHICLE_MESHES, so it is
        // never swept and is released through closeMesh.
        if (!useGpuPath || type.sortOnUpload()) return null;

        var mesh = new VehicleMesh();
        mesh.type = type;
        try {
            buildVehicle(mesh, type, emit);
        } catch (Throwable t) {
            LOGGER.error("Decocraft: building a cached mesh threw, drawing it the immediate way", t);
            mesh.close();

            return null;
        }

        return mesh;
    }

    /**
     * Captures one emit into one mesh per render type it drew under. Null when cached drawing is off or building failed; the caller then draws the
     * immediate way.
     */
    public static @Nullable List<VehicleMesh> buildMeshes(java.util.function.Consumer<MultiBufferSource> emit) {
        if (!useGpuPath) return null;

        var capture = new Capture();
        var meshes = new ArrayList<VehicleMesh>();
        try {
            emit.accept(capture);
            for (var entry : capture.builders.entrySet()) {
                // Each MeshData is closed by try-with-resources after upload; types that received
                // nothing are skipped.
                try (MeshData data = entry.getValue().build()) {
                    if (data == null) continue;
                    var mesh = new VehicleMesh();
                    mesh.type = entry.getKey();
                    mesh.built = true;
                    // Each mesh is marked built with its buffer set. If any step throws, the
                    // meshes made so far are closed and null is returned.
                    mesh.buffer = RenderSystem.getDevice()
                            .createBuffer(() -> "Decocraft preview", 40, data.vertexBuffer());
                    mesh.indexCount = data.drawState().vertexCount() / 4 * 6;
                    meshes.add(mesh);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Decocraft: building a preview's meshes threw, drawing it the immediate way", t);
            meshes.forEach(VehicleMesh::close);

            return null;
        } finally {
            capture.close();
        }

        return meshes;
    }

    /** Releases a mesh's GPU buffer. */
    public static void closeMesh(@Nullable VehicleMesh mesh) {
        if (mesh != null) mesh.close();
    }

    /**
     * Draws a built mesh now, translated by the given offset from the camera. Returns false when the caller should draw it the immediate way.
     */
    public static boolean drawMeshNow(@Nullable VehicleMesh mesh, float x, float y, float z) {
        // The offset becomes a pure translation, applied after the current model-view.
        return drawMeshNow(mesh, new Matrix4f().translation(x, y, z));
    }

    /** {@link #drawMeshNow(VehicleMesh, float, float, float)} with a full placement matrix. */
    public static boolean drawMeshNow(@Nullable VehicleMesh mesh, Matrix4f place) {
        return drawMeshNow(mesh, place, null, WHITE);
    }

    /**
     * Draws a preview mesh with a tint; cutout meshes are drawn as a depth pass followed by a shading pass.
     */
    public static boolean drawPreviewNow(@Nullable VehicleMesh mesh, Matrix4f place, org.joml.Vector4fc tint) {
        // Cutout meshes are drawn twice with the same tint, the depth pass and then the shading
        // pass. The && skips the shading pass when the first reports false.
        if (mesh != null && mesh.type != null && mesh.type.pipeline() == DecoBlockRenderTypes.CUTOUT_PIPELINE) {
            return drawMeshNow(mesh, place, DecoBlockRenderTypes.CUTOUT_DEPTH_PIPELINE, tint)
                    && drawMeshNow(mesh, place, DecoBlockRenderTypes.CUTOUT_SHADE_PIPELINE, tint);
        }

        return drawMeshNow(mesh, place, null, tint);
    }

    private static boolean drawMeshNow(@Nullable VehicleMesh mesh, Matrix4f place,
            @Nullable com.mojang.blaze3d.pipeline.RenderPipeline pipeline, org.joml.Vector4fc tint) {
        // With cached drawing off, everything is reported as undrawn, even a built empty mesh.
        if (!useGpuPath || mesh == null || mesh.buffer == null || mesh.indexCount == 0) {
            // A built empty mesh counts as drawn.
            return mesh != null && mesh.built && mesh.indexCount == 0 && useGpuPath;
        }

        var mc = Minecraft.getInstance();
        var target = mc.getMainRenderTarget();
        var colorView = RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        var depthView = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
                : null;

        var type = mesh.type;
        var sequential = RenderSystem.getSequentialBuffer(type.mode());
        var indexBuffer = sequential.getBuffer(mesh.indexCount);
        var setup = ((RenderTypeAccessor) type).decocraft$getState();

        // The transform is written before the pass is opened.
        var perVehicle = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(place);
        var transform = RenderSystem.getDynamicUniforms().writeTransform(perVehicle, tint, ZERO_OFFSET, IDENTITY_TEX);
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Decocraft cached mesh", colorView, OptionalInt.empty(), depthView, OptionalDouble.empty()
        )) {
            // An explicit pipeline replaces the type's own, while the type's textures and index
            // buffer are still used.
            pass.setPipeline(pipeline != null ? pipeline : type.pipeline());
            RenderSystem.bindDefaultUniforms(pass);
            for (var tex : setup.getTextures().entrySet()) {
                pass.bindTexture(tex.getKey(), tex.getValue().textureView(), tex.getValue().sampler());
            }
            pass.setIndexBuffer(indexBuffer, sequential.type());
            pass.setUniform("DynamicTransforms", transform);
            pass.setVertexBuffer(0, mesh.buffer);
            pass.drawIndexed(0, 0, mesh.indexCount, 1);
        }

        return true;
    }

    /**
     * Only VEHICLE_MESHES are swept; meshes from buildMesh and buildMeshes stay until their owner
     * closes them.
     */
    private static void sweepVehicles() {
        var it = VEHICLE_MESHES.entrySet().iterator();
        while (it.hasNext()) {
            var mesh = it.next().getValue();
            if (frame - mesh.lastFrame > KEEP_FRAMES) {
                mesh.close();
                it.remove();
            }
        }
    }

    // ---- drawing --------------------------------------------------------------------------------------------------

    /**
     * Draws the solid layers, moving parts and vehicles after the opaque features.
     */
    public static void drawSolid(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        // Solid stage: the sections' unsorted layers, then solid bones, then queued vehicles.
        draw(false);
    }

    /** Whether the translucent layers were already drawn this frame. */
    private static boolean translucentDrawn;

    /**
     * May be called earlier in the frame. The flag then makes the call from drawTranslucent do
     * nothing, and drawTranslucent clears it for the next frame.
     */
    public static void drawTranslucentLayers() {
        if (!translucentDrawn) {
            translucentDrawn = true;
            draw(true);
        }
    }

    public static void drawTranslucent(RenderLevelStageEvent.AfterTranslucentParticles event) {
        // The translucent stage is the last one, so the frame's bookkeeping is closed here, after
        // the draw.
        drawTranslucentLayers();
        translucentDrawn = false;
        // The frame is over: its captures and queues are spent.
        for (var bone : FRAME_BONES) bone.close();
        FRAME_BONES.clear();
        // MIRROR_BONES is not cleared here; drawForMirrorPass clears it after drawing.
        WANTED.clear();
        MAIN_BONES.clear();
        VEHICLES.clear();
        frame++;
        buildsThisFrame = 0;
        // Every 240 frames, sweep releases blocks and vehicles left undrawn too long, and sections
        // left empty.
        if (frame % 240 == 0) sweep();
    }

    private static void draw(boolean translucent) {
        // && binds tighter than ||, so this returns when nothing at all is queued or when cached
        // drawing is off.
        if (WANTED.isEmpty() && MAIN_BONES.isEmpty() && VEHICLES.isEmpty() || !useGpuPath) return;

        var profiler = net.minecraft.util.profiling.Profiler.get();
        profiler.push(translucent ? "decocraft_blocks_translucent" : "decocraft_blocks_solid");
        try {
            drawStage(translucent);
        } catch (Throwable t) {
            LOGGER.error("Decocraft blocks: the cached geometry draw threw, drawing the immediate way for the rest of the session", t);
            useGpuPath = false;
            reset();
        } finally {
            profiler.pop();
        }
    }

    private static void drawStage(boolean translucent) {
        var mc = Minecraft.getInstance();
        // The camera position is subtracted from each origin, so every transform stays
        // camera-relative.
        var cam = mc.gameRenderer.getMainCamera().position();

        // Translucent layers use order independent transparency when it's available.
        if (translucent && oit(mc)) {
            drawOit(mc, cam);

            return;
        }
        // Solid stage, or translucent without order independent transparency: sorted sections
        // first, then bones. Vehicles are drawn only in the solid stage.
        drawSections(WANTED, cam, translucent);
        drawBones(MAIN_BONES, cam, translucent);
        if (!translucent) drawVehicles();
    }

    /** Re-specifies the texture as half float storage, reading the format back since the driver may refuse it. */
    private static boolean makeFloat(GpuTexture texture, int width, int height) {
        // Only OpenGL-backed textures can be respecified here; anything else counts as refused.
        if (!(texture instanceof GlTexture gl)) return false;
        GlStateManager._bindTexture(gl.glId());
        // Null data allocates storage in the new format without uploading pixels.
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA16F, width, height, 0, GL11C.GL_RGBA, GL30C.GL_HALF_FLOAT, (ByteBuffer) null);
        int format = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT);
        // Any error from the respecify is drained so a later error check does not pick it up. The
        // format read back decides the result.
        while (GL11C.glGetError() != GL11C.GL_NO_ERROR) {
        }

        return format == GL30C.GL_RGBA16F;
    }

    /**
     * The accumulation texture already respecified to half float. A new texture from OIT_ACCUM is
     * respecified again.
     */
    private static @Nullable GpuTexture oitFloat;
    /**
     * Set once a half float target is refused; oit then answers false for the rest of the session.
     */
    private static boolean oitUnavailable;
    /**
     * The depth texture the OIT targets were made for. A different depth texture closes them so
     * they are recreated at the main target's size.
     */
    private static @Nullable GpuTexture oitDepth;
    // While set, sections and bones are drawn into this target with this pipeline.
    private static @Nullable GpuTextureView oitColor;
    private static @Nullable RenderPipeline oitPipeline;
    private static final DecoPostPasses.Target OIT_ACCUM = new DecoPostPasses.Target("oit accum");
    private static final DecoPostPasses.Target OIT_REVEAL = new DecoPostPasses.Target("oit reveal");
    // The mirror's own block during a mirror pass: its run is left out of its section and replaced by its own quads.
    private static @Nullable Entry skipped;
    public static final int SKIN_BONES_UNIT = 22;
    public static final int SKIN_IDS_UNIT = 23;
    private static final int SKIN_WIDTH = 1024;
    private static final int SKIN_HEADER = 2;

    /**
     * Order independent transparency needs PBR on, the custom pipelines, no colour override and a
     * depth buffer. It is used only when some queued translucent geometry exists.
     */
    private static boolean oit(Minecraft mc) {
        if (oitUnavailable || !Config.pbrEnabled || !DecoBlockRenderTypes.customPipelines()
                || RenderSystem.outputColorTextureOverride != null || !mc.getMainRenderTarget().useDepth) return false;
        for (var draw : MAIN_BONES) {
            if (draw.bone().type.sortOnUpload()) return true;
        }
        for (var section : WANTED) {
            for (var layer : section.layers.entrySet()) {
                if (layer.getKey().sortOnUpload() && layer.getValue().indexCount > 0) return true;
            }
        }

        return false;
    }

    private static void drawOit(Minecraft mc, Vec3 cam) {
        var main = mc.getMainRenderTarget();
        var depth = main.getDepthTexture();
        if (depth != oitDepth) {
            OIT_ACCUM.close();
            OIT_REVEAL.close();
            oitDepth = depth;
        }
        var accum = OIT_ACCUM.ensure(main.width, main.height);
        var reveal = OIT_REVEAL.ensure(main.width, main.height);
        // Only the accumulation target is respecified to half float, once per new texture.
        if (OIT_ACCUM.texture() != oitFloat) {
            oitFloat = OIT_ACCUM.texture();
            if (!makeFloat(oitFloat, main.width, main.height)) {
                LOGGER.warn("Decocraft blocks: no floating point target for order independent transparency, see through parts are drawn in order");
                oitUnavailable = true;
                // When the format is refused, the translucent geometry is still drawn this frame,
                // sorted back to front.
                drawSections(WANTED, cam, true);
                drawBones(MAIN_BONES, cam, true);

                return;
            }
        }
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        // Accumulation starts at zero, and the reveal target is cleared to -1, with every bit set.
        encoder.clearColorTexture(OIT_ACCUM.texture(), 0);
        encoder.clearColorTexture(OIT_REVEAL.texture(), -1);
        // Bones are posed once, and the same batches are drawn in all three rounds. Translucent
        // bones are never skinned.
        var bones = batchBones(MAIN_BONES, true);
        try {
            // Three rounds over the same geometry: into the main target, into the accumulation target, and into the revealage target.
            oitPipeline = DecoBlockRenderTypes.OIT_SOLID_PIPELINE;
            drawSections(WANTED, cam, true);
            drawBoneBatches(bones, cam);
            oitColor = accum;
            oitPipeline = DecoBlockRenderTypes.OIT_ACCUM_PIPELINE;
            drawSections(WANTED, cam, true);
            drawBoneBatches(bones, cam);
            oitColor = reveal;
            oitPipeline = DecoBlockRenderTypes.OIT_REVEAL_PIPELINE;
            DecoBloom.suspended = true;
            drawSections(WANTED, cam, true);
            drawBoneBatches(bones, cam);
        } finally {
            // Clearing oitColor and oitPipeline returns later draws to the normal target and
            // pipelines, and bloom is resumed, even when a round throws.
            oitColor = null;
            oitPipeline = null;
            DecoBloom.suspended = false;
            closeBatches(bones);
        }
        // The composite reads both targets and writes into the main colour target.
        DecoPostPasses.run("oit composite", DecoPostPasses.OIT_COMPOSITE, main.getColorTextureView(),
                new DecoPostPasses.Input("AccumSampler", accum, false),
                new DecoPostPasses.Input("RevealSampler", reveal, false));
    }

    /**
     * Draws the cached geometry for a mirror pass.
     *
     * @param eye for sorting the translucent quads
     */
    public static void renderForMirrorPass(Frustum frustum, Vec3 eye) {
        renderForMirrorPass(frustum, eye, null, null, null, 0);
    }

    /**
     * Draws the cached geometry for a mirror pass. When the mirror's own block is given with its plane, the block is left out of its section and only
     * its quads reaching past {@code margin} in front of the plane are drawn in its place.
     */
    public static void renderForMirrorPass(Frustum frustum, Vec3 eye, @Nullable BlockPos self,
            @Nullable org.joml.Vector3f planePoint, @Nullable org.joml.Vector3f normal, float margin) {
        // The own block is left out only when position, plane point and normal are all given and
        // an entry exists for it.
        skipped = self != null && planePoint != null && normal != null ? ownEntry(self) : null;
        try {
            if (skipped != null) ownReflection(skipped, planePoint, normal, margin);
            drawForMirrorPass(frustum, eye);
        } catch (Throwable t) {
            LOGGER.error("Decocraft blocks: the cached geometry draw threw in a mirror pass, drawing the immediate way for the rest of the session", t);
            useGpuPath = false;
            reset();
        } finally {
            // skipped is cleared afterwards, so no later main-pass draw leaves a hole.
            skipped = null;
        }
    }

    /**
     * The entry of the mirror's own block: a mirror block's is among the block entries, anything else's among the underlay entries.
     */
    private static @Nullable Entry ownEntry(BlockPos self) {
        var level = Minecraft.getInstance().level;
        // The kind of block at self decides which map holds the mirror's own geometry.
        boolean block = level != null && MirrorBlock.of(level.getBlockState(self).getBlock()) != null;

        return (block ? ENTRIES : UNDERLAY_ENTRIES).get(self.asLong());
    }

    /**
     * Builds the block's quads that reach past {@code margin} in front of the plane, in section-local space. Kept until the plane changes.
     */
    private static void ownReflection(Entry entry, org.joml.Vector3f planePoint, org.joml.Vector3f normal, float margin) {
        // The seven numbers (point, normal, margin) form the cache key; an equal plane keeps the
        // quads already built.
        float[] plane = new float[] { planePoint.x, planePoint.y, planePoint.z, normal.x, normal.y, normal.z, margin };
        if (entry.ownPlane != null && Arrays.equals(entry.ownPlane, plane)) return;

        entry.closeOwn();
        entry.ownPlane = plane;

        // Block-local to section-local offset, and the plane point in block-local space.
        float dx = entry.x - (SectionPos.x(entry.section) << 4);
        float dy = entry.y - (SectionPos.y(entry.section) << 4);
        float dz = entry.z - (SectionPos.z(entry.section) << 4);
        // The plane point is made block-local so that corner positions, which are block-local, can
        // be measured against it.
        float px = planePoint.x - entry.x, py = planePoint.y - entry.y, pz = planePoint.z - entry.z;

        var sizes = new LinkedHashMap<RenderType, Integer>();
        // Bytes are summed per type over the layers, so the kept buffer is large enough even when
        // every quad is kept.
        for (var layer : entry.layers) sizes.merge(layer.type, layer.vertices.remaining(), Integer::sum);
        for (var sized : sizes.entrySet()) {
            var type = sized.getKey();
            int stride = type.format().getVertexSize();
            var kept = MemoryUtil.memAlloc(sized.getValue()).order(ByteOrder.nativeOrder());
            try {
                for (var layer : entry.layers) {
                    if (layer.type != type) continue;
                    var src = layer.vertices;
                    int start = src.position();
                    // Only whole quads are tested; a trailing partial quad is skipped.
                    for (int quad = 0; quad + 4 <= layer.vertexCount; quad += 4) {
                        float reach = Float.NEGATIVE_INFINITY;
                        for (int v = 0; v < 4; v++) {
                            int at = start + (quad + v) * stride;
                            // The signed distance of a corner along the normal, from the first
                            // three floats of the vertex. Example: with normal (0,0,1) and the
                            // plane at z 0.5, a corner at z 0.8 gives 0.3, so with margin 0.1 the
                            // quad is kept.
                            reach = Math.max(reach, (src.getFloat(at) - px) * normal.x()
                                    + (src.getFloat(at + 4) - py) * normal.y()
                                    + (src.getFloat(at + 8) - pz) * normal.z());
                        }
                        if (reach <= margin) continue; // no corner reaches far enough in front of the plane

                        int base = kept.position();
                        // A duplicate view is sliced, so the source layer's position and limit
                        // stay as they are for rebuild.
                        ByteBuffer quadBytes = src.duplicate().order(ByteOrder.nativeOrder());
                        quadBytes.position(start + quad * stride).limit(start + (quad + 4) * stride);
                        kept.put(quadBytes);
                        for (int v = 0; v < 4; v++) {
                            int at = base + v * stride;
                            // The kept copy, not the source, is shifted into section-local space
                            // to match the section buffers it is drawn with.
                            kept.putFloat(at, kept.getFloat(at) + dx);
                            kept.putFloat(at + 4, kept.getFloat(at + 4) + dy);
                            kept.putFloat(at + 8, kept.getFloat(at + 8) + dz);
                        }
                    }
                }
                kept.flip();
                // A layer is stored even when nothing was kept, with a null buffer; drawSections
                // then draws nothing of its own for this type.
                var layer = new SectionLayer();
                if (kept.remaining() > 0) {
                    layer.indexCount = kept.remaining() / stride / 4 * 6;
                    layer.buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft mirror own block", 40, kept);
                }
                entry.own.put(type, layer);
            } finally {
                MemoryUtil.memFree(kept);
            }
        }
    }

    private static void drawForMirrorPass(Frustum frustum, Vec3 eye) {
        // With cached drawing off, the queued mirror bones are discarded so they do not pile up.
        if (!useGpuPath) {
            MIRROR_BONES.clear();

            return;
        }

        var visible = new ArrayList<Section>();
        for (var section : SECTIONS.values()) {
            if (section.members.isEmpty()) continue;
            // The box extends two blocks beyond the 16-block section on every side, so geometry
            // sticking slightly out of its section is not culled.
            if (!frustum.isVisible(new AABB(section.originX - 2, section.originY - 2, section.originZ - 2, section.originX + 18, section.originY + 18, section.originZ + 18))) continue;
            visible.add(section);
        }

        try {
            // Solid first, then translucent. Translucent quads are sorted toward the mirror's eye;
            // order independent transparency is not used in mirror passes.
            if (!visible.isEmpty()) drawSections(visible, eye, false);

            drawBones(MIRROR_BONES, eye, false);

            if (!visible.isEmpty()) drawSections(visible, eye, true);

            drawBones(MIRROR_BONES, eye, true);

            // The mirror queue is spent; boneDraw can restart its pool once the main queue is
            // empty too.
            MIRROR_BONES.clear();
        } catch (Throwable t) {
            LOGGER.error("Decocraft blocks: the cached geometry draw threw in a mirror pass, drawing the immediate way for the rest of the session", t);
            useGpuPath = false;
            reset();
        }
    }

    /** Merges the members' layers into one buffer per render type, moved from block-local into section-local space. */
    private static void rebuild(Section section) {
        // Old buffers are closed first, so only types still present among the members get layers.
        section.close();
        var sizes = new LinkedHashMap<RenderType, Integer>();
        for (var member : section.members) {
            for (var layer : member.layers) sizes.merge(layer.type, layer.vertices.remaining(), Integer::sum);
        }
        for (var sized : sizes.entrySet()) {
            var type = sized.getKey();
            int stride = type.format().getVertexSize();
            var merged = MemoryUtil.memAlloc(sized.getValue()).order(ByteOrder.nativeOrder());
            // A one-element array, so the count can be read inside the computeIfAbsent lambda
            // while changing.
            int[] vertexCount = { 0 };
            var ranges = new HashMap<Entry, int[]>();
            try {
                for (var member : section.members) {
                    // The block-local to section-local offset, between 0 and 15 on each axis.
                    float dx = member.x - section.originX;
                    float dy = member.y - section.originY;
                    float dz = member.z - section.originZ;
                    for (var layer : member.layers) {
                        if (layer.type != type) continue;
                        int base = merged.position();
                        // duplicate leaves the source buffer's position at 0, so the layer can be
                        // merged again in a later rebuild.
                        merged.put(layer.vertices.duplicate());
                        for (int v = 0; v < layer.vertexCount; v++) {
                            int at = base + v * stride;
                            merged.putFloat(at, merged.getFloat(at) + dx);
                            merged.putFloat(at + 4, merged.getFloat(at + 4) + dy);
                            merged.putFloat(at + 8, merged.getFloat(at + 8) + dz);
                        }
                        // A member's range starts at its first vertex of this type and grows with
                        // each layer it adds, giving {first, count}. Example: two members of 24
                        // vertices give {0,24} and {24,24}.
                        var range = ranges.computeIfAbsent(member, m -> new int[] { vertexCount[0], 0 });
                        range[1] += layer.vertexCount;
                        vertexCount[0] += layer.vertexCount;
                    }
                }
                merged.flip();
                var layer = new SectionLayer();
                layer.ranges.putAll(ranges);
                layer.buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft section blocks", 40, merged);
                layer.indexCount = vertexCount[0] / 4 * 6;
                if (type.sortOnUpload()) {
                    // Quad centres, for ordering translucent quads back to front.
                    int quads = vertexCount[0] / 4;
                    var centres = new float[quads * 3];
                    // Centres are read at the format's position offset, averaging the four
                    // corners.
                    int position = type.format().getOffset(VertexFormatElement.POSITION);
                    for (int q = 0; q < quads; q++) {
                        for (int v = 0; v < 4; v++) {
                            int at = (q * 4 + v) * stride + position;
                            // Each corner adds a quarter. Corners at z 0, 0, 1 and 1 give a centre
                            // z of 0.5.
                            centres[q * 3] += merged.getFloat(at) * 0.25F;
                            centres[q * 3 + 1] += merged.getFloat(at + 4) * 0.25F;
                            centres[q * 3 + 2] += merged.getFloat(at + 8) * 0.25F;
                        }
                    }
                    layer.centres = centres;
                }
                section.layers.put(type, layer);
            } finally {
                MemoryUtil.memFree(merged);
            }
        }
        // Cleared only after every type was merged; a throw leaves the section dirty for the next
        // attempt.
        section.dirty = false;
    }

    /**
     * Draws the sections' solid ({@code translucent} false) or translucent layers, one pass per render type.
     */
    private static void drawSections(List<Section> sections, Vec3 cam, boolean translucent) {
        for (var section : sections) {
            // Dirty sections are rebuilt lazily here, right before they are drawn.
            if (section.dirty) rebuild(section);
        }

        var byType = new LinkedHashMap<RenderType, List<Section>>();
        for (var section : sections) {
            for (var layer : section.layers.entrySet()) {
                // A layer belongs to this stage when its sorted flag matches; empty layers are
                // skipped.
                if (layer.getKey().sortOnUpload() == translucent && layer.getValue().indexCount > 0) {
                    byType.computeIfAbsent(layer.getKey(), t -> new ArrayList<>()).add(section);
                }
            }
        }
        if (byType.isEmpty()) return;

        // Translucent sections are drawn farthest first.
        if (translucent) for (var sorted : byType.values()) {
            // The negative squared distance from the section centre (origin plus 8) sorts the
            // farthest section first.
            sorted.sort(Comparator.comparingDouble(s -> {
                double dx = s.originX + 8 - cam.x;
                double dy = s.originY + 8 - cam.y;
                double dz = s.originZ + 8 - cam.z;
                return -(dx * dx + dy * dy + dz * dz);
            }));
        }

        var mc = Minecraft.getInstance();
        var baseModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        var perSection = new Matrix4f();

        var target = mc.getMainRenderTarget();
        // During OIT rounds, drawing goes into the current OIT target; otherwise it goes into the
        // colour override or the main target.
        var colorView = oitColor != null ? oitColor
                : RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        var depthView = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
                : null;

        for (var entry : byType.entrySet()) {
            var type = entry.getKey();
            var group = entry.getValue();

            int maxIndexCount = 0;
            // The shared index buffer must cover the largest layer in this type's group.
            for (var section : group) maxIndexCount = Math.max(maxIndexCount, section.layers.get(type).indexCount);

            var sequential = RenderSystem.getSequentialBuffer(type.mode());
            var indexBuffer = sequential.getBuffer(maxIndexCount);
            var indexType = sequential.type();

            var setup = ((RenderTypeAccessor) type).decocraft$getState();

            // One transform per section, written before the pass is opened.
            var transforms = new com.mojang.blaze3d.buffers.GpuBufferSlice[group.size()];
            for (int i = 0; i < group.size(); i++) {
                var section = group.get(i);
                perSection.set(baseModelView).translate(
                        (float) (section.originX - cam.x), (float) (section.originY - cam.y), (float) (section.originZ - cam.z));
                transforms[i] = RenderSystem.getDynamicUniforms().writeTransform(perSection, WHITE, ZERO_OFFSET, IDENTITY_TEX);
            }
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Decocraft block draw", colorView, OptionalInt.empty(), depthView, OptionalDouble.empty()
            )) {
                pass.setPipeline(oitPipeline != null ? oitPipeline : type.pipeline());
                RenderSystem.bindDefaultUniforms(pass);
                for (var tex : setup.getTextures().entrySet()) {
                    pass.bindTexture(tex.getKey(), tex.getValue().textureView(), tex.getValue().sampler());
                }
                pass.setIndexBuffer(indexBuffer, indexType);

                for (int i = 0; i < group.size(); i++) {
                    var section = group.get(i);
                    var layer = section.layers.get(type);
                    pass.setUniform("DynamicTransforms", transforms[i]);
                    pass.setVertexBuffer(0, layer.buffer);
                    var hole = skipped != null ? layer.ranges.get(skipped) : null;
                    if (hole == null) {
                        // Translucent layers outside the OIT rounds are drawn with their quads ordered back to front.
                        if (oitPipeline == null && layer.centres != null) {
                            // The eye is given in section-local space, matching the stored
                            // centres.
                            pass.setIndexBuffer(layer.sortedFor((float) (cam.x - section.originX), (float) (cam.y - section.originY), (float) (cam.z - section.originZ)),
                                    com.mojang.blaze3d.vertex.VertexFormat.IndexType.INT);
                            pass.drawIndexed(0, 0, layer.indexCount, 1);
                            // The shared sequential index buffer is bound again for the next
                            // section.
                            pass.setIndexBuffer(indexBuffer, indexType);
                        } else {
                            pass.drawIndexed(0, 0, layer.indexCount, 1);
                        }
                    } else {
                        // Everything but the mirror's own block, then the block's own quads in front of the mirror.
                        int hole0 = hole[0] / 4 * 6;
                        // The vertex range becomes an index range. First 48 and count 24 give
                        // indices 72 to 108, so indices 0 to 72 and 108 to the end are drawn.
                        int hole1 = hole0 + hole[1] / 4 * 6;
                        // Each part is drawn only when it is non-empty, since the hole may sit at
                        // either end.
                        if (hole0 > 0) pass.drawIndexed(0, 0, hole0, 1);
                        if (layer.indexCount > hole1) pass.drawIndexed(0, hole1, layer.indexCount - hole1, 1);
                        var own = skipped.own.get(type);
                        if (own != null && own.buffer != null && own.indexCount > 0) {
                            pass.setVertexBuffer(0, own.buffer);
                            pass.drawIndexed(0, 0, own.indexCount, 1);
                        }
                    }
                }
            }
        }
    }

    // ---- moving parts, posed on the CPU ---------------------------------------------------------------------------

    /** Posed bone vertices of one render type, in section-local space of their blocks. */
    private static final class BoneBatch {

        /**
         * The batch owns its vertices, which closeBatches frees with memFree.
         */
        final RenderType type;
        final ByteBuffer vertices;
        int vertexCount;
        // Runs of vertices sharing one section origin: originX, originY, originZ, first vertex, vertex count.
        final java.util.List<int[]> runs = new java.util.ArrayList<>();

        BoneBatch(RenderType type, ByteBuffer vertices) {
            this.type = type;
            this.vertices = vertices;
        }
    }

    private static void drawBones(List<BoneDraw> draws, Vec3 cam, boolean translucent) {
        if (draws.isEmpty()) return;

        // Solid bones are skinned on the GPU where possible; whatever is left is posed on the CPU.
        if (!translucent && !skinBroken) {
            try {
                // drawSkinned returns the draws it could not skin. If it throws, draws keeps the
                // full list, and skinning stays off for the session.
                draws = drawSkinned(draws, cam);
            } catch (Throwable t) {
                LOGGER.error("Decocraft blocks: posing moving parts on the GPU threw, posing them on the CPU for the rest of the session", t);
                skinBroken = true;
            }
            if (draws.isEmpty()) return;
        }

        // Whatever was not skinned is posed on the CPU, and the batches are freed after drawing.
        var batches = batchBones(draws, translucent);

        try {
            drawBoneBatches(batches, cam);
        } finally {
            closeBatches(batches);
        }
    }

    /**
     * Poses the bones on the CPU into one buffer per render type. A bone posed with the same matrix as before reuses its posed vertices.
     */
    private static List<BoneBatch> batchBones(List<BoneDraw> draws, boolean translucent) {
        // The first pass sums the vertex bytes per type for this stage, so each batch is allocated
        // once at its final size.
        var sizes = new LinkedHashMap<RenderType, Integer>();
        for (var draw : draws) {
            var bone = draw.bone();
            if (bone.type.sortOnUpload() == translucent && bone.vertices != null) {
                sizes.merge(bone.type, bone.vertices.remaining(), Integer::sum);
            }
        }
        var batches = new ArrayList<BoneBatch>(sizes.size());
        if (sizes.isEmpty()) return batches;

        var walk = new Vector3f();
        try {
        for (var entry : sizes.entrySet()) {
            var type = entry.getKey();
            var format = type.format();
            int stride = format.getVertexSize();
            int pos = format.getOffset(com.mojang.blaze3d.vertex.VertexFormatElement.POSITION);
            // -1 marks a missing normal or colour element; pose then leaves those untouched.
            int norm = format.contains(com.mojang.blaze3d.vertex.VertexFormatElement.NORMAL) ? format.getOffset(com.mojang.blaze3d.vertex.VertexFormatElement.NORMAL) : -1;
            int color = format.contains(com.mojang.blaze3d.vertex.VertexFormatElement.COLOR) ? format.getOffset(com.mojang.blaze3d.vertex.VertexFormatElement.COLOR) : -1;
            var batch = new BoneBatch(type, MemoryUtil.memAlloc(entry.getValue()).order(ByteOrder.nativeOrder()));
            batches.add(batch);
            var out = batch.vertices;
            int[] run = null;
            for (var draw : draws) {
                var bone = draw.bone();
                if (bone.type != type || bone.vertices == null) continue;
                var entry2 = draw.entry();
                // The section origin of the bone's block. Runs are drawn with one transform per
                // origin.
                int bx = SectionPos.x(entry2.section) << 4, by = SectionPos.y(entry2.section) << 4, bz = SectionPos.z(entry2.section) << 4;
                float sx = entry2.x - bx, sy = entry2.y - by, sz = entry2.z - bz;

                var transform = draw.transform();
                int start = out.position();
                int size = bone.vertices.remaining();
                // The cached posed vertices are reused only when the draw carries the very same
                // matrix object. queueBones clears posedFor whenever it rewrites a matrix in
                // place.
                if (bone.posedFor == transform && bone.posedVertices != null) {
                    MemoryUtil.memCopy(MemoryUtil.memAddress(bone.posedVertices),
                            MemoryUtil.memAddress0(out) + start, size);
                } else {
                    MemoryUtil.memCopy(MemoryUtil.memAddress(bone.vertices), MemoryUtil.memAddress0(out) + start, size);
                    // Posing works in place on the fresh copy in the batch and adds the block's
                    // offset within its section.
                    pose(MemoryUtil.memAddress0(out) + start, bone.vertexCount, stride, pos, norm, color, entry2.lighting, transform, sx, sy, sz, walk);
                    // The cache is allocated once at the bone's size; Bone.close frees it.
                    if (bone.posedVertices == null) bone.posedVertices = MemoryUtil.memAlloc(size);
                    MemoryUtil.memCopy(MemoryUtil.memAddress0(out) + start, MemoryUtil.memAddress(bone.posedVertices), size);
                    bone.posedFor = transform;
                }
                out.position(start + size);
                // Consecutive draws from the same section extend one run, and a different section
                // starts a new one. Example: bones from sections A, A, B, A give three runs.
                if (run == null || run[0] != bx || run[1] != by || run[2] != bz) {
                    run = new int[] { bx, by, bz, batch.vertexCount, 0 };
                    batch.runs.add(run);
                }
                run[4] += bone.vertexCount;
                batch.vertexCount += bone.vertexCount;
            }
            // flip sets the limit to the bytes written, which is the range drawBoneBatches
            // uploads.
            out.flip();
        }

        return batches;
        } catch (Throwable t) {
            closeBatches(batches);
            throw t;
        }
    }

    /**
     * Transforms positions and normals in place and moves them by the section offset. Vertex colours that match the shade of the rest normal are
     * replaced by the shade of the posed normal.
     */
    private static void pose(long address, int count, int stride, int position, int normal, int color,
            @Nullable CardinalLighting lighting, Matrix4f transform,
            float dx, float dy, float dz, Vector3f v) {
        // Consecutive vertices usually share a normal, so its transform and shades are only recomputed when it changes.
        int lastIn = Integer.MIN_VALUE;
        // The current normal's posed bytes and shades, carried over while consecutive vertices
        // share the same input normal.
        byte nx = 0, ny = 0, nz = 0;
        int restShade = -1, posedShade = -1;
        for (int i = 0; i < count; i++) {
            long vertex = address + (long) i * stride;
            long at = vertex + position;
            // The position is transformed, then shifted by the block's offset within its section.
            transform.transformPosition(MemoryUtil.memGetFloat(at), MemoryUtil.memGetFloat(at + 4), MemoryUtil.memGetFloat(at + 8), v);
            MemoryUtil.memPutFloat(at, v.x + dx);
            MemoryUtil.memPutFloat(at + 4, v.y + dy);
            MemoryUtil.memPutFloat(at + 8, v.z + dz);
            if (normal >= 0) {
                long n = vertex + normal;
                byte rx = MemoryUtil.memGetByte(n), ry = MemoryUtil.memGetByte(n + 1), rz = MemoryUtil.memGetByte(n + 2);
                // The three normal bytes packed into one int identify the input normal.
                int in = (rx & 0xff) | (ry & 0xff) << 8 | (rz & 0xff) << 16;
                if (in != lastIn) {
                    lastIn = in;
                    // Dividing by 127 turns the signed bytes back into components from -1 to 1.
                    transform.transformDirection(rx / 127f, ry / 127f, rz / 127f, v);
                    float m = v.length();
                    // A degenerate transformed normal keeps the original one.
                    if (m > 1.0e-6f) {
                        nx = packNormal(v.x / m);
                        ny = packNormal(v.y / m);
                        nz = packNormal(v.z / m);
                    } else {
                        nx = rx;
                        ny = ry;
                        nz = rz;
                    }
                    if (lighting != null && color >= 0) {
                        // The shades of the rest and posed normals as colour bytes. Both stay -1
                        // without lighting or a colour element, so colours are left alone.
                        restShade = shadeByte(lighting, rx / 127f, ry / 127f, rz / 127f);
                        posedShade = m > 1.0e-6f ? shadeByte(lighting, v.x / m, v.y / m, v.z / m) : restShade;
                    }
                }
                MemoryUtil.memPutByte(n, nx);
                MemoryUtil.memPutByte(n + 1, ny);
                MemoryUtil.memPutByte(n + 2, nz);
                // Only grey colours within three steps of the rest shade are taken for shading and replaced.
                if (restShade >= 0 && posedShade != restShade) {
                    long c = vertex + color;
                    int r = MemoryUtil.memGetByte(c) & 0xff, g = MemoryUtil.memGetByte(c + 1) & 0xff, b = MemoryUtil.memGetByte(c + 2) & 0xff;
                    // Example: rest shade 204, posed shade 153, colour (203, 204, 206) is within
                    // three steps on each channel and becomes (153, 153, 153).
                    if (Math.abs(r - restShade) <= 3 && Math.abs(g - restShade) <= 3 && Math.abs(b - restShade) <= 3) {
                        byte shade = (byte) posedShade;
                        MemoryUtil.memPutByte(c, shade);
                        MemoryUtil.memPutByte(c + 1, shade);
                        MemoryUtil.memPutByte(c + 2, shade);
                    }
                }
            }
        }
    }

    /** The cardinal shade for a direction, as a colour byte. */
    private static int shadeByte(CardinalLighting lighting, float x, float y, float z) {
        float shade = AnimatedModelRenderer.cardinalShade(lighting, x, y, z);
        // Clamped to 0 to 255. Example: a shade of 0.8 gives 204.
        return Math.max(0, Math.min(255, Math.round(shade * 255f)));
    }

    private static byte packNormal(float v) {
        // Clamped to -1 to 1, then scaled by 127 and truncated toward zero. 0.5 gives 63, and -1
        // gives -127.
        return (byte) ((int) (Math.max(-1, Math.min(1, v)) * 127) & 0xff);
    }

    private static void closeBatches(List<BoneBatch> batches) {
        // The list is emptied, so a second call frees nothing twice.
        for (var batch : batches) MemoryUtil.memFree(batch.vertices);
        batches.clear();
    }

    /** Uploads each batch and draws it in one pass, one draw per run. */
    private static void drawBoneBatches(List<BoneBatch> batches, Vec3 cam) {
        if (batches.isEmpty()) return;

        var mc = Minecraft.getInstance();
        var baseModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        var perSection = new Matrix4f();

        var target = mc.getMainRenderTarget();
        var colorView = oitColor != null ? oitColor
                : RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        var depthView = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
                : null;

        for (var batch : batches) {
            if (batch.vertexCount == 0) continue;
            var type = batch.type;
            var sequential = RenderSystem.getSequentialBuffer(type.mode());
            // One index count covers the whole batch, so every run reads inside the shared index
            // buffer.
            var indexBuffer = sequential.getBuffer(batch.vertexCount / 4 * 6);
            var indexType = sequential.type();
            var setup = ((RenderTypeAccessor) type).decocraft$getState();
            // duplicate keeps the batch's position, so the same batch can be uploaded again in the
            // next OIT round.
            var vertexBuffer = type.format().uploadImmediateVertexBuffer(batch.vertices.duplicate());
            // One transform per run, written before the pass is opened.
            var transforms = new com.mojang.blaze3d.buffers.GpuBufferSlice[batch.runs.size()];
            for (int i = 0; i < transforms.length; i++) {
                var run = batch.runs.get(i);
                perSection.set(baseModelView).translate((float) (run[0] - cam.x), (float) (run[1] - cam.y), (float) (run[2] - cam.z));
                transforms[i] = RenderSystem.getDynamicUniforms().writeTransform(perSection, WHITE, ZERO_OFFSET, IDENTITY_TEX);
            }
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Decocraft bone draw", colorView, OptionalInt.empty(), depthView, OptionalDouble.empty()
            )) {
                pass.setPipeline(oitPipeline != null ? oitPipeline : type.pipeline());
                RenderSystem.bindDefaultUniforms(pass);
                for (var tex : setup.getTextures().entrySet()) {
                    pass.bindTexture(tex.getKey(), tex.getValue().textureView(), tex.getValue().sampler());
                }
                pass.setIndexBuffer(indexBuffer, indexType);
                pass.setVertexBuffer(0, vertexBuffer);
                for (int i = 0; i < transforms.length; i++) {
                    var run = batch.runs.get(i);
                    pass.setUniform("DynamicTransforms", transforms[i]);
                    // Base vertex 0 and first index run[3]/4*6. A run starting at vertex 40 with
                    // 24 vertices draws 36 indices from index 60.
                    pass.drawIndexed(0, run[3] / 4 * 6, run[4] / 4 * 6, 1);
                }
            }
        }
    }

    // ---- moving parts, skinned on the GPU -------------------------------------------------------------------------

    /**
     * The resident bones of one render type: their vertices in one buffer, and a texture holding each vertex's bone slot. Removed bones leave holes
     * until the buffer is compacted.
     */
    private static final class Skin {

        /**
         * One skin per render type. Every resident bone of that type is kept in one vertex buffer
         * and drawn with one skinned pipeline.
         */
        final RenderType type;
        final RenderPipeline pipeline;
        final Set<Bone> bones = new LinkedHashSet<>();
        // Bones added but not yet written to the buffer.
        final Set<Bone> pending = new LinkedHashSet<>();
        @Nullable GpuBuffer buffer;
        /**
         * capacity is the vertices the buffer has room for, vertexCount the vertices written so
         * far (holes included), and holes the vertices of removed bones still in the buffer.
         */
        int capacity, vertexCount, holes;
        /**
         * A CPU copy of the id texture: one int per buffer vertex, holding that vertex's bone
         * slot.
         */
        @Nullable java.nio.IntBuffer ids;
        /**
         * The GL name of the id texture (-1 when there is none) and its number of 1024-texel rows.
         */
        int idTexture = -1, idRows;

        Skin(RenderType type, RenderPipeline pipeline) {
            this.type = type;
            this.pipeline = pipeline;
        }

        void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
            if (idTexture >= 0) {
                GL11C.glDeleteTextures(idTexture);
                idTexture = -1;
            }
            if (ids != null) {
                MemoryUtil.memFree(ids);
                ids = null;
            }
            capacity = vertexCount = holes = 0;
        }
    }

    /**
     * Skins by render type, created by skinAdd on first need.
     */
    private static final Map<RenderType, Skin> SKINS = new LinkedHashMap<>();
    /** Resident bones by slot; free slots are null and listed in SKIN_FREE. */
    private static final List<@Nullable Bone> SKIN_SLOTS = new ArrayList<>();
    /**
     * Free slot numbers, used as a stack; freed slots are reused before the slot list grows.
     */
    private static final ArrayDeque<Integer> SKIN_FREE = new ArrayDeque<>();
    /** The texture holding the lighting header and one matrix per slot. */
    private static int skinBoneTexture = -1;
    /**
     * The rows allocated in the bone texture, which only ever grows.
     */
    private static int skinBoneRows;
    /**
     * CPU staging for the bone texture, reused across frames.
     */
    private static @Nullable FloatBuffer skinBoneData;
    /** The id texture of the skin being drawn, bound by {@link #bindSkin()}. */
    private static int skinActiveIds = -1;
    /** Whether GPU skinning failed; bones are then posed on the CPU. */
    private static boolean skinBroken;
    /**
     * A scratch matrix for the slot being written.
     */
    private static final Matrix4f SKIN_MATRIX = new Matrix4f();
    /** Holes tolerated before a skin is compacted. */
    private static final int SKIN_HOLES_KEPT = 64 * 1024;
    /**
     * The smallest vertex capacity a compacted skin gets.
     */
    private static final int SKIN_MIN_CAPACITY = 16 * 1024;

    private static void skinAdd(@Nullable List<Bone> bones) {
        if (skinBroken || bones == null) return;
        for (var bone : bones) {
            // Empty bones and bones already holding a slot are skipped.
            if (bone.vertices == null || bone.vertexCount == 0 || bone.slot >= 0) continue;
            if (bone.type.sortOnUpload()) continue;
            var skinned = DecoBlockRenderTypes.skinned(bone.type.pipeline());
            if (skinned == null) continue; // no skinned variant of this pipeline
            // A freed slot is reused first, which keeps the bone texture from growing.
            var free = SKIN_FREE.poll();
            if (free != null) {
                bone.slot = free;
                SKIN_SLOTS.set(free, bone);
            } else {
                bone.slot = SKIN_SLOTS.size();
                SKIN_SLOTS.add(bone);
            }
            var skin = SKINS.computeIfAbsent(bone.type, t -> new Skin(t, skinned));
            skin.bones.add(bone);
            // The bone waits in pending until prepareSkin writes it to the buffer.
            skin.pending.add(bone);
        }
    }

    /** Frees the bone's slot; its vertices stay in the buffer as a hole. */
    private static void skinRemove(Bone bone) {
        if (bone.slot < 0) return;
        var skin = SKINS.get(bone.type);
        // Only bones already written to the buffer leave a hole.
        if (skin != null && skin.bones.remove(bone) && !skin.pending.remove(bone) && bone.skinFirst >= 0) {
            skin.holes += bone.vertexCount;
        }
        SKIN_SLOTS.set(bone.slot, null);
        // The slot goes back to the free stack, and its matrix texels are simply not written
        // again.
        SKIN_FREE.push(bone.slot);
        bone.slot = -1;
        bone.skinFirst = -1;
    }

    /** Writes pending bones to the buffer, or compacts it when they don't fit or too much of it is holes. */
    private static void prepareSkin(Skin skin) {
        int adding = 0;
        for (var bone : skin.pending) adding += bone.vertexCount;
        // Example: 100000 holes among 150000 written vertices exceed 65536 and half of the written
        // vertices, so the skin is compacted.
        boolean crowded = skin.holes > SKIN_HOLES_KEPT && skin.holes * 2 > skin.vertexCount;
        if (skin.buffer == null || skin.vertexCount + adding > skin.capacity || crowded) {
            compactSkin(skin);

            return;
        }
        if (adding > 0) appendSkin(skin);
    }

    /** Appends the pending bones after the last written vertex. */
    private static void appendSkin(Skin skin) {
        // Only called when the pending bones fit within capacity, so every write stays inside the
        // buffer.
        int stride = skin.type.format().getVertexSize();
        int from = skin.vertexCount;
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        for (var bone : skin.pending) {
            if (bone.vertices == null) continue;
            bone.skinFirst = skin.vertexCount;
            encoder.writeToBuffer(skin.buffer.slice((long) bone.skinFirst * stride, (long) bone.vertexCount * stride), bone.vertices.duplicate());
            // Every vertex of the bone gets the bone's slot in the id copy.
            for (int i = 0; i < bone.vertexCount; i++) skin.ids.put(bone.skinFirst + i, bone.slot);
            skin.vertexCount += bone.vertexCount;
        }
        skin.pending.clear();
        // Rows run from the first new vertex's row to the last written vertex's row. Appending
        // vertices 2000 to 2099 uploads rows 1 and 2.
        uploadSkinIds(skin, from / 1024, (skin.vertexCount - 1) / 1024, false);
    }

    /** Rebuilds the buffer from the resident bones, with room for twice their vertices. */
    private static void compactSkin(Skin skin) {
        skin.pending.clear();
        int total = 0;
        for (var bone : skin.bones) if (bone.vertices != null) total += bone.vertexCount;
        // Twice the live vertices, rounded up to whole 1024-vertex rows. Example: 10000 vertices
        // give 20480, which is above the 16384 minimum.
        int capacity = Math.max(SKIN_MIN_CAPACITY, (total * 2 + 1024 - 1) / 1024 * 1024);
        int stride = skin.type.format().getVertexSize();
        if (skin.buffer != null) {
            skin.buffer.close();
            skin.buffer = null;
        }
        if (skin.ids == null || skin.ids.capacity() < capacity) {
            if (skin.ids != null) MemoryUtil.memFree(skin.ids);
            skin.ids = MemoryUtil.memAllocInt(capacity);
        }
        // Ids past the last bone are zeroed, so the whole texture is defined.
        MemoryUtil.memSet(MemoryUtil.memAddress0(skin.ids), 0, skin.ids.capacity() * 4L);
        var merged = MemoryUtil.memCalloc(capacity * stride).order(ByteOrder.nativeOrder());
        int at = 0;
        try {
            for (var bone : skin.bones) {
                if (bone.vertices == null) {
                    bone.skinFirst = -1;

                    continue;
                }
                bone.skinFirst = at;
                merged.position(at * stride);
                merged.put(bone.vertices.duplicate());
                for (int i = 0; i < bone.vertexCount; i++) skin.ids.put(at + i, bone.slot);
                at += bone.vertexCount;
            }
            // clear sets position 0 and the limit to capacity. The buffer is created at full
            // capacity, leaving zeroed room after the last bone for appends.
            merged.clear();

            skin.buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft skinned parts", 40, merged);
        } finally {
            MemoryUtil.memFree(merged);
        }
        skin.capacity = capacity;
        skin.vertexCount = at;
        skin.holes = 0;
        // Every row is uploaded, and resized lets the texture be recreated when the row count
        // changed.
        uploadSkinIds(skin, 0, capacity / 1024 - 1, true);
    }

    /** Uploads rows {@code first} to {@code last} of the id texture, recreating it when its row count changed. */
    private static void uploadSkinIds(Skin skin, int first, int last, boolean resized) {
        if (last < first) return;
        // One texel per vertex, 1024 per row.
        int rows = skin.capacity / 1024;
        // Texture unit 7 is used for the upload and reset to unit 0 at the end.
        GlStateManager._activeTexture(GL13C.GL_TEXTURE7);
        // The texture is recreated when it does not exist, or on a compaction that changed its row
        // count; appends reuse it.
        if (skin.idTexture < 0 || resized && skin.idRows != rows) {
            if (skin.idTexture >= 0) GL11C.glDeleteTextures(skin.idTexture);
            skin.idTexture = GL11C.glGenTextures();
            skin.idRows = rows;
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, skin.idTexture);
            skinTextureParameters();
            // Single-channel 32-bit integers hold the slot numbers exactly.
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_R32I, 1024, rows, 0, GL30C.GL_RED_INTEGER, GL11C.GL_INT, (IntBuffer) null);
        } else GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, skin.idTexture);
        skinUnpackReset();
        var ids = skin.ids;
        // A window over just the rows to upload; clear restores the full range afterwards.
        ids.position(first * 1024).limit((last + 1) * 1024);
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, first, 1024, last - first + 1, GL30C.GL_RED_INTEGER, GL11C.GL_INT, ids);
        ids.clear();
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
    }

    private static void skinTextureParameters() {
        // Both textures are read texel by texel.
        int t = GL11C.GL_TEXTURE_2D;
        GL11C.glTexParameteri(t, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(t, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(t, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(t, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        // Only level 0 is defined, so sampling uses it alone.
        GL11C.glTexParameteri(t, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
    }

    /** Resets the unpack state to tightly packed rows before uploading. */
    private static void skinUnpackReset() {
        // Upload state set by other code could skew these uploads; tightly packed rows with 4-byte
        // alignment match the int and float data here.
        GlStateManager._pixelStore(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11C.GL_UNPACK_ALIGNMENT, 4);
    }

    /** Binds the bone texture and the active id texture to their units, without samplers. */
    public static void bindSkin() {
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + SKIN_BONES_UNIT);
        // Units 22 and 23 get the bone and id textures. 0 is bound when either does not exist yet.
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, Math.max(0, skinBoneTexture));
        GL33C.glBindSampler(SKIN_BONES_UNIT, 0);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + SKIN_IDS_UNIT);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, Math.max(0, skinActiveIds));
        GL33C.glBindSampler(SKIN_IDS_UNIT, 0);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
    }

    /** Draws that can't be skinned, returned to the caller. */
    private static final List<BoneDraw> SKIN_REST = new ArrayList<>();
    /** Per skin, the bones drawn this frame. */
    private static final Map<Skin, List<Bone>> SKIN_USED = new LinkedHashMap<>();
    /** Vertex runs to draw, as pairs of first and end. */
    private static int[] skinRuns = new int[64];
    /**
     * Buffer order, so that adjacent bones can be merged into runs.
     */
    private static final java.util.Comparator<Bone> SKIN_ORDER = java.util.Comparator.comparingInt(b -> b.skinFirst);

    /**
     * Draws the skinnable bones on the GPU: their matrices go into the bone texture and each skin is drawn in runs of adjacent vertices. Returns the
     * draws that weren't skinned.
     */
    private static List<BoneDraw> drawSkinned(List<BoneDraw> draws, Vec3 cam) {
        // Both collections are reused across frames to avoid allocating each frame.
        var rest = SKIN_REST;
        rest.clear();
        var used = SKIN_USED;
        for (var list : used.values()) list.clear();
        var rows = used.keySet();
        // Skins no longer in SKINS drop out of the map.
        rows.removeIf(s -> !SKINS.containsValue(s));
        boolean any = false;
        // A header of two texels, then four texels (one matrix) per slot.
        int texels = 2 + SKIN_SLOTS.size() * 4;
        // Example: 300 slots need 2 + 1200 texels, which is 2 rows of 1024.
        int rows0 = Math.max(1, (texels + 1023) / 1024);
        // The staging buffer grows to cover at least the allocated texture rows.
        if (skinBoneData == null || skinBoneData.capacity() < rows0 * 1024 * 4) {
            if (skinBoneData != null) MemoryUtil.memFree(skinBoneData);
            skinBoneData = MemoryUtil.memAllocFloat(Math.max(rows0, skinBoneRows) * 1024 * 4);
        }
        var data = skinBoneData;
        // Only the rows uploaded this frame are zeroed.
        MemoryUtil.memSet(MemoryUtil.memAddress0(data), 0, rows0 * 1024L * 4L * 4);
        // The first block's lighting is used for every skinned bone.
        CardinalLighting lighting = null;
        for (var draw : draws) {
            var bone = draw.bone();
            // Bones without a slot, and their types without a skin, go back to the caller for CPU
            // posing.
            var skin = bone.slot >= 0 ? SKINS.get(bone.type) : null;
            if (skin == null || bone.vertices == null) {
                rest.add(draw);

                continue;
            }
            if (lighting == null) lighting = draw.entry().lighting;
            var entry = draw.entry();
            // Camera-relative block position times the pose transform, so the shader takes
            // block-local vertices straight to camera-relative space.
            SKIN_MATRIX.translation((float) (entry.x - cam.x), (float) (entry.y - cam.y), (float) (entry.z - cam.z))
                    .mul(draw.transform());
            // Floats at (2 + slot × 4) × 4. Slot 3 starts at float 56, right after the two header
            // texels.
            SKIN_MATRIX.get((2 + bone.slot * 4) * 4, data);
            var used1 = used.get(skin);
            if (used1 == null) used.put(skin, used1 = new ArrayList<>());
            used1.add(bone);
            any = true;
        }
        if (!any) return rest;

        // The header holds the six cardinal shades.
        if (lighting == null) lighting = CardinalLighting.DEFAULT;
        // Two texels: the six shades, then two zeros.
        data.put(0, lighting.up()).put(1, lighting.down()).put(2, lighting.north()).put(3, lighting.south());
        data.put(4, lighting.east()).put(5, lighting.west()).put(6, 0).put(7, 0);

        GlStateManager._activeTexture(GL13C.GL_TEXTURE6);
        // The texture grows to at least double its rows, so that growing slot counts do not
        // recreate it every frame.
        if (skinBoneTexture < 0 || skinBoneRows < rows0) {
            if (skinBoneTexture >= 0) GL11C.glDeleteTextures(skinBoneTexture);
            skinBoneTexture = GL11C.glGenTextures();
            skinBoneRows = Math.max(rows0, skinBoneRows * 2);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, skinBoneTexture);
            skinTextureParameters();
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA32F, 1024, skinBoneRows, 0, GL11C.GL_RGBA, GL11C.GL_FLOAT, (FloatBuffer) null);
        } else GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, skinBoneTexture);
        skinUnpackReset();
        data.position(0).limit(rows0 * 1024 * 4);
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, 1024, rows0, GL11C.GL_RGBA, GL11C.GL_FLOAT, data);
        data.clear();
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);

        var mc = Minecraft.getInstance();
        var modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        var target = mc.getMainRenderTarget();
        var colorView = oitColor != null ? oitColor
                : RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        var depthView = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
                : null;
        // The bone matrices already hold the camera offset, so one transform serves every skin.
        var transform = RenderSystem.getDynamicUniforms().writeTransform(modelView, WHITE, ZERO_OFFSET, IDENTITY_TEX);

        for (var use : used.entrySet()) {
            var skin = use.getKey();
            // Pending bones are written, or the skin compacted, before any run is computed from
            // skinFirst.
            prepareSkin(skin);
            if (skin.buffer == null || skin.vertexCount == 0) continue;
            var drawn = use.getValue();
            if (drawn.isEmpty()) continue;
            // Sorted by position in the buffer, adjacent bones merge into one run.
            drawn.sort(SKIN_ORDER);
            if (skinRuns.length < drawn.size() * 2) skinRuns = new int[Math.max(drawn.size() * 2, skinRuns.length * 2)];
            var runs = skinRuns;
            int rs = 0;
            int runStart = -1, runEnd = -1;
            for (var b : drawn) {
                if (b.skinFirst < 0) continue; // not written to the buffer
                int end = b.skinFirst + b.vertexCount;
                // Overlapping or touching bones merge. Bones at [0,24), [24,48) and [96,120) give
                // the runs (0,48) and (96,120).
                if (runStart >= 0 && b.skinFirst <= runEnd) runEnd = Math.max(runEnd, end);
                else {
                    if (runStart >= 0) { runs[rs++] = runStart; runs[rs++] = runEnd; }
                    runStart = b.skinFirst; runEnd = end;
                }
            }
            if (runStart >= 0) { runs[rs++] = runStart; runs[rs++] = runEnd; }
            if (rs == 0) continue;
            var type = skin.type;
            var sequential = RenderSystem.getSequentialBuffer(type.mode());
            // The index buffer must reach the highest run end. With 120 vertices it needs 180
            // indices.
            var indexBuffer = sequential.getBuffer(runs[rs - 1] / 4 * 6);
            var setup = ((RenderTypeAccessor) type).decocraft$getState();
            // Exposes the skin's id texture to bindSkin during this pass; it is reset in finally.
            skinActiveIds = skin.idTexture;

            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> "Decocraft skinned parts", colorView, OptionalInt.empty(), depthView, OptionalDouble.empty()
                )) {
                    pass.setPipeline(skin.pipeline);
                    RenderSystem.bindDefaultUniforms(pass);
                    for (var tex : setup.getTextures().entrySet()) {
                        pass.bindTexture(tex.getKey(), tex.getValue().textureView(), tex.getValue().sampler());
                    }
                    pass.setIndexBuffer(indexBuffer, sequential.type());
                    pass.setVertexBuffer(0, skin.buffer);
                    pass.setUniform("DynamicTransforms", transform);
                    for (int r = 0; r < rs; r += 2) {
                        pass.drawIndexed(0, runs[r] / 4 * 6, (runs[r + 1] - runs[r]) / 4 * 6, 1);
                    }
                } finally {
                    skinActiveIds = -1;
                }
        }
        return rest;
    }

    // ---- lifecycle ------------------------------------------------------------------------------------------------

    private static void sweep() {
        // Vehicle meshes are swept on the same schedule.
        sweepVehicles();

        var camera = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        for (var entries : List.of(ENTRIES, UNDERLAY_ENTRIES)) {
            var it = entries.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next().getValue();
                int unseen = frame - entry.lastFrame;
                // Within KEEP_NEAR blocks of the camera.
                boolean near = camera.distanceToSqr(entry.x + 0.5, entry.y + 0.5, entry.z + 0.5) < 4096;
                // 4096 is KEEP_NEAR squared (64 × 64). Because sweep only runs every 240 frames,
                // release can lag behind these limits by up to 240 frames.
                if (unseen > (near ? KEEP_FRAMES_NEAR : KEEP_FRAMES)) {
                    drop(entry);
                    it.remove();
                }
            }
        }
        var sections = SECTIONS.entrySet().iterator();
        while (sections.hasNext()) {
            var section = sections.next().getValue();
            // A section left without members frees its buffers and leaves the map.
            if (section.members.isEmpty()) {
                section.close();
                sections.remove();
            }
        }
    }

    /**
     * Everything is scrapped: the next submissions capture anew.
     */
    public static void reset() {
        for (var entries : List.of(ENTRIES, UNDERLAY_ENTRIES)) {
            // Closing entries also frees their bones' skin slots.
            for (var entry : entries.values()) entry.close();
            entries.clear();
        }
        for (var section : SECTIONS.values()) section.close();
        SECTIONS.clear();
        WANTED.clear();
        MAIN_BONES.clear();
        MIRROR_BONES.clear();
        for (var mesh : VEHICLE_MESHES.values()) mesh.close();
        VEHICLE_MESHES.clear();
        VEHICLES.clear();
        // Bumping generation invalidates any entry captured before the reset.
        generation++;
    }

    // ---- capture keys ---------------------------------------------------------------------------------------------

    /** Hash of the animated bone ids; 0 when nothing is animated, never 0 otherwise. */
    private static int hashAnimatedBones(@Nullable Map<java.util.UUID, Map<BBModelParts.Channel, float[]>> keyframes) {
        // Nothing animated gives 0, and callers treat 0 as having no moving parts.
        if (keyframes == null || keyframes.isEmpty()) return 0;
        int h = 1;
        // The result follows the map's key iteration order.
        for (var bone : keyframes.keySet()) h = 31 * h + bone.hashCode();

        // A hash that comes out as 0 is moved to 1, so 0 keeps meaning that nothing is animated.
        return h != 0 ? h : 1;
    }

    /**
     * Hash of the displayed stacks and their rotations; 0 when nothing is displayed.
     */
    private static int hashDisplay(@Nullable Map<String, net.minecraft.world.item.ItemStack> items,
                                    @Nullable Map<String, Float> rotations) {
        if (items == null || items.isEmpty()) return 0;
        int h = 1;
        for (var entry : items.entrySet()) {
            h = 31 * h + entry.getKey().hashCode();
            var stack = entry.getValue();
            // Only the item's registry id is hashed, so stacks of the same item that differ in
            // count hash the same.
            h = 31 * h + (stack.isEmpty() ? 0 : BuiltInRegistries.ITEM.getKey(stack.getItem()).hashCode());
            var rotation = rotations != null ? rotations.get(entry.getKey()) : null;
            h = 31 * h + (rotation != null ? Float.floatToIntBits(rotation) : 0);
        }

        return h;
    }
}
