/*
 * Keeps static tables of crafting stations, raw materials and texture-only tools built from the
 * catalogue. From them it answers which bench an item crafts at, which raw material a station uses
 * and what fuel or ingredients it accepts. addTools and addMaterials collect pack declarations,
 * and index fills the station and pack-bench maps from the full entry list. registerTools and
 * registerRawMaterials then turn these into game items under the decocraft namespace.
 * registerRawMaterials reads STATIONS, so it must follow index to pick up the materials that
 * stations name. Until index runs, the lookups give their fallback answers.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.items.ToolModelSwitch;
import com.lanvorio.mods.Mods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Decocraft stations (benches and decomposers), their raw materials and the texture-only tools,
 * indexed by {@code "pack"} so each pack's decorations craft at its own bench.
 *
 * <p>A station is identified by {@link #idOf}. The shared {@value #BASE} bench is the fallback for
 * every pack that has no bench of its own.</p>
 */
public final class DecoBenches {

    private DecoBenches() {
    }

    /**
     * Each pack's own bench id (pack &rarr; the bench id), built by index (first wins; the shared bench is not listed)
     */
    private static final Map<String, String> PACK_BENCH = new HashMap<>();

    /**
     * Station id &rarr; the station catalogue entry (benches + decomposers), populated by {@link #index}; drives fuel, ingredients, raw materials and GUI
     */
    private static final Map<String, JsonContainer.Entry> STATIONS = new HashMap<>();

    /**
     * Each pack's texture-only tools (pack &rarr; their switch keys)
     */
    private static final Map<String, java.util.Set<String>> PACK_TOOL = new HashMap<>();

    /**
     * Texture-only tools by id, in declaration order
     */
    private static final Map<String, JsonContainer.Tool> TOOLS = new java.util.LinkedHashMap<>();

    /**
     * Registered tool items by tool id
     */
    public static final Map<String, net.minecraft.world.item.Item> TOOL_ITEMS = new java.util.LinkedHashMap<>();

    public static final Map<String, net.minecraft.world.item.Item> BLOCK_TOOL_ITEMS = new java.util.LinkedHashMap<>();

    /**
     * Adds a pack's texture-only tools; the first tool of an id wins and {@code decobrush} is reserved.
     */
    public static void addTools(String pack, JsonContainer.Tool[] tools) {
        for (var t : tools) {
            // Null and empty ids are skipped, and decobrush is excluded because blockTool always
            // maps that id to BRUSH.
            if (t != null && t.id != null && !t.id.isEmpty() && !t.id.equals("decobrush")) {
                t.pack = pack;
                // A later pack declaring the same id does not replace the first tool, and its
                // switch key is recorded only when the tool itself was stored.
                if (TOOLS.putIfAbsent(t.id, t) == null) {
                    PACK_TOOL.computeIfAbsent(pack, k -> new java.util.HashSet<>())
                            .add(t.switchKey());
                }
            }
        }
    }

    /**
     * The tool behind a block id: the brush for {@code decobrush}, else the texture-only tool of that id.
     */
    @org.jetbrains.annotations.Nullable
    public static JsonContainer.Tool blockTool(String blockId) {
        // BRUSH is built in and is not stored in TOOLS, so it is returned by this name check
        // alone.
        if ("decobrush".equals(blockId)) return BRUSH;
        return TOOLS.get(blockId);
    }

    /**
     * The texture-only {@link JsonContainer.Tool} that switches {@code switchKey} within {@code pack}, or
     * {@code null} when no tool of that pack carries the key.
     */
    @org.jetbrains.annotations.Nullable
    public static JsonContainer.Tool toolFor(@org.jetbrains.annotations.Nullable String pack, String switchKey) {
        if (pack == null) {
            return null;
        }
        // This is a linear scan in declaration order, and the first tool of the pack with a
        // matching switch key wins.
        for (JsonContainer.Tool t : TOOLS.values()) {
            if (pack.equals(t.pack) && t.switchKey().equals(switchKey)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The built-in brush tool.
     */
    private static final JsonContainer.Tool BRUSH;
    static {
        BRUSH = new JsonContainer.Tool();
        BRUSH.id = "decobrush";
    }

    /**
     * Raw material items by id, in registration order.
     */
    public static final Map<String, net.minecraft.world.item.Item> RAW_MATERIALS = new java.util.LinkedHashMap<>();

    /**
     * Declared raw materials by id; the first declaration of an id wins.
     */
    private static final Map<String, JsonContainer.Material> MATERIALS = new java.util.LinkedHashMap<>();

    /**
     * Registers one item per texture-only tool, skipping ids that already have an item or a deco block.
     */
    public static void registerTools() {
        for (var t : TOOLS.values()) {
            // Skipping ids that are already mapped makes repeated calls harmless, and it keeps a
            // tool from claiming the item id of a deco block of the same name.
            if (TOOL_ITEMS.containsKey(t.id) || ModuleBlocks.DECOBLOCKS.containsKey(t.id)) {
                continue;
            }
            var itemId = Identifier.fromNamespaceAndPath("decocraft", t.id);
            // Tools stack to one. The properties carry the same resource key the item is
            // registered under, and the tool receives its pack, switch key, sound, colour and
            // material.
            TOOL_ITEMS.put(t.id, Registry.register(BuiltInRegistries.ITEM, itemId,
                    new ToolModelSwitch(new Item.Properties().stacksTo(1)
                            .setId(ResourceKey.create(Registries.ITEM, itemId)), t.pack, t.switchKey(), t.sound,
                            t.crafting_color, t.material)));
        }
    }

    public static boolean toolWorksOn(@Nullable String toolPack, @Nullable JsonContainer.Entry entry) {
        // The one-argument form checks the default switch key tool_modelswitch.
        return toolWorksOn(toolPack, entry, "tool_modelswitch");
    }

    /**
     * Whether a tool of {@code toolPack} works on the entry: a pack tool only on its own pack, a pack-less
     * tool on every entry whose pack has no own tool for {@code switchKey}.
     */
    public static boolean toolWorksOn(@Nullable String toolPack, @Nullable JsonContainer.Entry entry, String switchKey) {
        String entryPack = entry == null ? null : entry.pack;
        if (toolPack == null) {
            // For example, a pack-less tool works on an entry of pack "garden" unless garden
            // declared its own tool for this switch key, and it always works on entries without a
            // pack.
            return entryPack == null || !PACK_TOOL.getOrDefault(entryPack, Set.of()).contains(switchKey);
        }
        // A pack tool never works on an entry of another pack or on one without a pack.
        return toolPack.equals(entryPack);
    }

    /**
     * Names of the registered tools, id &rarr; name.
     */
    public static Map<String, String> toolNames() {
        Map<String, String> names = new LinkedHashMap<>();
        for (var t : TOOLS.values()) {
            // Only tools that registerTools actually turned into items get a name, so skipped ids
            // are left out.
            if (t.name != null && TOOL_ITEMS.containsKey(t.id)) {
                names.put(t.id, t.name.trim());
            }
        }
        return names;
    }

    /**
     * Adds a pack's raw materials; a second declaration of an id is logged and left out.
     */
    public static void addMaterials(String pack, JsonContainer.Material[] materials) {
        for (var m : materials) {
            if (m == null || m.id == null || m.id.isBlank()) {
                continue;
            }
            // The id is trimmed before it is used as a key, so " oak" and "oak" count as the same
            // material.
            m.id = m.id.trim();
            m.pack = pack;
            // putIfAbsent returns the earlier material when the id is taken, and that earlier one
            // stays in the table.
            if (MATERIALS.putIfAbsent(m.id, m) != null) {
                com.lanvorio.decocraft.Decocraft.LOGGER.warn(
                        "Raw material {} is declared twice (the one of pack {} is left out)", m.id, pack);
            }
        }
    }

    /**
     * A raw material's catalogue entry by id, or {@code null} when it is not declared.
     */
    @Nullable
    public static JsonContainer.Material material(@Nullable String id) {
        return id == null ? null : MATERIALS.get(id);
    }

    /**
     * Every declared raw-material id, ordered like {@link #MATERIALS}.
     */
    public static java.util.Set<String> materialIds() {
        // The view is read-only but live, so materials added later show up in it.
        return java.util.Collections.unmodifiableSet(MATERIALS.keySet());
    }

    /**
     * An entry's station id: its {@link JsonContainer.Entry#decoref}, else its {@link JsonContainer.Entry#material}.
     */
    @Nullable
    public static String idOf(@Nullable JsonContainer.Entry e) {
        // decoref takes precedence, and material is used only when decoref is null.
        return e == null ? null : e.decoref != null ? e.decoref : e.material;
    }

    /**
     * A furniture bench (the "nature_bench" variant, or the master "decobench").
     */
    public static boolean isBench(JsonContainer.Entry e) {
        // An entry whose id is decobench counts as a bench whatever its type.
        return e != null && ("decobench".equals(e.type) || "nature_bench".equals(e.type) || "decobench".equals(idOf(e)));
    }

    /**
     * A deco-generator (the "sprouting_table" variant, or the master "decomposer").
     */
    public static boolean isDecomposer(JsonContainer.Entry e) {
        return e != null && ("decomposer".equals(e.type) || "sprouting_table".equals(e.type));
    }

    /**
     * Index the catalogue: every station (bench or decomposer) by id, and each pack's first own bench by pack.
     */
    public static void index(List<JsonContainer.Entry> entries) {
        // Both maps are cleared so that re-indexing replaces the previous catalogue instead of
        // merging into it.
        PACK_BENCH.clear();
        STATIONS.clear();
        for (var e : entries) {
            String id = idOf(e);
            if (id == null || !(isBench(e) || isDecomposer(e))) {
                continue;
            }
            // Later entries with the same station id overwrite earlier ones here, while pack
            // benches below keep the first.
            STATIONS.put(id, e);
            // The shared bench is never a pack's own bench. For example, a nature_bench
            // "garden_bench" of pack "garden" gives PACK_BENCH garden → garden_bench.
            if (isBench(e) && !"decobench".equals(id) && e.pack != null) {
                PACK_BENCH.putIfAbsent(e.pack, id);
            }
        }
        if (!PACK_BENCH.isEmpty()) {
            com.lanvorio.decocraft.Decocraft.LOGGER.info("Decocraft benches: {} (by pack)", PACK_BENCH);
        }
    }

    /**
     * Register one item per distinct raw-material id (the declared ones, then those the stations name).
     * The shared "raw_material" maps to {@link ModuleItems#RAW_MATERIAL}; an id that is already registered
     * is referenced, not re-registered.
     */
    public static void registerRawMaterials() {
        // Stations may name a raw_material that is not declared in the catalogue.
        List<String> ids = new ArrayList<>(MATERIALS.keySet());
        // Station-named materials are appended after the declared ones without duplicates, which
        // fixes the registration order.
        for (var s : STATIONS.values()) {
            if (s.raw_material != null && !ids.contains(s.raw_material)) {
                ids.add(s.raw_material);
            }
        }
        for (String id : ids) {
            // Ids that are already mapped are skipped, so a second call registers nothing new.
            if (id == null || id.isEmpty() || RAW_MATERIALS.containsKey(id)) {
                continue;
            }
            // The shared id never gets a new item. It is mapped to the existing shared item only
            // when that item is set.
            if (id.equals("raw_material")) {
                if (ModuleItems.RAW_MATERIAL != null) {
                    RAW_MATERIALS.put(id, ModuleItems.RAW_MATERIAL);
                }
                continue;
            }
            var itemId = Identifier.fromNamespaceAndPath("decocraft", id);
            // An id that is already in the item registry is referenced, because registering it
            // twice would fail.
            if (BuiltInRegistries.ITEM.containsKey(itemId)) {
                RAW_MATERIALS.put(id, BuiltInRegistries.ITEM.getValue(itemId));
            } else {
                RAW_MATERIALS.put(id, Registry.register(BuiltInRegistries.ITEM, itemId,
                        new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()
                                .setId(ResourceKey.create(Registries.ITEM, itemId)))));
            }
        }
    }

    /**
     * A station's entry by id, or {@code null} when the index knows no such station.
     */
    @Nullable
    public static JsonContainer.Entry station(@Nullable String decoref) {
        return decoref == null ? null : STATIONS.get(decoref);
    }

    /**
     * The bench id a pack's decorations craft at &mdash; its exclusive bench, else the shared one.
     */
    public static String benchOf(@Nullable JsonContainer.Entry entry) {
        // For example, an entry of pack "garden" gives garden_bench when garden has one, and
        // decobench otherwise. Entries without a pack always use decobench.
        return entry != null && entry.pack != null
                ? PACK_BENCH.getOrDefault(entry.pack, "decobench") : "decobench";
    }

    /**
     * The bench a held stack crafts at. A tool crafts at the bench of the pack it belongs to.
     */
    public static String benchOf(net.minecraft.world.item.ItemStack stack) {
        if (stack.getItem() instanceof com.lanvorio.decocraft.common.items.ToolModelSwitch t)
            return t.pack() == null ? BASE : PACK_BENCH.getOrDefault(t.pack(), "decobench");
        // Items that place no deco block give a null entry and so resolve to decobench.
        return benchOf(entryOf(stack.getItem()));
    }

    /**
     * Whether the item crafts at the given bench: raw materials craft at none; anything else only at the bench of its own pack.
     */
    public static boolean craftsAt(net.minecraft.world.item.ItemStack stack, String benchId) {
        // Raw materials are refused outright, even though benchOf would give them decobench.
        return !isRawMaterial(stack.getItem()) && benchOf(stack).equals(benchId);
    }

    /**
     * True for the predefined "raw_material" item or a station's own material item.
     */
    public static boolean isRawMaterial(net.minecraft.world.item.Item item) {
        // containsValue scans every registered raw material on each call.
        return item == ModuleItems.RAW_MATERIAL || RAW_MATERIALS.containsValue(item);
    }

    /**
     * The brush and the registered texture tools.
     */
    public static List<net.minecraft.world.item.Item> craftableTools() {
        List<net.minecraft.world.item.Item> tools = new ArrayList<>();
        // The brush is listed only when its item is set.
        if (ModuleItems.DECOBRUSH != null) {
            tools.add(ModuleItems.DECOBRUSH);
        }
        tools.addAll(TOOL_ITEMS.values());
        return tools;
    }

    /**
     * The catalogue entry an item places, or {@code null} for items that are not deco blocks (raw materials, tools).
     */
    @Nullable
    public static JsonContainer.Entry entryOf(net.minecraft.world.item.Item item) {
        // Only these two block classes carry a catalogue entry, so every other item gives null.
        if (item instanceof net.minecraft.world.item.BlockItem blockItem) {
            if (blockItem.getBlock() instanceof com.lanvorio.decocraft.common.blocks.DecocraftBlock deco) {
                return deco.meta;
            }
            if (blockItem.getBlock() instanceof com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock animated) {
                return animated.meta;
            }
        }
        return null;
    }

    /**
     * The raw material item of a station: its own, else the shared "raw_material".
     */
    public static net.minecraft.world.item.Item rawMaterial(@Nullable JsonContainer.Entry station) {
        if (station != null && station.raw_material != null) {
            // A station naming a material that never got an item falls back to the shared raw
            // material.
            return RAW_MATERIALS.getOrDefault(station.raw_material, ModuleItems.RAW_MATERIAL);
        }
        return ModuleItems.RAW_MATERIAL;
    }

    public static net.minecraft.world.item.Item rawMaterial(@Nullable String stationDecoref) {
        return rawMaterial(station(stationDecoref));
    }

    /**
     * Names of the registered raw materials, id &rarr; name: the declared names first, then the names the
     * stations give.
     */
    public static Map<String, String> rawMaterialNames() {
        Map<String, String> names = new LinkedHashMap<>();
        for (var m : MATERIALS.values()) {
            // Declared names go in first, and station names only fill ids still missing because of
            // putIfAbsent.
            if (m.name != null && !m.name.isBlank() && RAW_MATERIALS.containsKey(m.id))
                names.put(m.id, m.name.trim());
        }
        for (var s : STATIONS.values()) {
            if (s.raw_material != null && s.raw_material_name != null && RAW_MATERIALS.containsKey(s.raw_material))
                names.putIfAbsent(s.raw_material, s.raw_material_name.trim());
        }
        return names;
    }

    /**
     * Whether a stack satisfies an ingredient key: "#namespace:tag" or "namespace:item".
     */
    public static boolean matches(net.minecraft.world.item.ItemStack stack, String key) {
        if (stack.isEmpty() || key == null || key.isEmpty()) {
            return false;
        }
        if (key.startsWith("#")) {
            // "#minecraft:logs" becomes the item tag minecraft:logs. A key that fails to parse
            // never matches.
            var tag = Identifier.tryParse(key.substring(1));
            return tag != null && stack.is(net.minecraft.tags.TagKey.create(Registries.ITEM, tag));
        }
        var id = Identifier.tryParse(key);
        // The key must name exactly the stack's item, compared by identity.
        return id != null && BuiltInRegistries.ITEM.getValue(id) == stack.getItem()
                && stack.getItem() != net.minecraft.world.item.Items.AIR;
    }

    /**
     * The station's non-empty list, else the base decomposer's; null when neither carries one.
     */
    @Nullable
    private static Map<String, Integer> listOf(@Nullable String stationId, boolean fuel) {
        // A null or unknown station id gives no entry here and falls through to the base
        // decomposer.
        var own = STATIONS.get(stationId);
        var map = own == null ? null : (fuel ? own.fuel : own.ingredients);
        // An empty map counts as absent, so a station declaring an empty fuel list uses the base
        // decomposer's list.
        if (map != null && !map.isEmpty()) {
            return map;
        }
        var base = station(BASE_DECOMPOSER);
        map = base == null ? null : (fuel ? base.fuel : base.ingredients);
        return map == null || map.isEmpty() ? null : map;
    }

    /**
     * The burn time {@code stack} gets in this station, -1 when there is no fuel list at all, 0 when the stack is not listed.
     */
    public static int fuelBurnTime(@Nullable String stationId, net.minecraft.world.item.ItemStack stack) {
        var fuel = listOf(stationId, true);
        if (fuel == null) {
            return -1;
        }
        for (var e : fuel.entrySet()) {
            if (matches(stack, e.getKey())) {
                // The first matching key in the map's iteration order decides the value. A null
                // value gives 0, and a negative one such as -5 is clamped to 0.
                return e.getValue() == null ? 0 : Math.max(0, e.getValue());
            }
        }
        return 0;
    }

    /**
     * The ingredients a station works with: the same fallback as {@link #fuelBurnTime(String, ItemStack)},
     * else {@link Mods#DECOMPOSER_INGREDIENTS}.
     */
    public static java.util.Map<String, Integer> ingredients(@Nullable String stationId) {
        var list = listOf(stationId, false);
        // When neither the station nor the base decomposer lists ingredients, the shared defaults
        // apply.
        return list != null ? list : Mods.DECOMPOSER_INGREDIENTS;
    }

    /**
     * Whether a station decomposes deco blocks; true unless the station says otherwise.
     */
    public static boolean decomposesDeco(@Nullable String stationId) {
        var station = STATIONS.get(stationId);
        // A missing station or an unset flag gives true, and only an explicit false turns
        // decomposing off.
        return station == null || station.decompose_deco == null || station.decompose_deco;
    }

    /**
     * A station's declared GUI, or {@code fallback} when it declares none.
     */
    public static String gui(@Nullable String stationDecoref, String fallback) {
        var station = STATIONS.get(stationDecoref);
        // An empty gui string is treated like a missing one.
        return station != null && station.gui != null && !station.gui.isEmpty() ? station.gui : fallback;
    }

    /**
     * The shared bench id.
     */
    public static final String BASE = "decobench";

    /**
     * The base decomposer id.
     */
    public static final String BASE_DECOMPOSER = "decomposer";
}
