// Stand-in of the host (Minecraft): a level's saved data by id, loaded from its saved tag (<folder>/<namespace>/<path>.dat, or memory) or created, and saved back when changed.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(SavedDataStorage.class);
    /** The loaded data by id, with the type that saves it. */
    private final Map<Identifier, Loaded<?>> cache = new LinkedHashMap<>();
    /** The saved tags by id, kept when the storage has no folder. */
    private final Map<Identifier, CompoundTag> saved = new LinkedHashMap<>();
    private final Path dataFolder;

    private record Loaded<T extends SavedData>(SavedDataType<T> type, T data) {
    }

    /** A storage that keeps the saved tags in memory. */
    public SavedDataStorage() {
        this(null);
    }

    public SavedDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private Path file(Identifier id) {
        return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Loaded<?> loaded = cache.get(type.id());
        if (loaded == null) {
            T data = load(type);
            if (data == null) {
                data = type.constructor().get();
            }
            loaded = new Loaded<>(type, data);
            cache.put(type.id(), loaded);
        }
        return (T) loaded.data();
    }

    private CompoundTag readTag(Identifier id) {
        if (dataFolder == null) {
            return saved.get(id);
        }
        Path file = file(id);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            LOGGER.error("Error loading saved data: {}", id, e);
            return null;
        }
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        CompoundTag tag = readTag(type.id());
        if (tag == null || tag.get("data") == null) {
            return null;
        }
        return type.codec().parse(NbtOps.INSTANCE, tag.get("data"))
            .resultOrPartial(error -> LOGGER.error("Failed to load data {}: {}", type.id(), error))
            .orElse(null);
    }

    private <T extends SavedData> void save(Loaded<T> loaded) {
        T data = loaded.data();
        if (!data.isDirty()) {
            return;
        }
        Identifier id = loaded.type().id();
        loaded.type().codec().encodeStart(NbtOps.INSTANCE, data)
            .resultOrPartial(error -> LOGGER.error("Failed to save data {}: {}", id, error))
            .ifPresent(encoded -> {
                CompoundTag tag = new CompoundTag();
                tag.put("data", encoded);
                if (dataFolder == null) {
                    saved.put(id, tag);
                } else {
                    try {
                        Files.createDirectories(file(id).getParent());
                        NbtIo.writeCompressed(tag, file(id));
                    } catch (IOException e) {
                        throw new UncheckedIOException("Could not save data " + id, e);
                    }
                }
                data.setDirty(false);
            });
    }

    /** Writes every changed data to its saved tag, as the host does when the level saves. */
    public void saveAndJoin() {
        cache.values().forEach(this::save);
    }
}
