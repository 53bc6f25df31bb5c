// Stand-in of the host (Minecraft): the chunks of a server level. Chunks load when first asked for and, each
// tick, within the view distance of every player; a chunk out of every player's view unloads (ChunkEvent.Unload),
// saved first, with its entities. A chunk loads from its saved file when it has one (one file a chunk in the
// level's region folder; the host packs 32 by 32 chunks into each region file), else it is made anew. Changed
// blocks are collected until the clients are told; the entities are tracked to the players by the chunk map,
// after the chunks load.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Path regionFolder;
    /** The positions whose block changed since the clients were last told. */
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level, Path regionFolder) {
        this.level = level;
        this.regionFolder = regionFolder;
        this.chunkMap = new ChunkMap(level);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    private Path file(ChunkPos pos) {
        return regionFolder.resolve("c." + pos.x() + "." + pos.z() + ".dat");
    }

    /** A chunk is read from its file, or made anew when it has none: ChunkEvent.Load says which. */
    @Override
    protected void onChunkLoaded(LevelChunk chunk) {
        Path file = file(chunk.getPos());
        boolean saved = Files.exists(file);
        if (saved) {
            try {
                SerializableChunkData.read(level, chunk, NbtIo.readCompressed(file));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read chunk " + chunk.getPos(), e);
            }
        } else {
            generateFlat(chunk);
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, !saved));
    }

    /** A chunk unloads: ChunkEvent.Unload, then it is saved, and its entities and block entities leave the level. */
    @Override
    protected void onChunkUnloading(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        save(chunk);
        for (Entity entity : SerializableChunkData.entitiesIn(level, chunk)) {
            entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
        chunk.clearAllBlockEntities();
    }

    /** A new chunk is a superflat one: four layers of dirt at the bottom of the world, y -64 to -61. */
    private static void generateFlat(LevelChunk chunk) {
        LevelChunkSection bottom = chunk.getSections()[0];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = 0; y < 4; y++) {
                    bottom.setBlockState(x, y, z, Blocks.DIRT.defaultBlockState());
                }
            }
        }
    }

    /**
     * Writes the chunk to its file when there is something to keep: it changed, it holds entities, or it has a file
     * already (whose entities may have gone). An unchanged new chunk is made again as it was.
     */
    private void save(LevelChunk chunk) {
        Path file = file(chunk.getPos());
        if (!chunk.isUnsaved() && !Files.exists(file) && SerializableChunkData.entitiesIn(level, chunk).isEmpty()) {
            return;
        }
        try {
            Files.createDirectories(regionFolder);
            NbtIo.writeCompressed(SerializableChunkData.write(level, chunk), file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save chunk " + chunk.getPos(), e);
        }
    }

    /** Saves every loaded chunk, as the host does when the level saves. */
    public void save() {
        getLoadedChunks().forEach(this::save);
    }

    /** Loads the chunks within the view distance of each player, then unloads those no player sees. */
    public void tick(BooleanSupplier hasTimeLeft) {
        int distance = chunkMap.getViewDistance();
        List<ChunkPos> seen = new ArrayList<>();
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            BlockPos at = player.blockPosition();
            int cx = SectionPos.blockToSectionCoord(at.getX());
            int cz = SectionPos.blockToSectionCoord(at.getZ());
            seen.add(new ChunkPos(cx, cz));
            for (int x = cx - distance; x <= cx + distance; x++) {
                for (int z = cz - distance; z <= cz + distance; z++) {
                    getChunk(x, z, true);
                }
            }
        }
        for (LevelChunk chunk : getLoadedChunks()) {
            if (seen.stream().noneMatch(center -> center.getChessboardDistance(chunk.getPos()) <= distance)) {
                drop(chunk.getPos().x(), chunk.getPos().z());
            }
        }
        chunkMap.tick();
    }

    /** An entity joined the level: the chunk map tracks it. */
    public void addEntity(Entity entity) {
        chunkMap.addEntity(entity);
    }

    /** An entity left the level: the players tracking it are told. */
    public void removeEntity(Entity entity) {
        chunkMap.removeEntity(entity);
    }

    /** The block at pos changed: the players tracking its chunk are to be told. */
    public void blockChanged(BlockPos pos) {
        if (hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()))) {
            changedBlocks.add(pos.immutable());
        }
    }

    /** The positions whose block changed since the last call, in order; the list of changes is emptied. */
    public List<BlockPos> takeChangedBlocks() {
        List<BlockPos> changed = new ArrayList<>(changedBlocks);
        changedBlocks.clear();
        return changed;
    }
}
