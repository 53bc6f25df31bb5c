// Stand-in of the host (Minecraft): a kind of structure processor, registered in STRUCTURE_PROCESSOR with
// the codec of its processors.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

public interface StructureProcessorType<P extends StructureProcessor> {
    MapCodec<P> codec();
}
