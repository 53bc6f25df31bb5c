// Stand-in of the host (Minecraft): a loot table, read from its JSON: its pools, each rolled for the items it gives.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<LootPool> pools;

    private LootTable(List<LootPool> pools) {
        this.pools = pools;
    }

    /** The table of the JSON {"type": ..., "pools": [...]}; a fault in it throws, as the host's codec fails. */
    public static LootTable fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        List<LootPool> pools = new ArrayList<>();
        if (object.has("pools")) {
            for (JsonElement pool : object.getAsJsonArray("pools")) {
                pools.add(LootPool.fromJson(pool.getAsJsonObject()));
            }
        }
        return new LootTable(List.copyOf(pools));
    }

    /** What the pools give this time. */
    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> items = new ArrayList<>();
        for (LootPool pool : pools) {
            pool.addRandomItems(items::add, params);
        }
        return items;
    }
}
