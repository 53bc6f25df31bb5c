// Stand-in of the host (Minecraft): the registries the server loads from its data packs: the loot tables, each read
// from data/<namespace>/loot_table/<path>.json as <namespace>:<path>.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReloadableServerRegistries.class);
    private static final String LOOT_TABLE_DIRECTORY = "loot_table";
    private static final String JSON = ".json";

    /** Reads every loot table the packs hold; one that fails to parse is logged and left out, as the host does. */
    public static Holder reload(ResourceManager resourceManager) {
        Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
        resourceManager.listResources(LOOT_TABLE_DIRECTORY, file -> file.getPath().endsWith(JSON)).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                path.substring(LOOT_TABLE_DIRECTORY.length() + 1, path.length() - JSON.length()));
            try (Reader reader = resource.openAsReader()) {
                lootTables.put(ResourceKey.create(Registries.LOOT_TABLE, id), LootTable.fromJson(JsonParser.parseReader(reader)));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse element {} from {}", id, file, e);
            }
        });
        return new Holder(lootTables);
    }

    /** The loaded registries; a loot table no pack holds is the empty one. */
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables;

        Holder(Map<ResourceKey<LootTable>, LootTable> lootTables) {
            this.lootTables = Map.copyOf(lootTables);
        }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }
    }
}
