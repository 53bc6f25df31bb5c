// Stand-in of the host (Minecraft): a structure saved as blocks (a palette of states and their positions),
// placed into a level through the processors of its place settings.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    /** One block of a structure: where it goes, its state, and the data of its block entity if any. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    public Vec3i getSize() {
        return size;
    }

    /**
     * Places the blocks, each at offset plus its position in the template, as the processors of the settings
     * leave them, with the update flags; false when the template has no blocks.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pos, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        for (StructureBlockInfo info : processBlockInfos(level, offset, pos, settings, blocks)) {
            if (level.setBlock(info.pos(), info.state(), flags) && info.nbt() != null) {
                BlockEntity blockEntity = level.getBlockEntity(info.pos());
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(TagValueInput.create(level.registryAccess(), info.nbt()));
                    blockEntity.setChanged();
                }
            }
        }
        return true;
    }

    /** The blocks placed at offset, each through the processors in turn; those a processor drops are left out. */
    public static List<StructureBlockInfo> processBlockInfos(ServerLevelAccessor level, BlockPos offset, BlockPos pos,
            StructurePlaceSettings settings, List<StructureBlockInfo> blockInfos) {
        List<StructureBlockInfo> placed = new ArrayList<>();
        for (StructureBlockInfo info : blockInfos) {
            StructureBlockInfo world = new StructureBlockInfo(info.pos().offset(offset), info.state(),
                info.nbt() != null ? info.nbt().copy() : null);
            for (StructureProcessor processor : settings.getProcessors()) {
                if (world == null) {
                    break;
                }
                world = processor.processBlock(level, offset, pos, info, world, settings);
            }
            if (world != null) {
                placed.add(world);
            }
        }
        return placed;
    }

    /** Reads the template from its saved form: size, palette (or the first of palettes), and blocks. */
    public void load(CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = sizeTag.size() == 3 ? new Vec3i(intAt(sizeTag, 0), intAt(sizeTag, 1), intAt(sizeTag, 2)) : new Vec3i(0, 0, 0);
        ListTag paletteTag = tag.getListOrEmpty("palette");
        if (paletteTag.isEmpty() && !tag.getListOrEmpty("palettes").isEmpty()) {
            paletteTag = (ListTag) tag.getListOrEmpty("palettes").get(0);
        }
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(readBlockState(paletteTag.getCompoundOrEmpty(i)));
        }
        ListTag blocksTag = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag block = blocksTag.getCompoundOrEmpty(i);
            ListTag posTag = block.getListOrEmpty("pos");
            int state = block.getIntOr("state", 0);
            if (posTag.size() != 3 || state < 0 || state >= palette.size()) {
                continue;
            }
            BlockPos pos = new BlockPos(intAt(posTag, 0), intAt(posTag, 1), intAt(posTag, 2));
            blocks.add(new StructureBlockInfo(pos, palette.get(state), block.getCompound("nbt").orElse(null)));
        }
    }

    private static int intAt(ListTag list, int index) {
        Tag tag = list.get(index);
        return tag instanceof NumericTag number ? number.intValue() : 0;
    }

    /** A state from its saved form {Name, Properties}: air for an unknown block, defaults for unknown values. */
    private static BlockState readBlockState(CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
        if (block == null) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (String name : properties.keySet()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property != null) {
                state = withValue(state, property, properties.getStringOr(name, ""));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
