// Stand-in of the host (Minecraft): a step of structure placement that may change or drop each block
// of the template on its way into the world.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

import org.jetbrains.annotations.Nullable;

public abstract class StructureProcessor {
    /**
     * The block to place for one block of the template: blockInfo is it in the template, relativeBlockInfo is it
     * placed in the world (as the steps before left it); null drops it.
     */
    @Nullable
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo blockInfo, StructureTemplate.StructureBlockInfo relativeBlockInfo,
            StructurePlaceSettings settings) {
        return relativeBlockInfo;
    }

    protected abstract StructureProcessorType<?> getType();
}
