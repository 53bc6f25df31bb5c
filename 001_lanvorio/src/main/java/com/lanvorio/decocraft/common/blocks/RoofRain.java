/*
 * Runs when a chunk loads. A footprint repair pass comes first. The scan then walks only sections
 * that may hold fillers, roofs or sheltering decorations, turns each plain filler whose master is
 * a roof into a roof filler, and reaches into already loaded neighbour chunks for fillers owned by
 * roofs near the edge. Master lookups go through loaded, and repainting goes through asRoof. Any
 * roof or sheltering block re-primes the two motion-blocking heightmaps, and any change marks the
 * chunk unsaved.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

public final class RoofRain {

    /**
     * These are the heightmaps re-primed by primeRain. EnumSet iterates in enum order, so both
     * loops there visit the types in the same order and the snapshot indices line up.
     */
    private static final Set<Heightmap.Types> RAIN =
            EnumSet.of(Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);

    private RoofRain() {}

    /** Whether this block shelters a column: a filler, or a decoration that is not passable. */
    public static boolean shelters(Block block) {
        if (block == null) {
            return false;
        }
        // Both filler kinds always shelter. Other blocks need decoration metadata from one of
        // three block classes; any other block gives null meta and so false.
        if (block == ModuleBlocks.FILLER || block == ModuleBlocks.ROOF_FILLER) {
            return true;
        }
        final JsonContainer.Entry meta = block instanceof DecocraftBlock deco ? deco.meta
                : block instanceof DecoAnimatedBlock animated ? animated.meta
                : block instanceof RecordPlayerBlock player ? player.meta : null;
        return meta != null && !meta.passable;
    }

    /**
     * Repairs decoration footprints in a freshly loaded chunk, turns fillers whose master is a
     * roof into roof fillers, then primes the rain heightmaps when the chunk holds roof or
     * shelter. The chunk is marked unsaved when anything changed.
     */
    public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
        // When either filler block is null the method returns at once, so the chunk is neither
        // scanned nor marked unsaved.
        final Block filler = ModuleBlocks.FILLER;
        final Block roofFiller = ModuleBlocks.ROOF_FILLER;
        if (filler == null || roofFiller == null) {
            return;
        }
        final LevelChunkSection[] sections = chunk.getSections();
        final int originX = chunk.getPos().getMinBlockX();
        final int originZ = chunk.getPos().getMinBlockZ();
        boolean hasRoof = false;
        boolean overhang = false;
        boolean dirty = false;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // This is the distance from the chunk border within which a roof can own fillers in a
        // neighbour, and it matches the radius 4 in fillersAround. A roof at local x 4 to 11
        // reaches only x 0 to 15, so it needs no neighbour pass.
        final int edge = 4;

        // The cleanup guard is held across the repair pass and the filler conversion.
        DecoFillerBlock.beginCleanup();
        try {
            // The repair runs first so the scan below reads the repaired states. Its result seeds
            // dirty, which later steps only OR into.
            dirty = DecoFootprintRepair.onChunkLoad(level, chunk);

            for (int i = 0; i < sections.length; i++) {
                final LevelChunkSection section = sections[i];
                // A section is skipped when it is empty or when its palette cannot contain a
                // filler, roof filler, roof or sheltering block, so only candidate sections are
                // walked cell by cell.
                if (section == null || section.hasOnlyAir()
                        || !section.getStates().maybeHas(s -> s.getBlock() == filler
                        || s.getBlock() == roofFiller || DecoFillerBlock.isRoof(s.getBlock())
                        || RoofRain.shelters(s.getBlock()))) {
                    continue;
                }
                // This is the bottom block Y of the section; for example, section Y -4 gives -64.
                // The cell coordinates are local 0 to 15 and are offset by this value and the
                // chunk origin to get world positions.
                final int y0 = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            final BlockState state = section.getBlockState(x, y, z);
                            final Block block = state.getBlock();
                            // The flag only needs setting once, so shelters is not called again
                            // after the first hit.
                            if (!overhang && RoofRain.shelters(block)) {
                                overhang = true;
                            }

                            // A cell that is already a roof filler only flags the chunk as holding
                            // roof.
                            if (block == roofFiller) {
                                hasRoof = true;
                                continue;
                            }
                            if (block == filler) {
                                // A filler whose master is a roof becomes a roof filler.
                                cursor.set(originX + x, y0 + y, originZ + z);
                                final BlockPos local = cursor.immutable();
                                // The master may sit in a neighbour chunk. If that chunk is not
                                // loaded, loaded returns null and the filler stays plain for now.
                                // It can be converted later by that roof's own edge pass in
                                // fillersAround, if it lies within four blocks of the roof.
                                final BlockState master =
                                        RoofRain.loaded(level, chunk, DecoFillerBlock.masterOf(state, local));
                                if (master != null && DecoFillerBlock.isRoof(master.getBlock())) {
                                    // The new state keeps the filler's offsets and waterlogging,
                                    // and setting dirty makes sure the chunk gets saved.
                                    chunk.setBlockState(local, RoofRain.asRoof(state, roofFiller), 0);
                                    hasRoof = true;
                                    dirty = true;
                                }
                                continue;
                            }
                            if (!DecoFillerBlock.isRoof(block)) {
                                continue;
                            }

                            hasRoof = true;
                            // A roof near the chunk edge may own fillers in loaded neighbour chunks.
                            if (x < edge || x >= 16 - edge
                                    || z < edge || z >= 16 - edge) {
                                cursor.set(originX + x, y0 + y, originZ + z);
                                RoofRain.fillersAround(level, chunk, cursor.immutable(), filler, roofFiller);
                            }
                        }
                    }
                }
            }

        } finally {
            DecoFillerBlock.endCleanup();
        }

        // Sheltering blocks also affect the rain heightmaps, even in a chunk without roof.
        if (hasRoof || overhang) {
            // Heightmaps are primed only after endCleanup, and they count as a change only when
            // their raw data actually differs.
            dirty |= RoofRain.primeRain(chunk);
        }
        if (dirty) {
            chunk.markUnsaved();
        }
    }

    /** The block state at a position; null when its chunk is not loaded. */
    private static BlockState loaded(ServerLevel level, LevelChunk chunk, BlockPos pos) {
        // This converts block coordinates to chunk coordinates; for example, x -1 gives chunk -1
        // and x 16 gives chunk 1.
        final int cx = SectionPos.blockToSectionCoord(pos.getX());
        final int cz = SectionPos.blockToSectionCoord(pos.getZ());
        // Positions in the chunk being loaded are read straight from it, not through the chunk
        // source.
        if (cx == chunk.getPos().x() && cz == chunk.getPos().z()) {
            return chunk.getBlockState(pos);
        }
        // getChunkNow returns only a chunk that is already loaded, so this lookup never loads or
        // generates one.
        final LevelChunk other = level.getChunkSource().getChunkNow(cx, cz);
        return other == null ? null : other.getBlockState(pos);
    }

    /**
     * Turns every filler in loaded neighbour chunks around the given roof master, whose master
     * is that roof, into a roof filler.
     */
    private static void fillersAround(ServerLevel level, LevelChunk chunk, BlockPos master, Block filler,
                                      Block roofFiller) {
        // This is the radius of the cube scanned around the master, 9 by 9 by 9 = 729 positions.
        // Positions in the loading chunk or outside build height are skipped.
        final int r = 4;
        LevelChunk neighbour = null;
        for (BlockPos pos : BlockPos.betweenClosed(
                master.offset(-r, -r, -r), master.offset(r, r, r))) {
            final int cx = SectionPos.blockToSectionCoord(pos.getX());
            final int cz = SectionPos.blockToSectionCoord(pos.getZ());
            // Cells of the chunk being loaded are handled by the section scan.
            if ((cx == chunk.getPos().x() && cz == chunk.getPos().z()) || level.isOutsideBuildHeight(pos)) {
                continue;
            }
            // The last fetched neighbour is reused while consecutive positions stay in the same
            // chunk, which avoids a chunk source lookup per cell.
            if (neighbour == null || neighbour.getPos().x() != cx || neighbour.getPos().z() != cz) {
                neighbour = level.getChunkSource().getChunkNow(cx, cz);
            }
            if (neighbour == null) {
                continue;
            }
            final BlockState state = neighbour.getBlockState(pos);
            // Only fillers that point back to this exact master are converted; fillers of other
            // decorations in range are left alone.
            if (state.getBlock() == filler && master.equals(DecoFillerBlock.masterOf(state, pos))) {
                final BlockPos at = pos.immutable();
                // A neighbour is not covered by the caller's dirty flag, so it is marked unsaved
                // here and the change is reported to the chunk source through blockChanged.
                neighbour.setBlockState(at, RoofRain.asRoof(state, roofFiller), 0);
                neighbour.markUnsaved();
                level.getChunkSource().blockChanged(at);
            }
        }
    }

    /** A filler repainted to the roof state, offset and waterlogging preserved. */
    private static BlockState asRoof(BlockState state, Block roofFiller) {
        // Every other property takes the roof filler's default. getValue throws if the given state
        // lacks one of these properties, so only filler states may be passed.
        return roofFiller.defaultBlockState()
                .setValue(DecoFillerBlock.OFFSET_X, state.getValue(DecoFillerBlock.OFFSET_X))
                .setValue(DecoFillerBlock.OFFSET_Y, state.getValue(DecoFillerBlock.OFFSET_Y))
                .setValue(DecoFillerBlock.OFFSET_Z, state.getValue(DecoFillerBlock.OFFSET_Z))
                .setValue(DecoFillerBlock.WATERLOGGED, state.getValue(DecoFillerBlock.WATERLOGGED));
    }

    /**
     * Re-primes the rain heightmaps of the chunk and returns whether any of them changed.
     */
    private static boolean primeRain(LevelChunk chunk) {
        // The raw data is cloned because priming rewrites the same arrays. Without the copy, the
        // comparison below would always see equal data and report no change.
        final long[][] before = new long[RoofRain.RAIN.size()][];
        int i = 0;
        for (Heightmap.Types type : RoofRain.RAIN) {
            before[i++] = chunk.getOrCreateHeightmapUnprimed(type).getRawData().clone();
        }
        Heightmap.primeHeightmaps(chunk, RoofRain.RAIN);
        i = 0;
        boolean dirty = false;
        for (Heightmap.Types type : RoofRain.RAIN) {
            dirty |= !Arrays.equals(before[i++], chunk.getOrCreateHeightmapUnprimed(type).getRawData());
        }
        return dirty;
    }
}
