// Stand-in of the host (Minecraft): the chunks of a server level. Chunks load when first asked for and, each
// tick, within the view distance of every player; a loaded chunk is kept. Changed blocks are collected until
// the clients are told; the entities are tracked to the players by the chunk map, after the chunks load.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    /** The positions whose block changed since the clients were last told. */
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    /** A chunk is made anew the first time it loads (nothing is read from disk): ChunkEvent.Load says so. */
    @Override
    protected void onChunkLoaded(LevelChunk chunk) {
        generateFlat(chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, true));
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

    /** Loads the chunks within the view distance of each player. */
    public void tick(BooleanSupplier hasTimeLeft) {
        int distance = chunkMap.getViewDistance();
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            BlockPos at = player.blockPosition();
            int cx = SectionPos.blockToSectionCoord(at.getX());
            int cz = SectionPos.blockToSectionCoord(at.getZ());
            for (int x = cx - distance; x <= cx + distance; x++) {
                for (int z = cz - distance; z <= cz + distance; z++) {
                    getChunk(x, z, true);
                }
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
