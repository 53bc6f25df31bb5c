// Stand-in of the host (Minecraft): a chunk as it is saved: each section that holds a block, as a palette of block
// states (name and properties) and every cell's index into it; the block entities, each with its id and position;
// and the entities standing in it (the players are saved apart), each with its type's id.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * Writes a chunk to a tag and reads it back in a simpler layout than the host's chunk format; in
 * the host this class is a record copied from the chunk and then written, while here static
 * methods work straight on the live chunk.
 */
public final class SerializableChunkData {
    private SerializableChunkData() {
    }

    /** The entities of the level that stand in the chunk, players left out. */
    public static List<Entity> entitiesIn(ServerLevel level, LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        AABB column = new AABB(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(), pos.getMinBlockX() + 16,
            level.getMaxY() + 1, pos.getMinBlockZ() + 16);
        return level.getEntities((Entity) null, column.inflate(1.0),
            entity -> !(entity instanceof Player) && ChunkPos.containing(entity.blockPosition()).equals(pos));
    }

    /** The chunk's saved tag. */
    public static CompoundTag write(ServerLevel level, LevelChunk chunk) {
        HolderLookup.Provider registries = level.registryAccess();
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x());
        tag.putInt("zPos", chunk.getPos().z());
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.getSections();
        for (int index = 0; index < all.length; index++) {
            if (all[index].hasOnlyAir()) {
                continue;
            }
            Map<BlockState, Integer> ids = new HashMap<>();
            ListTag palette = new ListTag();
            ListTag data = new ListTag();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = all[index].getBlockState(x, y, z);
                        Integer id = ids.get(state);
                        if (id == null) {
                            id = ids.size();
                            ids.put(state, id);
                            palette.add(writeBlockState(state));
                        }
                        // Each cell gets its own short tag, 4096 per section, whereas the host
                        // packs the palette indices into a long array with as few bits per index
                        // as the palette needs and writes no data for a one-entry palette.
                        data.add(ShortTag.valueOf(id.shortValue()));
                    }
                }
            }
            CompoundTag states = new CompoundTag();
            states.put("palette", palette);
            states.put("data", data);
            CompoundTag section = new CompoundTag();
            section.putInt("Y", chunk.getSectionYFromSectionIndex(index));
            section.put("block_states", states);
            sections.add(section);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            CompoundTag saved = blockEntity.saveWithoutMetadata(registries);
            saved.putString("id", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType())));
            saved.putInt("x", blockEntity.getBlockPos().getX());
            saved.putInt("y", blockEntity.getBlockPos().getY());
            saved.putInt("z", blockEntity.getBlockPos().getZ());
            blockEntities.add(saved);
        }
        tag.put("block_entities", blockEntities);
        ListTag entities = new ListTag();
        // Entities go into the chunk tag here, while the host keeps entities in their own entity
        // storage, apart from the chunk data.
        for (Entity entity : entitiesIn(level, chunk)) {
            TagValueOutput output = TagValueOutput.createWithContext(registries);
            entity.saveWithoutId(output);
            CompoundTag saved = output.buildResult();
            saved.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())));
            entities.add(saved);
        }
        tag.put("entities", entities);
        return tag;
    }

    /**
     * Fills a new chunk from its saved tag: the blocks go straight into the sections (no block hooks run, as nothing
     * is placed), then the block entities read their data and the entities join the level.
     */
    public static void read(ServerLevel level, LevelChunk chunk, CompoundTag tag) {
        HolderLookup.Provider registries = level.registryAccess();
        LevelChunkSection[] all = chunk.getSections();
        for (Tag element : tag.getListOrEmpty("sections")) {
            CompoundTag section = (CompoundTag) element;
            int index = chunk.getSectionIndexFromSectionY(section.getIntOr("Y", 0));
            if (index < 0 || index >= all.length) {
                continue;
            }
            CompoundTag states = section.getCompoundOrEmpty("block_states");
            List<BlockState> palette = new ArrayList<>();
            for (Tag state : states.getListOrEmpty("palette")) {
                palette.add(readBlockState((CompoundTag) state));
            }
            ListTag data = states.getListOrEmpty("data");
            for (int cell = 0; cell < data.size(); cell++) {
                BlockState state = palette.get(((NumericTag) data.get(cell)).box().intValue());
                if (!state.isAir()) {
                    all[index].setBlockState(cell & 15, cell >> 8 & 15, cell >> 4 & 15, state);
                }
            }
        }
        for (Tag element : tag.getListOrEmpty("block_entities")) {
            CompoundTag saved = (CompoundTag) element;
            BlockEntity blockEntity = chunk.getBlockEntity(new BlockPos(saved.getIntOr("x", 0), saved.getIntOr("y", 0), saved.getIntOr("z", 0)));
            if (blockEntity != null) {
                blockEntity.loadWithComponents(TagValueInput.create(registries, saved));
            }
        }
        // The host loads entities from their own storage, not from the chunk tag.
        for (Tag element : tag.getListOrEmpty("entities")) {
            CompoundTag saved = (CompoundTag) element;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(saved.getStringOr("id", "")));
            Entity entity = type == null ? null : type.create(level);
            if (entity != null) {
                entity.load(TagValueInput.create(registries, saved));
                level.addFreshEntity(entity);
            }
        }
    }

    /** A block state as the host saves one: its block's name, and its properties by name. */
    private static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        CompoundTag properties = new CompoundTag();
        for (Property<?> property : state.getProperties()) {
            properties.putString(property.getName(), name(state, property));
        }
        if (!properties.isEmpty()) {
            tag.put("Properties", properties);
        }
        return tag;
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** The saved state; a block that is no longer registered reads as air, an unknown property value is left at the default. */
    private static BlockState readBlockState(CompoundTag tag) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(tag.getStringOr("Name", "minecraft:air")));
        if (block == null) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (String key : properties.keySet()) {
            Property<?> property = block.getStateDefinition().getProperty(key);
            if (property != null) {
                state = withValue(state, property, properties.getStringOr(key, ""));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
