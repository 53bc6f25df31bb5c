// Stand-in of the host (Minecraft and NeoForge): draws a frame of the level: takes the render states of the entities and block entities in view, draws the section layers of the compiled sections in the view distance, submits and draws the features and the particles, and posts NeoForge's render stage events between the steps, each step in a profiler section.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.IRenderableSection;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Unlike Minecraft, this stub draws no sky, clouds, weather, world border, block outline or entity
 * glow outlines and applies no fog. Its view distance is fixed at 12 sections instead of coming
 * from the options, yet the render stage events are still posted where Minecraft would draw those.
 */
public class LevelRenderer implements AutoCloseable {
    private static final int VIEW_DISTANCE = 12;

    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final RenderBuffers renderBuffers;
    private final LevelRenderState levelRenderState = new LevelRenderState();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    private final List<BlockEntityRenderState> blockEntityRenderStates = new ArrayList<>();
    private @Nullable ClientLevel level;
    private @Nullable ViewArea viewArea;
    private @Nullable BlockPos lastTranslucentSortBlockPos;
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    private List<SectionRenderDispatcher.RenderSection> visibleSections = List.of();

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher, BlockEntityRenderDispatcher blockEntityRenderDispatcher,
        RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
        this.renderBuffers = renderBuffers;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        this.viewArea = level == null ? null : new ViewArea(level, VIEW_DISTANCE);
        this.lastTranslucentSortBlockPos = null;
        sectionRenderDispatcher.close();
        visibleSections = List.of();
        entityRenderStates.clear();
        blockEntityRenderStates.clear();
        submitNodeStorage.clear();
    }

    /** Packed block and sky light at the position (a block's own light emission counts as block light). */
    public static int getLightCoords(Level level, BlockPos pos) {
        // Unlike Minecraft, a block state that renders emissive does not get full brightness here;
        // only the larger of block light and light emission counts.
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        int emission = level.getBlockState(pos).getLightEmission();
        return LightCoordsUtil.pack(Math.max(block, emission), sky);
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }

    /**
     * One frame of the level seen from the camera: render states are taken, then in order the sky stage, the opaque section layers,
     * the entities and block entities, the opaque features stage, the translucent section layers, the translucent blocks stage, the
     * translucent features stage, the particles and the translucent particles stage.
     */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, Matrix4fc modelViewMatrix) {
        if (level == null) {
            return;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cameraPos = camera.position();
        Frustum frustum = camera.getCullFrustum();
        extractLevel(camera, partialTick, frustum, renderBlockOutline);
        visibleSections = sectionRenderDispatcher.update(level, levelRenderState.cameraRenderState.blockPos, VIEW_DISTANCE);
        scheduleTranslucentSectionResort(cameraPos);

        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        modelViewStack.set(modelViewMatrix);
        ProfilerFiller profiler = Profiler.get();
        try {
            PoseStack poseStack = new PoseStack();
            List<IRenderableSection> sections = List.copyOf(visibleSections);
            // The sky stage is posted even though no sky was drawn before it.
            postStage(profiler, new RenderLevelStageEvent.AfterSky(this, levelRenderState, poseStack, modelViewMatrix, sections));

            ChunkSectionsToRender chunkSections = prepareChunkRenders(cameraPos);
            GpuSampler sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);
            profiler.push("terrain");
            chunkSections.renderGroup(ChunkSectionLayerGroup.OPAQUE, sampler);
            profiler.pop();

            // Each renderer's section holds what it submitted, and what it put straight into the buffers, drawn at its end.
            CameraRenderState cameraState = levelRenderState.cameraRenderState;
            profiler.push("entities");
            for (EntityRenderState state : entityRenderStates) {
                profiler.push(nameOf(entityRenderDispatcher.getRenderer(state)));
                profiler.incrementCounter("submitted", 1);
                entityRenderDispatcher.submit(state, cameraState, state.x - cameraPos.x, state.y - cameraPos.y, state.z - cameraPos.z,
                    poseStack, submitNodeStorage);
                renderBuffers.bufferSource().endBatch();
                profiler.pop();
            }
            profiler.popPush("blockentities");
            for (BlockEntityRenderState state : blockEntityRenderStates) {
                profiler.push(nameOf(blockEntityRenderDispatcher.getRenderer(state)));
                profiler.incrementCounter("submitted", 1);
                poseStack.pushPose();
                poseStack.translate(state.blockPos.getX() - cameraPos.x, state.blockPos.getY() - cameraPos.y, state.blockPos.getZ() - cameraPos.z);
                blockEntityRenderDispatcher.submit(state, poseStack, submitNodeStorage, cameraState);
                poseStack.popPose();
                renderBuffers.bufferSource().endBatch();
                profiler.pop();
            }
            profiler.popPush("features");
            submitNodeStorage.render(renderBuffers.bufferSource());
            profiler.pop();
            postStage(profiler, new RenderLevelStageEvent.AfterOpaqueFeatures(this, levelRenderState, poseStack, modelViewMatrix, sections));

            profiler.push("translucent");
            chunkSections.renderGroup(ChunkSectionLayerGroup.TRANSLUCENT, sampler);
            profiler.pop();
            postStage(profiler, new RenderLevelStageEvent.AfterTranslucentBlocks(this, levelRenderState, poseStack, modelViewMatrix, sections));
            postStage(profiler, new RenderLevelStageEvent.AfterTranslucentFeatures(this, levelRenderState, poseStack, modelViewMatrix, sections));
            profiler.push("particles");
            minecraft.particleEngine.render(camera, partialTick, renderBuffers.bufferSource());
            renderBuffers.bufferSource().endBatch();
            profiler.pop();
            postStage(profiler, new RenderLevelStageEvent.AfterTranslucentParticles(this, levelRenderState, poseStack, modelViewMatrix, sections));
        } finally {
            modelViewStack.popMatrix();
        }
    }

    /** A draw for each layer mesh of the visible sections, placed by its offset from the camera (the indices are the shared quad ones, for the largest mesh). */
    private ChunkSectionsToRender prepareChunkRenders(Vec3 cameraPos) {
        Map<ChunkSectionLayer, List<ChunkSectionsToRender.Draw>> draws = new EnumMap<>(ChunkSectionLayer.class);
        int maxIndices = visibleSections.stream().flatMap(section -> section.meshes().values().stream())
            .mapToInt(SectionRenderDispatcher.SectionMesh::indexCount).max().orElse(0);
        for (SectionRenderDispatcher.RenderSection section : visibleSections) {
            BlockPos origin = section.getRenderOrigin();
            Vector3f offset = new Vector3f((float) (origin.getX() - cameraPos.x), (float) (origin.getY() - cameraPos.y),
                (float) (origin.getZ() - cameraPos.z));
            section.meshes().forEach((layer, mesh) -> draws.computeIfAbsent(layer, l -> new ArrayList<>()).add(new ChunkSectionsToRender.Draw(
                mesh.vertexBuffer(), mesh.indexCount(),
                RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrix(), new Vector4f(1.0F), offset, new Matrix4f()))));
        }
        return new ChunkSectionsToRender(draws, maxIndices);
    }

    /** A block changed: the sections it and its neighbours are in are compiled again. */
    public void blockChanged(BlockGetter level, BlockPos pos, BlockState old, BlockState now, int flags) {
        // The flags are ignored here, whereas Minecraft reads them to decide whether the sections
        // are rebuilt at once on the main thread.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    setSectionDirty(SectionPos.blockToSectionCoord(pos.getX() + dx), SectionPos.blockToSectionCoord(pos.getY() + dy),
                        SectionPos.blockToSectionCoord(pos.getZ() + dz));
                }
            }
        }
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        sectionRenderDispatcher.setDirty(sectionX, sectionY, sectionZ);
    }

    /** Posts the render stage event in a section of its name; what its listeners put into the buffers is drawn at its end. */
    private void postStage(ProfilerFiller profiler, RenderLevelStageEvent event) {
        profiler.push(event.getClass().getSimpleName());
        NeoForge.EVENT_BUS.post(event);
        renderBuffers.bufferSource().endBatch();
        profiler.pop();
    }

    private static String nameOf(@Nullable Object renderer) {
        return renderer == null ? "none" : renderer.getClass().getSimpleName();
    }

    private void extractLevel(Camera camera, float partialTick, Frustum frustum, boolean renderBlockOutline) {
        levelRenderState.reset();
        levelRenderState.gameTime = level.getGameTime();
        levelRenderState.partialTick = partialTick;
        CameraRenderState cameraState = levelRenderState.cameraRenderState;
        cameraState.initialized = true;
        cameraState.pos = camera.position();
        cameraState.blockPos = BlockPos.containing(camera.position().x, camera.position().y, camera.position().z);
        cameraState.entityPos = camera.entity() != null ? camera.entity().position() : camera.position();
        cameraState.orientation = new Quaternionf(camera.rotation());
        cameraState.cullFrustum = frustum;
        // The outline is only recorded in the render state; unlike Minecraft, nothing in this stub
        // draws it.
        if (renderBlockOutline) {
            extractBlockOutline(camera, levelRenderState);
        }

        Vec3 cameraPos = camera.position();
        entityRenderDispatcher.prepare();
        entityRenderStates.clear();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == camera.entity() && !camera.isDetached()) {
                continue;
            }
            if (!entityRenderDispatcher.shouldRender(entity, frustum, cameraPos.x, cameraPos.y, cameraPos.z)) {
                continue;
            }
            EntityRenderState state = entityRenderDispatcher.extractEntity(entity, partialTick);
            if (state != null) {
                entityRenderStates.add(state);
            }
        }

        blockEntityRenderDispatcher.prepare(cameraPos);
        blockEntityRenderStates.clear();
        // Minecraft gathers block entities from the compiled sections in view; this stub takes
        // every block entity of every loaded chunk, with no frustum test and no breaking progress
        // passed.
        for (LevelChunk chunk : level.getChunkSource().getLoadedChunks()) {
            for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                BlockEntityRenderState state = blockEntityRenderDispatcher.tryExtractRenderState(blockEntity, partialTick, null);
                if (state != null) {
                    blockEntityRenderStates.add(state);
                }
            }
        }
    }

    /** Remembers the outline of the block the camera's entity aims at. */
    private void extractBlockOutline(Camera camera, LevelRenderState state) {
        HitResult hit = minecraft.hitResult;
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        BlockPos pos = blockHit.getBlockPos();
        BlockState blockState = level.getBlockState(pos);
        if (blockState.isAir()) {
            return;
        }
        CollisionContext context = camera.entity() != null ? CollisionContext.of(camera.entity()) : CollisionContext.empty();
        VoxelShape shape = blockState.getShape(level, pos, context);
        if (!shape.isEmpty()) {
            state.outlinePos = pos;
            state.outlineShape = shape;
        }
    }

    /** The translucent sections are sorted again when the camera enters another block. */
    private void scheduleTranslucentSectionResort(Vec3 cameraPos) {
        // Unlike Minecraft, which queues the nearby translucent sections to be sorted again, this
        // stub only records the camera's block.
        BlockPos cameraBlockPos = BlockPos.containing(cameraPos.x, cameraPos.y, cameraPos.z);
        boolean sameBlock = cameraBlockPos.equals(lastTranslucentSortBlockPos);
        if (!sameBlock) {
            lastTranslucentSortBlockPos = cameraBlockPos;
        }
    }

    public @Nullable ClientLevel level() {
        return level;
    }

    @Override
    public void close() {
        submitNodeStorage.clear();
        sectionRenderDispatcher.close();
    }
}
