/*
 * On chunk load, finds master blocks and writes filler states into the empty or water-source cells
 * of their footprints. onChunkLoad first scans the whole loaded chunk, then border bands of its
 * loaded neighbours; scan skips sections that cannot hold a master and hands each master it finds
 * to lay, which works out the cells from the master's shape and writes the fillers. Changes inside
 * the loaded chunk are only reported back to the caller, while changes to neighbours are marked
 * for saving and sent to clients on the spot. The static warned flag is shared by every call, so
 * only the first shape failure is ever logged.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.Decocraft;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Re-lays the footprint cells of master blocks when a chunk loads.
 *
 * <p>Sections whose palette cannot hold a master ({@link LevelChunkSection#maybeHas}) are skipped
 * before any position is read. Masters inside the loaded chunk lay their cells wherever a loaded
 * chunk holds them; masters near the edge of an already loaded neighbour only lay the cells that
 * fall into the loaded chunk.
 */
final class DecoFootprintRepair {
    /** The shape failure is logged once only. */
    private static boolean warned;

    private DecoFootprintRepair() {
    }

    /** @return whether any cell of the loaded chunk itself was changed. */
    static boolean onChunkLoad(ServerLevel level, LevelChunk chunk) {
        // The whole chunk with homeOnly false, so a master here may also lay cells that spill into
        // neighbours that are already loaded.
        boolean changed = scan(level, chunk, chunk, 0, 15, 0, 15, false);
        // The ring: masters in the loaded neighbours whose cells may reach into this chunk.
        // The bands are as deep as a footprint can reach across the chunk border.
        int reach = 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                LevelChunk other = level.getChunkSource().getChunkNow(chunk.getPos().x() + dx, chunk.getPos().z() + dz);
                if (other == null) continue;
                // Worked example with reach 4: the west neighbour (dx = -1) gives x 12..15, its
                // band next to the shared border; the east neighbour (dx = 1) gives x 0..3; dx = 0
                // keeps the full 0..15. A corner neighbour therefore scans a 4 by 4 column.
                int x0 = dx < 0 ? 16 - reach : 0;
                int x1 = dx > 0 ? reach - 1 : 15;
                int z0 = dz < 0 ? 16 - reach : 0;
                int z1 = dz > 0 ? reach - 1 : 15;
                // homeOnly true: from a neighbour's master, only the cells that land inside the
                // loaded chunk are written.
                changed |= scan(level, chunk, other, x0, x1, z0, z1, true);
            }
        }
        return changed;
    }

    private static boolean scan(ServerLevel level, LevelChunk home, LevelChunk from, int x0, int x1, int z0, int z1, boolean homeOnly) {
        LevelChunkSection[] sections = from.getSections();
        int minX = from.getPos().getMinBlockX(), minZ = from.getPos().getMinBlockZ();
        boolean changed = false;
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            // Null, all-air and master-free sections are dropped here, so most sections cost no
            // per-block reads.
            if (section == null || section.hasOnlyAir() || !section.getStates().maybeHas(DecoFootprint::isMaster)) continue;
            int minY = SectionPos.sectionToBlockCoord(from.getSectionYFromSectionIndex(i));
            // x, y and z are section-local (0..15), with x and z bounded by the band; minX, minY
            // and minZ turn them into world coordinates.
            for (int y = 0; y < 16; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
                BlockState state = section.getBlockState(x, y, z);
                if (!DecoFootprint.isMaster(state)) continue;
                changed |= lay(level, home, from, new BlockPos(minX + x, minY + y, minZ + z), state, homeOnly);
            }
        }
        return changed;
    }

    private static boolean lay(ServerLevel level, LevelChunk home, LevelChunk from, BlockPos pos, BlockState state, boolean homeOnly) {
        // The cells are worked out from the master's shape, read against the chunk it sits in.
        List<BlockPos> offsets;
        try {
            // An exception from the shape or from the cell calculation is caught below, so one bad
            // master cannot abort the chunk load.
            offsets = DecoFootprint.cells(state.getShape(from, pos));
        } catch (RuntimeException e) {
            // A broken shape must not stop the chunk from loading; the block is left as it is.
            if (!warned) {
                warned = true;
                Decocraft.LOGGER.warn("Decocraft: could not work out the cells of {} at {} on chunk load",
                        state, pos, e);
            }
            return false;
        }
        // A shape with no cells lays nothing and reports no change.
        if (offsets.isEmpty()) return false;
        boolean roof = DecoFillerBlock.isRoof(state.getBlock());
        boolean changed = false;
        for (BlockPos offset : offsets) {
            BlockPos cell = pos.offset(offset);
            if (level.isOutsideBuildHeight(cell)) continue;
            // blockToSectionCoord floors, so x = -1 maps to chunk -1, not 0.
            int cx = SectionPos.blockToSectionCoord(cell.getX()), cz = SectionPos.blockToSectionCoord(cell.getZ());
            LevelChunk target;
            if (cx == home.getPos().x() && cz == home.getPos().z()) {
                target = home;
            } else {
                if (homeOnly) continue; // only cells inside the loaded chunk are laid from a neighbour
                target = level.getChunkSource().getChunkNow(cx, cz);
                if (target == null) continue; // that chunk is not loaded
            }
            BlockState there = target.getBlockState(cell);
            boolean water;
            // Only air or a water source is filled; the water flag is passed on to stateFor. Any
            // other block, flowing water included, is left untouched.
            if (there.isAir()) {
                water = false;
            } else if (there.is(Blocks.WATER) && there.getFluidState().isSource()) {
                water = true;
            } else {
                continue; // occupied by something else
            }
            // Flags 0 send no neighbour updates and no client packets; for the loaded chunk, the
            // caller learns of the change through the return value.
            target.setBlockState(cell, DecoFillerBlock.stateFor(offset, water, roof), 0);
            // Only writes into the loaded chunk count toward the result.
            if (target == home) changed = true;
            else {
                // A neighbour is marked for saving and its clients are told about the change.
                target.markUnsaved();
                level.getChunkSource().blockChanged(cell);
            }
        }
        return changed;
    }
}
