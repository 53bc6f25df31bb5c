/*
 * Draws mirror panes. As the block entity renderer of the mirror block and of the other Decocraft
 * block entities, it draws, for a block whose entry is a mirror, the frame of a whole mirror block
 * (which the chunk mesh leaves out) and queues the pane; drawQueuedPanes draws the queue later in
 * the frame. A pane is every cube named mirror_pane, its face toward the eye textured with the
 * mirror's reflection. Placing a pane also tells the mirror's entry where the pane is, which the
 * next reflection pass draws through.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.MirrorBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public class MirrorRenderer implements BlockEntityRenderer<BlockEntity, MirrorRenderer.MirrorRenderState> {

    /** Panes are drawn, and reflections kept, only this close to the eye, in blocks. */
    static final double PANE_RANGE = 20.0;

    public MirrorRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /** What submit needs of a mirror; {@code mirror} is null for a block that is no mirror. */
    public static class MirrorRenderState extends BlockEntityRenderState {
        public MirrorBlock.@Nullable Mirror mirror;
        public BlockPos at = BlockPos.ZERO;
        public Direction facing = Direction.NORTH;
        public float yaw;
        public int light;
    }

    @Override
    public MirrorRenderState createRenderState() {
        return new MirrorRenderState();
    }

    @Override
    public void extractRenderState(BlockEntity be, MirrorRenderState state, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumblingOverlay);
        BlockState blockState = be.getBlockState();
        var level = Minecraft.getInstance().level;
        state.mirror = level != null ? MirrorBlock.of(blockState.getBlock()) : null;
        if (state.mirror == null) return;
        state.at = be.getBlockPos();
        state.facing = blockState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? blockState.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        state.yaw = MirrorBlock.yaw(level, state.at, blockState);
        state.light = LevelRenderer.getLightCoords(level, state.at);
        // The mirror is wanted this frame, so its reflection is drawn.
        MirrorTextureManager.getOrCreate(state.at);
    }

    @Override
    public void submit(MirrorRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        MirrorBlock.Mirror mirror = state.mirror;
        if (mirror == null) return;
        // A mirror block is left out of the chunk mesh; any other block's frame is in it, without
        // the pane.
        if (mirror.whole()) drawFrame(state, mirror, pose);
        drawPane(pose, mirror.meta(), mirror.model(), state.at, state.yaw, state.light, Vec3.ZERO);
    }

    /** The model without its pane, through the cached block geometry where it can. */
    private static void drawFrame(MirrorRenderState state, MirrorBlock.Mirror mirror, PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        AnimatedRenderer.AnimatedRenderState frame = new AnimatedRenderer.AnimatedRenderState();
        frame.isValid = true;
        frame.meta = mirror.meta();
        frame.model = mirror.model();
        frame.keyframes = Collections.emptyMap();
        frame.facing = state.facing;
        frame.packedLight = state.light;
        frame.blockPos = state.at;
        frame.cardinalLighting = AnimatedRenderer.cardinalLightingOf(mc.level);
        frame.excludeNode = "mirror_pane";
        AnimatedModelRenderer.Part left = AnimatedGpuRenderer.submit(AnimatedRenderer.SHARED, frame);
        if (left != null) {
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            AnimatedRenderer.SHARED.renderGeometry(frame, pose, buffers, left);
            buffers.endBatch(DecoBlockRenderTypes.forTransparency(TextureAtlas.LOCATION_BLOCKS, mirror.meta().transparency));
        }
    }

    // ---- panes ------------------------------------------------------------------------------

    private record Queued(BBModel model, Matrix4f pose, MirrorTextureManager.Entry entry, int light) {}

    private static final List<Queued> QUEUE = new ArrayList<>();

    /**
     * Queues the panes of a mirror whose block origin is at {@code pose} (offset by {@code offset}),
     * turned by {@code yRot}, and places them in the mirror's entry.
     */
    public static void drawPane(PoseStack pose, JsonContainer.Entry meta, BBModel model, BlockPos pos,
                                float yRot, int light, Vec3 offset) {
        if (!Config.mirrorReflections() || MirrorWorldRenderer.RENDERING_MIRROR) return;
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        if (pos.distToCenterSqr(eye) > PANE_RANGE * PANE_RANGE) return;
        pose.pushPose();
        pose.translate(offset.x, offset.y, offset.z);
        AnimatedRenderer.applyBlockTransform(pose, yRot, AnimatedRenderer.entryScale(meta));
        Matrix4f at = new Matrix4f(pose.last().pose());
        pose.popPose();
        MirrorTextureManager.Entry entry = MirrorTextureManager.getOrCreate(pos);
        place(entry, faces(model, at), eye);
        QUEUE.add(new Queued(model, at, entry, light));
    }

    /** Drops panes a frame queued and nothing drew, at the start of the next. */
    static void dropQueue() {
        QUEUE.clear();
    }

    /** Draws and empties the queue; runs once a frame, after the level's blocks. */
    public static void drawQueuedPanes() {
        if (QUEUE.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        for (Queued pane : QUEUE) emitMirrorPanes(pane.model, pane.pose, buffers, pane.entry, pane.light);
        QUEUE.clear();
        buffers.endBatch();
    }

    /**
     * Writes the panes of {@code model}, placed by {@code pose} (camera-relative, at the block
     * transform), into the mirror's render type, each vertex mapped onto the reflection.
     */
    public static void emitMirrorPanes(BBModel model, Matrix4f pose, MultiBufferSource buf,
                                       MirrorTextureManager.Entry entry, int light) {
        // A mirror seen inside its own reflection would sample the texture being drawn.
        if (MirrorWorldRenderer.current() == entry) return;
        Vec3 eye = MirrorWorldRenderer.RENDERING_MIRROR
                ? MirrorWorldRenderer.eye() : Minecraft.getInstance().gameRenderer.getMainCamera().position();
        List<Face> faces = faces(model, pose);
        // Only the main view places the pane; a reflection sees it from another eye.
        if (!MirrorWorldRenderer.RENDERING_MIRROR) place(entry, faces, eye);
        Vec3 corner = entry.corner;
        if (!entry.drawn || corner == null || faces.isEmpty()) return;
        // Shaded by the light at the block, as the block's other faces are.
        int level = Math.max((light >> 4) & 0xF, (light >> 20) & 0xF);
        int grey = (int) (255 * (0.5f + 0.5f * level / 15f));
        int color = 0xFF000000 | grey << 16 | grey << 8 | grey;
        float rr = entry.right.lengthSquared(), uu = entry.up.lengthSquared();
        VertexConsumer vc = buf.getBuffer(entry.paneType());
        for (Face face : faces) {
            Vector3f[] quad = {face.a, new Vector3f(face.a).add(face.right),
                    new Vector3f(face.a).add(face.right).add(face.up), new Vector3f(face.a).add(face.up)};
            for (Vector3f p : quad) {
                // Where the vertex lies on the placed pane: s along its right edge, t up it. The
                // reflection is drawn from behind the pane, so its u runs right to left.
                double x = eye.x + p.x - corner.x, y = eye.y + p.y - corner.y, z = eye.z + p.z - corner.z;
                float s = (float) ((x * entry.right.x + y * entry.right.y + z * entry.right.z) / rr);
                float t = (float) ((x * entry.up.x + y * entry.up.y + z * entry.up.z) / uu);
                vc.addVertex(p.x, p.y, p.z).setUv(1f - s, t).setColor(color);
            }
        }
    }

    /** A pane's face toward the eye: lower-left corner, right and up edges, normal toward the eye. */
    private record Face(Vector3f a, Vector3f right, Vector3f up, Vector3f normal) {}

    /** The faces toward the eye of the model's mirror_pane cubes, in {@code pose}'s space, whose origin is the eye. */
    private static List<Face> faces(BBModel model, Matrix4f pose) {
        List<Face> out = new ArrayList<>();
        if (model == null || model.elements == null) return out;
        for (BBModelParts.ElementBase base : model.elements) {
            if (!(base instanceof BBModelParts.Element e) || !"mirror_pane".equals(e.name) || e.from == null || e.to == null) continue;
            // Corner i takes the to bound on x, y and z for bits 0, 1 and 2; model pixels are 1/16
            // of a block.
            Vector3f[] c = new Vector3f[8];
            for (int i = 0; i < 8; i++) {
                float[] p = BBNodes.placed(e, (i & 1) == 0 ? e.from.x : e.to.x,
                        (i & 2) == 0 ? e.from.y : e.to.y, (i & 4) == 0 ? e.from.z : e.to.z);
                c[i] = pose.transformPosition(new Vector3f(p[0] / 16f, p[1] / 16f, p[2] / 16f));
            }
            Vector3f[] edges = {new Vector3f(c[1]).sub(c[0]), new Vector3f(c[2]).sub(c[0]), new Vector3f(c[4]).sub(c[0])};
            // The thinnest edge crosses the pane; its faces are the two sides.
            int thin = 0;
            for (int k = 1; k < 3; k++) if (edges[k].lengthSquared() < edges[thin].lengthSquared()) thin = k;
            Vector3f across = edges[thin];
            if (across.lengthSquared() == 0f) across = new Vector3f(edges[(thin + 1) % 3]).cross(edges[(thin + 2) % 3]);
            Vector3f centre = new Vector3f(edges[0]).add(edges[1]).add(edges[2]).mul(0.5f).add(c[0]);
            // The face on the eye's side; the eye is the origin.
            boolean far = -centre.dot(across) > 0f;
            Vector3f normal = new Vector3f(across).normalize();
            Vector3f a = new Vector3f(c[0]);
            if (far) a.add(edges[thin]);
            else normal.negate();
            Vector3f e1 = new Vector3f(edges[(thin + 1) % 3]), e2 = new Vector3f(edges[(thin + 2) % 3]);
            // Up is the edge nearer upright, pointing up; right is up × normal.
            Vector3f up = Math.abs(e1.y) * e2.length() >= Math.abs(e2.y) * e1.length() ? e1 : e2;
            Vector3f side = up == e1 ? e2 : e1;
            if (up.y < 0f) {
                a.add(up);
                up.negate();
            }
            if (side.dot(new Vector3f(up).cross(normal)) < 0f) {
                a.add(side);
                side.negate();
            }
            out.add(new Face(a, side, up, normal));
        }
        return out;
    }

    /** Places the largest face in the world as the entry's pane. */
    private static void place(MirrorTextureManager.Entry entry, List<Face> faces, Vec3 eye) {
        Face best = null;
        float bestArea = 0f;
        for (Face face : faces) {
            float area = new Vector3f(face.right).cross(face.up).length();
            if (area > bestArea) {
                best = face;
                bestArea = area;
            }
        }
        if (best == null) return;
        entry.setPane(eye.add(best.a.x, best.a.y, best.a.z), best.right, best.up, best.normal);
    }
}
