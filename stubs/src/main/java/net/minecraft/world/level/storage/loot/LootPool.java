// Stand-in of the host (Minecraft): one pool of a loot table: when all its conditions hold, it rolls `rolls` times,
// each roll giving one of its entries picked by weight. The entry and condition types are those the host reads
// that the mod's tables use: minecraft:item entries and the minecraft:survives_explosion condition.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootPool {
    private final int rolls;
    private final List<Item> entries;
    private final List<Integer> weights;
    private final List<Predicate<LootParams>> conditions;

    private LootPool(int rolls, List<Item> entries, List<Integer> weights, List<Predicate<LootParams>> conditions) {
        this.rolls = rolls;
        this.entries = entries;
        this.weights = weights;
        this.conditions = conditions;
    }

    static LootPool fromJson(JsonObject json) {
        List<Item> entries = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            String type = entry.get("type").getAsString();
            if (!Identifier.parse(type).equals(Identifier.withDefaultNamespace("item"))) {
                throw new JsonParseException("Unknown loot pool entry type " + type);
            }
            Identifier name = Identifier.parse(entry.get("name").getAsString());
            if (!BuiltInRegistries.ITEM.containsKey(name)) {
                throw new JsonParseException("Unknown item " + name);
            }
            entries.add(BuiltInRegistries.ITEM.getValue(name));
            weights.add(entry.has("weight") ? entry.get("weight").getAsInt() : 1);
        }
        List<Predicate<LootParams>> conditions = new ArrayList<>();
        if (json.has("conditions")) {
            for (JsonElement element : json.getAsJsonArray("conditions")) {
                conditions.add(condition(element.getAsJsonObject().get("condition").getAsString()));
            }
        }
        return new LootPool(json.get("rolls").getAsInt(), List.copyOf(entries), List.copyOf(weights), List.copyOf(conditions));
    }

    /**
     * minecraft:survives_explosion holds unless the loot comes from an explosion (then with the chance one over its
     * radius); the stand-in has no explosions, so it always holds.
     */
    private static Predicate<LootParams> condition(String type) {
        if (Identifier.parse(type).equals(Identifier.withDefaultNamespace("survives_explosion"))) {
            return params -> true;
        }
        throw new JsonParseException("Unknown loot condition type " + type);
    }

    void addRandomItems(Consumer<ItemStack> output, LootParams params) {
        int total = weights.stream().mapToInt(Integer::intValue).sum();
        if (total <= 0 || !conditions.stream().allMatch(condition -> condition.test(params))) {
            return;
        }
        for (int roll = 0; roll < rolls; roll++) {
            int pick = params.getLevel().getRandom().nextInt(total);
            for (int i = 0; i < entries.size(); i++) {
                pick -= weights.get(i);
                if (pick < 0) {
                    output.accept(new ItemStack(entries.get(i)));
                    break;
                }
            }
        }
    }
}
