// Stand-in of the host (Minecraft): compiles the level's chunk sections into meshes (a vertex buffer per section layer, from the baked block models of the blocks with a model shape, at full light, faces hidden by a solid neighbour left out) and keeps each section's meshes until a block in or beside it changes.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.client.IRenderableSection;

public class SectionRenderDispatcher implements AutoCloseable {
    private final Map<Long, RenderSection> sections = new HashMap<>();

    /** The sections of the loaded chunks within the view distance (in chunks) of the camera that hold blocks; new or changed ones are compiled. */
    public List<RenderSection> update(ClientLevel level, BlockPos camera, int viewDistance) {
        List<RenderSection> visible = new ArrayList<>();
        int cameraX = SectionPos.blockToSectionCoord(camera.getX());
        int cameraZ = SectionPos.blockToSectionCoord(camera.getZ());
        for (LevelChunk chunk : level.getChunkSource().getLoadedChunks()) {
            ChunkPos pos = chunk.getPos();
            if (Math.max(Math.abs(pos.x() - cameraX), Math.abs(pos.z() - cameraZ)) > viewDistance) {
                continue;
            }
            LevelChunkSection[] chunkSections = chunk.getSections();
            for (int index = 0; index < chunkSections.length; index++) {
                if (chunkSections[index].hasOnlyAir()) {
                    continue;
                }
                long key = SectionPos.asLong(pos.x(), level.getSectionYFromSectionIndex(index), pos.z());
                // The section is compiled on the calling thread the first time it is asked for.
                // Minecraft compiles on worker threads and keeps drawing the old meshes until the
                // new ones are uploaded.
                RenderSection section = sections.computeIfAbsent(key, k -> compile(level, k));
                if (!section.isEmpty()) {
                    visible.add(section);
                }
            }
        }
        return visible;
    }

    /** The section's meshes are dropped, to be compiled again when next drawn. */
    public void setDirty(int sectionX, int sectionY, int sectionZ) {
        // The meshes are freed at once; Minecraft only flags the section for a rebuild.
        RenderSection section = sections.remove(SectionPos.asLong(sectionX, sectionY, sectionZ));
        if (section != null) {
            section.close();
        }
    }

    private RenderSection compile(ClientLevel level, long key) {
        BlockPos origin = new BlockPos(SectionPos.sectionToBlockCoord(SectionPos.x(key)), SectionPos.sectionToBlockCoord(SectionPos.y(key)),
            SectionPos.sectionToBlockCoord(SectionPos.z(key)));
        Map<ChunkSectionLayer, BufferBuilder> builders = new EnumMap<>(ChunkSectionLayer.class);
        Map<ChunkSectionLayer, ByteBufferBuilder> storage = new EnumMap<>(ChunkSectionLayer.class);
        QuadInstance instance = new QuadInstance();
        // Every vertex gets full block and sky light; Minecraft uses the level's light and, with
        // smooth lighting, ambient occlusion.
        instance.setLightCoords(LightCoordsUtil.pack(15, 15));
        PoseStack poseStack = new PoseStack();
        for (BlockPos pos : BlockPos.betweenClosed(origin, origin.offset(15, 15, 15))) {
            BlockState state = level.getBlockState(pos);
            // Fluids are not meshed here; Minecraft adds them to the section meshes too.
            BlockStateModel model = state.getRenderShape() == RenderShape.MODEL ? Minecraft.getInstance().getBlockRenderer().getBlockModel(state) : null;
            if (model == null) {
                continue;
            }
            poseStack.pushPose();
            poseStack.translate(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
            for (BlockStateModelPart part : model.collectParts(RandomSource.create(state.getSeed(pos)))) {
                List<BakedQuad> drawn = new ArrayList<>(part.getQuads(null));
                for (Direction side : Direction.values()) {
                    // A face is left out only beside a full solid neighbour. Minecraft also asks
                    // the block whether to skip the face and compares occlusion shapes, so faces
                    // between two glass blocks are drawn here but hidden there.
                    if (!level.getBlockState(pos.relative(side)).isSolidRender()) {
                        drawn.addAll(part.getQuads(side));
                    }
                }
                for (BakedQuad quad : drawn) {
                    ChunkSectionLayer layer = quad.materialInfo().layer();
                    builders.computeIfAbsent(layer, l -> new BufferBuilder(storage.computeIfAbsent(l, s -> new ByteBufferBuilder(4096)),
                        l.pipeline().getVertexFormatMode(), l.vertexFormat())).putBakedQuad(poseStack.last(), quad, instance);
                }
            }
            poseStack.popPose();
        }
        Map<ChunkSectionLayer, SectionMesh> meshes = new EnumMap<>(ChunkSectionLayer.class);
        builders.forEach((layer, builder) -> {
            // Translucent quads are built unsorted; Minecraft orders them back to front from the
            // camera.
            try (MeshData mesh = builder.buildOrThrow()) {
                GpuBuffer vertexBuffer = RenderSystem.getDevice().createBuffer(() -> "Section vertex buffer - layer: " + layer.label()
                    + "; section: " + origin.toShortString(), GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
                meshes.put(layer, new SectionMesh(vertexBuffer, mesh.drawState().indexCount()));
            }
        });
        storage.values().forEach(ByteBufferBuilder::close);
        return new RenderSection(origin, meshes);
    }

    @Override
    public void close() {
        sections.values().forEach(RenderSection::close);
        sections.clear();
    }

    /** A layer's compiled mesh: its vertex buffer and how many indices it draws. */
    public record SectionMesh(GpuBuffer vertexBuffer, int indexCount) {
    }

    /** A compiled section: its origin block and its meshes by layer. */
    public record RenderSection(BlockPos origin, Map<ChunkSectionLayer, SectionMesh> meshes) implements IRenderableSection, AutoCloseable {
        @Override
        public BlockPos getRenderOrigin() {
            return origin;
        }

        @Override
        public boolean isEmpty() {
            return meshes.isEmpty();
        }

        @Override
        public void close() {
            meshes.values().forEach(mesh -> mesh.vertexBuffer().close());
        }
    }
}
