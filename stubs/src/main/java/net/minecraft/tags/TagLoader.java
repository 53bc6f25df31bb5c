// Stand-in of the host (Minecraft): loads the tags of the registries from the data packs
// (data/<namespace>/tags/<registry>/<name>.json), and binds them to the registries' entries.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TagLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagLoader.class);

    /** One value of a tag file: an entry's id, or a tag's ("#" in the file); an optional one may be missing. */
    private record Entry(Identifier id, boolean tag, boolean required) {
    }

    /** Loads and binds the tags of every built-in registry. */
    public static void loadTagsForExistingRegistries(ResourceManager resources) {
        for (MappedRegistry<?> registry : BuiltInRegistries.REGISTRIES) {
            load(resources, registry);
        }
    }

    /**
     * The tag files of the registry's directory, each file's values from the lowest pack up ("replace" drops the lower
     * ones'); a tag naming a missing entry or tag is left out, as the host does.
     */
    private static <T> void load(ResourceManager resources, MappedRegistry<T> registry) {
        String directory = "tags/" + registry.key().identifier().getPath();
        Map<Identifier, List<Entry>> files = new LinkedHashMap<>();
        for (Identifier file : resources.listResources(directory, id -> id.getPath().endsWith(".json")).keySet()) {
            String path = file.getPath();
            List<Entry> entries = new ArrayList<>();
            for (Resource resource : resources.getResourceStack(file)) {
                try (InputStreamReader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        entries.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                            || value.getAsJsonObject().get("required").getAsBoolean();
                        boolean tag = id.startsWith("#");
                        entries.add(new Entry(Identifier.parse(tag ? id.substring(1) : id), tag, required));
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", path, file, resource.sourcePackId(), e);
                }
            }
            files.put(Identifier.fromNamespaceAndPath(file.getNamespace(),
                path.substring(directory.length() + 1, path.length() - ".json".length())), entries);
        }
        Map<Identifier, Optional<List<Holder.Reference<T>>>> built = new HashMap<>();
        Map<TagKey<T>, List<Holder.Reference<T>>> tags = new LinkedHashMap<>();
        for (Identifier id : files.keySet()) {
            build(id, files, registry, built, new HashSet<>())
                .ifPresent(holders -> tags.put(TagKey.create(registry.key(), id), holders));
        }
        registry.bindTags(tags);
    }

    /** The entries of a tag, its tags' entries included; empty when a required one is missing (or the tags loop). */
    private static <T> Optional<List<Holder.Reference<T>>> build(Identifier id, Map<Identifier, List<Entry>> files, MappedRegistry<T> registry,
            Map<Identifier, Optional<List<Holder.Reference<T>>>> built, Set<Identifier> visiting) {
        if (built.containsKey(id)) {
            return built.get(id);
        }
        if (!files.containsKey(id) || !visiting.add(id)) {
            return Optional.empty();
        }
        List<Holder.Reference<T>> holders = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (Entry entry : files.get(id)) {
            Optional<List<Holder.Reference<T>>> found = entry.tag() ? build(entry.id(), files, registry, built, visiting)
                : registry.get(entry.id()).map(List::of);
            if (found.isPresent()) {
                found.get().stream().filter(holder -> !holders.contains(holder)).forEach(holders::add);
            } else if (entry.required()) {
                missing.add((entry.tag() ? "#" : "") + entry.id());
            }
        }
        Optional<List<Holder.Reference<T>>> result = missing.isEmpty() ? Optional.of(holders) : Optional.empty();
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, String.join(", ", missing));
        }
        built.put(id, result);
        return result;
    }
}
