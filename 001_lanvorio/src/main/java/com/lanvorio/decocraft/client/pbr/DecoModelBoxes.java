/*
 * The element boxes of Decocraft block models, for the patched shaders' self reflection (a block
 * mirrored in its own cubes). The model bakers register each baked model's quads in runs, one run
 * and one group per element. tick finds the Decocraft blocks around the camera and takes each
 * state's boxes from the quads of its block model, leaving out elements that move; beginFrame lays
 * them out camera-relative, and bind uploads and binds them as the DecoBoxes data texture. Models
 * drawn outside the chunk mesh are tagged with a frame id carried in their overlay coordinate.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.opengl.GlSampler;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;
import com.lanvorio.decocraft.models.bbmodel.SharedVariantModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;

/**
 * The DecoBoxes texture, RGBA32F, {@value #WIDTH} texels a row: texel 0 holds the box count, then
 * each box takes two texels, its camera-relative minimum and maximum corner.
 */
public final class DecoModelBoxes {

    private DecoModelBoxes() {}

    public static final int UNIT = 18;
    private static final int WIDTH = 1024;
    private static final int ROWS = 8;
    private static final int MAX_BOXES = (WIDTH * ROWS - 1) / 2;
    private static final int RADIUS = 8;
    private static final int SCAN_TICKS = 10;
    /** Frame ids fit in 14 bits of the overlay u and the 16 bits of its v. */
    private static final int MAX_FRAME_MODELS = (1 << 30) - 1;

    // ---- models registered by the bakers (worker threads, hence synchronized) ----
    private static int nextGroup = 1;
    private static final BitSet MOVES = new BitSet();
    private static final Map<BakedQuad, Integer> GROUP_OF = new IdentityHashMap<>();
    private static int models;

    // ---- blocks around the camera ----
    private record Placed(BlockPos pos, float[] boxes) {}

    /** Block-local boxes of each state, six floats a box; empty for a state with none. */
    private static final Map<BlockState, float[]> STATE_BOXES = new HashMap<>();
    private static final List<Placed> BLOCKS = new ArrayList<>();
    private static int untilScan;

    // ---- frame ----
    private static boolean capturing;
    private static int open;
    private static int overlay = OverlayTexture.NO_OVERLAY;
    private static int frameModels;
    private static int lastFrameModels;
    private static int boxCount;

    private static final FloatBuffer DATA =
            ByteBuffer.allocateDirect(WIDTH * ROWS * 16).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private static boolean dirty;
    private static int texture = -1;

    /** A new group for one element's quads; {@code moves} for an element under an animated group. */
    public static synchronized int newGroup(boolean moves) {
        int id = nextGroup++;
        if (moves) MOVES.set(id);
        return id;
    }

    /**
     * Registers a baked model: {@code runs} holds pairs of (end index of the run in {@code quads},
     * group), each run starting where the previous one ended.
     */
    public static synchronized void registerModel(List<BakedQuad> quads, int[] runs) {
        int start = 0;
        for (int r = 0; r + 1 < runs.length; r += 2) {
            int end = Math.min(runs[r], quads.size());
            for (int q = start; q < end; q++) GROUP_OF.put(quads.get(q), runs[r + 1]);
            start = end;
        }
        models++;
    }

    /** Forgets every registered model, before the models are baked again. */
    public static synchronized void clearModels() {
        GROUP_OF.clear();
        MOVES.clear();
        nextGroup = 1;
        models = 0;
        clearCache();
    }

    /** Forgets the boxes read for each state and the blocks found, as for a new level or atlas. */
    public static void clearCache() {
        STATE_BOXES.clear();
        BLOCKS.clear();
        untilScan = 0;
        dirty = true;
    }

    /**
     * The material maps have landed, and with them the models baked against the new atlas:
     * boxes read from the old models are dropped.
     */
    public static void refreshForMaterials() {
        clearCache();
    }

    /** While capturing, geometry is cached across frames, so it carries no frame id. */
    public static void setCapturing(boolean on) {
        capturing = on;
    }

    /**
     * Opens a model drawn this frame and returns the packed overlay its vertices carry: bit 14 of u
     * marks a frame id, whose low 14 bits are in u and the rest in v. A model opened inside an
     * open one is part of it and shares its id. The plain overlay is returned while capturing,
     * with PBR off, or under stock render types, which sample the overlay texture.
     */
    public static int beginModelOverlay() {
        if (open++ > 0) return overlay;
        if (capturing || !Config.pbrEnabled || !DecocraftClientMixinPlugin.PBR
                || !DecoBlockRenderTypes.customPipelines() || frameModels >= MAX_FRAME_MODELS) {
            overlay = OverlayTexture.NO_OVERLAY;
        } else {
            int id = ++frameModels;
            overlay = (0x4000 | (id & 0x3FFF)) | ((id >>> 14) << 16);
        }
        return overlay;
    }

    /** Closes the model opened by {@link #beginModelOverlay}. */
    public static void endModel() {
        if (open > 0 && --open == 0) overlay = OverlayTexture.NO_OVERLAY;
    }

    /** Finds the Decocraft blocks around the camera, twice a second. */
    public static void tick(ClientLevel level) {
        if (!DecocraftClientMixinPlugin.PBR || --untilScan > 0) return;
        untilScan = SCAN_TICKS;
        BlockPos centre = BlockPos.containing(Minecraft.getInstance().gameRenderer.getMainCamera().position());
        BLOCKS.clear();
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-RADIUS, -RADIUS, -RADIUS), centre.offset(RADIUS, RADIUS, RADIUS))) {
            BlockState state = level.getBlockState(pos);
            if (DecoPbrLights.entryOf(state.getBlock()) == null) continue;
            float[] boxes = STATE_BOXES.computeIfAbsent(state, DecoModelBoxes::boxesOf);
            if (boxes.length > 0) BLOCKS.add(new Placed(pos.immutable(), boxes));
        }
    }

    /** The boxes of the registered, still groups among the state's block model quads. */
    private static float[] boxesOf(BlockState state) {
        BlockStateModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        Map<Integer, float[]> byGroup = new LinkedHashMap<>();
        if (model == null) return new float[0];
        if (model instanceof SharedVariantModel shared) {
            // The turned variant's quads are copies: the group is read off the source quad and the
            // box grown by its turned copy.
            for (BakedQuad quad : quadsOf(shared.base())) grow(byGroup, quad, shared.place(quad));
        } else {
            List<BlockStateModelPart> parts = new ArrayList<>();
            model.collectParts(RandomSource.create(42), parts);
            for (BlockStateModelPart part : parts) {
                for (BakedQuad quad : quadsOf(part)) grow(byGroup, quad, quad);
            }
        }
        float[] out = new float[byGroup.size() * 6];
        int at = 0;
        for (float[] box : byGroup.values()) {
            System.arraycopy(box, 0, out, at, 6);
            at += 6;
        }
        return out;
    }

    private static List<BakedQuad> quadsOf(BlockStateModelPart part) {
        List<BakedQuad> quads = new ArrayList<>(part.getQuads(null));
        for (Direction side : Direction.values()) quads.addAll(part.getQuads(side));
        return quads;
    }

    private static void grow(Map<Integer, float[]> byGroup, BakedQuad source, BakedQuad placed) {
        Integer group;
        synchronized (DecoModelBoxes.class) {
            group = GROUP_OF.get(source);
            // Unregistered quads and elements that move have no lasting box.
            if (group == null || MOVES.get(group)) return;
        }
        float[] box = byGroup.computeIfAbsent(group, g -> new float[] {
                Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE});
        for (int i = 0; i < 4; i++) {
            Vector3fc p = placed.position(i);
            box[0] = Math.min(box[0], p.x());
            box[1] = Math.min(box[1], p.y());
            box[2] = Math.min(box[2], p.z());
            box[3] = Math.max(box[3], p.x());
            box[4] = Math.max(box[4], p.y());
            box[5] = Math.max(box[5], p.z());
        }
    }

    /** Starts a frame: frame ids count from 1 again, and the boxes are laid out around the camera. */
    public static void beginFrame(Vec3 camera) {
        lastFrameModels = frameModels;
        frameModels = 0;
        int count = 0;
        for (Placed block : BLOCKS) {
            float dx = (float) (block.pos.getX() - camera.x);
            float dy = (float) (block.pos.getY() - camera.y);
            float dz = (float) (block.pos.getZ() - camera.z);
            for (int b = 0; b + 6 <= block.boxes.length && count < MAX_BOXES; b += 6, count++) {
                int at = (1 + count * 2) * 4;
                float[] box = block.boxes;
                DATA.put(at, box[b] + dx).put(at + 1, box[b + 1] + dy).put(at + 2, box[b + 2] + dz).put(at + 3, 0f);
                DATA.put(at + 4, box[b + 3] + dx).put(at + 5, box[b + 4] + dy).put(at + 6, box[b + 5] + dz).put(at + 7, 0f);
            }
        }
        DATA.put(0, count).put(1, 0f).put(2, 0f).put(3, 0f);
        boxCount = count;
        dirty = true;
    }

    /** Binds the boxes on unit {@value #UNIT}, uploading this frame's first. Runs with a program bound. */
    public static void bind(GlSampler sampler) {
        // Only the rows holding the header and this frame's boxes.
        texture = bindDataTexture(texture, UNIT, WIDTH, ROWS, dirty, (1 + boxCount * 2 + WIDTH - 1) / WIDTH, DATA, sampler);
        dirty = false;
    }

    /**
     * Binds an RGBA32F data texture of width by rows texels on the unit, making it first when id is
     * negative, and uploads the first uploadRows rows of data when dirty or new. Returns its id.
     */
    static int bindDataTexture(int id, int unit, int width, int rows, boolean dirty, int uploadRows, FloatBuffer data, GlSampler sampler) {
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + unit);
        boolean upload = dirty;
        if (id < 0) {
            id = GL11C.glGenTextures();
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA32F, width, rows, 0, GL11C.GL_RGBA, GL11C.GL_FLOAT, (FloatBuffer) null);
            upload = true;
        } else {
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
        }
        if (upload) {
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
            data.position(0).limit(uploadRows * width * 4);
            GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, width, uploadRows, GL11C.GL_RGBA, GL11C.GL_FLOAT, data);
            data.clear();
        }
        GL33C.glBindSampler(unit, sampler.getId());
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        return id;
    }

    public static synchronized String stats() {
        return "model boxes: " + (nextGroup - 1) + " groups in " + models + " models, " + boxCount + " boxes at "
                + BLOCKS.size() + " blocks, " + lastFrameModels + " models drawn last frame";
    }
}
