/*
 * Filters blocks during structure placement so a template never overwrites existing terrain. A
 * block goes in only where the world holds air or leaves, and every other position is skipped by
 * returning null. One stateless instance serves all uses, and the unit codec always decodes to
 * that instance.
 */
package com.lanvorio.decocraft.common.structure;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/**
 * Custom structure processor that only places blocks into air spaces.
 * Existing leaves may also be replaced by structure blocks.
 */
public class AirOnlyStructureProcessor extends StructureProcessor {
    public static final AirOnlyStructureProcessor INSTANCE = new AirOnlyStructureProcessor();
    public static final MapCodec<AirOnlyStructureProcessor> CODEC = MapCodec.unit(() -> INSTANCE);
    /**
     * Assigned by Decocraft when the structure processor registry is filled; getType returns it.
     */
    public static StructureProcessorType<AirOnlyStructureProcessor> TYPE;

    private AirOnlyStructureProcessor() {
    }

    @Override
    public StructureTemplate.@Nullable StructureBlockInfo processBlock(LevelReader level, BlockPos pos, BlockPos structurePos, 
                                                             StructureTemplate.StructureBlockInfo blockInfo, 
                                                             StructureTemplate.StructureBlockInfo blockInfo2, 
                                                             StructurePlaceSettings settings) {
        // Works from the world-space info, blockInfo2, whose position already points into the
        // world. The first block info is never read.
        BlockPos worldPos = blockInfo2.pos();
        BlockState existingState = level.getBlockState(worldPos);
        BlockState newState = blockInfo2.state();
        
        // Always place if existing is air
        if (existingState.isAir()) {
            return blockInfo2;
        }
        
        // Existing leaves are replaced by the structure's block
        if (isLeaves(existingState)) {
            // Both branches give the same result: a structure block replaces existing leaves
            // whether or not it is a leaf itself.
            if (isLeaves(newState)) {
                // Structure has leaves, replace existing leaves with structure's version
                return blockInfo2;
            }
            return blockInfo2; // Still place non-leaf blocks even if there's leaves
        }
        
        // Any other existing block is kept - return null to skip
        return null;
    }

    /**
     * Checks if a block state represents leaves.
     */
    private boolean isLeaves(BlockState state) {
        // A block counts as leaves if it carries the leaves tag or is a LeavesBlock; either one is
        // enough.
        return state.is(BlockTags.LEAVES) || state.getBlock() instanceof LeavesBlock;
    }

    @Override
    protected StructureProcessorType<?> getType() {
        return TYPE;
    }
}
