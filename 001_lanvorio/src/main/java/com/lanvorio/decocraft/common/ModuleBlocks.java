/*
 * Builds every catalogue block at startup and registers the blocks and their items. During the
 * block phase, initialize reads the catalogue JSON files named by decocraft.json and gives hidden
 * states the drop of their visible base. It then loads each named Blockbench model into a shared
 * cache in parallel batches, warms hitboxes, and creates one block per entry, picking the class
 * from the entry's fields. The static maps and arrays it fills (blocks by id, models, entries, tab
 * groups, block-entity lists) are read later by registerBlockItems and registerChainItems in the
 * item phase, so initialize must run first. Model names joined with '+' or carrying '@' are
 * assembled in memory from their parts.
 */
package com.lanvorio.decocraft.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecoConnectingBlock;
import com.lanvorio.decocraft.common.blocks.DecoDamage;
import com.lanvorio.decocraft.common.blocks.DecoFillerBlock;
import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.common.blocks.DecoLight;
import com.lanvorio.decocraft.common.blocks.DecoSeatBlock;
import com.lanvorio.decocraft.common.blocks.DecoStorageBlock;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.blocks.DecoWaterBlock;
import com.lanvorio.decocraft.common.blocks.DecobenchBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.DecomposerBlock;
import com.lanvorio.decocraft.common.blocks.GrowableBlock;
import com.lanvorio.decocraft.common.blocks.MirrorBlock;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.common.items.DecoBlueprintItem;
import com.lanvorio.decocraft.common.items.DecoToolBlockItem;
import com.lanvorio.decocraft.common.properties.ConnectRules;
import com.lanvorio.decocraft.common.properties.ConnectShapes;
import com.lanvorio.decocraft.common.vehicles.VehicleKinds;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoader;
import com.lanvorio.decocraft.models.bbmodel.HitBoxCache;
import com.lanvorio.decocraft.utils.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.CRC32C;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

public class ModuleBlocks {

	/**
	 * One shared Gson. It turns scripts into JSON trees for link scanning and compares two entries
	 * by their serialised text.
	 */
	private static final Gson SAME = new Gson();

	/**
	 * Keyed by the entry's unique id, which is its decoref or else its material. Only blocks that
	 * were created and are not air land here, and registerBlockItems makes one item for each.
	 */
	public static Map<String, Block> DECOBLOCKS = Collections
			.synchronizedMap(new HashMap<String, Block>());

	/**
	 * The same blocks as DECOBLOCKS, held as a list in the order they were registered.
	 */
	public static final List<Block> DECOBLOCKS_TABS = new ArrayList<>();
	/**
	 * Tab name to the blocks of visible entries, filled from each entry's tabList; a block named
	 * in several tabs appears in each list.
	 */
	public static final Map<String, List<Block>> BLOCKS_PER_GROUP = Collections
			.synchronizedMap(new HashMap<String, List<Block>>());
	/**
	 * Tab name to items; in this class only chain items are added.
	 */
	public static final Map<String, List<Item>> ITEMS_PER_GROUP = Collections
			.synchronizedMap(new HashMap<String, List<Item>>());

	// Blocks that need TEs (to be populated during block registration)
	public static Block[] SCRIPT_FLIPBOOK_TE_NEEDED = new Block[0];
	/**
	 * Each array stays empty until loadBlocksFromResources replaces it from the matching list
	 * below. A block enters at most one list through the classification chain, and a
	 * mirror-flagged block may also enter the script list.
	 */
	public static Block[] ANIMATED_TE_NEEDED = new Block[0];
	public static Block[] JUKEBOX_TE_NEEDED = new Block[0];
	public static Block[] STORAGE_TE_NEEDED = new Block[0];
	public static Block[] DECOBENCH_TE_NEEDED = new Block[0];
	public static Block[] DECOMPOSER_TE_NEEDED = new Block[0];
	public static Block[] GROWABLE_TE_NEEDED = new Block[0];
	public static Block[] MIRROR_TE_NEEDED = new Block[0];

	// Dynamic mappings
	public static Map<String, BBModel> MAT_TO_BB_MODEL = Collections.synchronizedMap(new HashMap<String, BBModel>());
	/**
	 * Entry by unique id. Chain entries are stored twice, under their id and under id plus
	 * "_chain".
	 */
	public static Map<String, JsonContainer.Entry> MAT_TO_ENTRY = Collections
			.synchronizedMap(new HashMap<String, JsonContainer.Entry>());
	/**
	 * Material name to unique id; entries with legacy_lit_of set never write here, so a material
	 * keeps pointing at its own block.
	 */
	public static Map<String, String> MATERIAL_TO_DECOREF = Collections.synchronizedMap(new HashMap<String, String>());

	/** The filler block registered alongside the dynamic blocks. */
	public static Block FILLER;

	/** The roof variant of the filler block. */
	public static Block ROOF_FILLER;

	// Thread-safe caches for concurrent operations
	private static final ConcurrentHashMap<String, BBModel> MODEL_CACHE = new ConcurrentHashMap<>();
	private static final int BATCH_SIZE = 50; // Process models in batches of 50

	// Temporary lists during registration
	private static List<Block> scriptTeNeeded = new ArrayList<>();
	private static List<Block> animatedTeNeeded = new ArrayList<>();
	private static List<Block> jukeboxTeNeeded = new ArrayList<>();
	private static List<Block> storageTeNeeded = new ArrayList<>();
	private static List<Block> decobenchTeNeeded = new ArrayList<>();
	private static List<Block> decomposerTeNeeded = new ArrayList<>();
	private static List<Block> growableTeNeeded = new ArrayList<>();
	private static List<Block> mirrorTeNeeded = new ArrayList<>();

	/**
	 * Set once, so a second initialize call, for example from a later RegisterEvent, returns
	 * without parsing again.
	 */
	private static boolean initialized = false;
	/**
	 * Non-null only while initialize runs. Registration code that finds it null creates blocks but
	 * cannot register them.
	 */
	private static net.neoforged.neoforge.registries.RegisterEvent currentRegisterEvent = null;

	/**
	 * Initialize the module - parse JSON, load models, create definitions.
	 */
	public static void initialize(RegisterEvent event) {
		// The flag is set before the work, so a load that throws is not retried on a later call.
		if (initialized)
			return;
		initialized = true;
		currentRegisterEvent = event;

		// Initialize dynamic blocks
		registerDynamicBlocks();

		// Cleared so no later call can register into an event whose phase has ended.
		currentRegisterEvent = null;
	}

	/**
	 * Register BlockItem for each Block in the RegisterEvent phase.
	 */
	public static void registerBlockItems(net.neoforged.neoforge.registries.RegisterEvent event) {
		int registered = 0;
		int skipped = 0;
		// Depends on initialize having run; with DECOBLOCKS still empty no item is registered.
		for (Map.Entry<String, Block> entry : DECOBLOCKS.entrySet()) {
			String uniqueId = entry.getKey();
			Block block = entry.getValue();
			// Only DecocraftBlock instances carry meta, so any other block in the map always gets
			// an item.
			if (block instanceof DecocraftBlock decoBlock && decoBlock.meta.hidden) {
				skipped++;
				continue; // Hidden blocks don't get items
			}
			try {
				Identifier itemId = Identifier.fromNamespaceAndPath("decocraft", uniqueId);
				ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, itemId);

				// Tool blocks get a tool item, blueprint entries a blueprint item.
				var tool = DecoBenches.blockTool(uniqueId);
				var properties = new Item.Properties().setId(itemKey);
				var blueprintEntry = MAT_TO_ENTRY.get(uniqueId);
				String blueprint = blueprintEntry != null ? blueprintEntry.blueprint : null;
				BlockItem blockItem;
				// A tool block wins over a blueprint, so an entry that is both gets
				// DecoToolBlockItem. A blueprint that is blank counts as none and yields a plain
				// DecoBlockItem.
				if (tool != null) {
					blockItem = new DecoToolBlockItem(block, properties, tool);
				} else if (blueprint != null && !blueprint.isBlank()) {
					blockItem = new DecoBlueprintItem(block, properties, blueprint.trim());
				} else {
					blockItem = new DecoBlockItem(block, properties);
				}

				// The supplier hands back the item already built, so the registry receives the
				// same instance that is stored in BLOCK_TOOL_ITEMS below.
				event.register(Registries.ITEM, itemId, () -> blockItem);

				// Old ids named in replaces are aliased to this id in the block and
				// item registries.
				if (blueprintEntry != null && blueprintEntry.replaces != null) {
					// Each old id is trimmed and pointed at this id in both registries. For
					// example, replaces ["old_lamp"] maps decocraft:old_lamp to this entry's id,
					// so saved data using the old id resolves here.
					for (String old : blueprintEntry.replaces) {
						Identifier from = Identifier.fromNamespaceAndPath("decocraft", old.trim());
						BuiltInRegistries.BLOCK.addAlias(from, itemId);
						BuiltInRegistries.ITEM.addAlias(from, itemId);
					}
				}

				if (tool != null) {
					DecoBenches.BLOCK_TOOL_ITEMS.put(uniqueId, blockItem);
				}
				registered++;
			} catch (Exception e) {
				// The catch covers one entry at a time, so a single failing item is logged and the
				// loop moves on to the rest.
				Decocraft.LOGGER.error("Failed to register BlockItem for {}: {}", uniqueId, e.getMessage());
			}
		}
	}

	/**
	 * Fills the loot field of hidden entries so they drop a visible block. It writes into the same
	 * entry objects that blocks are later built from, so it must run before registration.
	 */
	private static void baseStates(List<JsonContainer.Entry> entries) {
		// Index entries by their id.
		Map<String, JsonContainer.Entry> byRef = new HashMap<>();
		for (JsonContainer.Entry e : entries) {
			if (e != null) {
				// When two entries share an id, the first one in list order is the one indexed.
				byRef.putIfAbsent(e.decoref != null ? e.decoref : e.material, e);
			}
		}

		// Walk out from each visible entry through its links; a hidden entry reached
		// this way drops the visible base unless it has loot of its own.
		int given = 0;
		// Breadth-first walk from each visible base. seen is kept per base, so a link cycle ends
		// the walk instead of looping.
		for (JsonContainer.Entry base : entries) {
			if (base == null || base.hidden) {
				continue;
			}
			String baseRef = base.decoref != null ? base.decoref : base.material;
			ArrayDeque<JsonContainer.Entry> todo = new ArrayDeque<>(List.of(base));
			Set<String> seen = new HashSet<>(List.of(baseRef));
			while (!todo.isEmpty()) {
				JsonContainer.Entry at = todo.poll();
				for (String link : links(at)) {
					JsonContainer.Entry next = byRef.get(link);
					// The walk stops at a missing id, at a visible entry (which has its own base)
					// or at an id already visited from this base.
					if (next == null || !next.hidden || !seen.add(link)) {
						continue;
					}
					// For example, visible "lamp" with water_form "lamp_water" gives a hidden,
					// lootless lamp_water the loot "lamp". Once set, loot is no longer empty, so a
					// later base reaching the same entry leaves it alone.
					if (next.loot == null || next.loot.isEmpty()) {
						next.loot = baseRef;
						given++;
					}
					// A hidden entry that already had loot keeps it, but is still walked, so
					// entries further along its links get this base.
					todo.add(next);
				}
			}
		}

		// A hidden "_open" entry without loot drops its visible closed form.
		for (JsonContainer.Entry e : entries) {
			// Runs after the walk, so it only touches "_open" entries the walk left without loot.
			String ref = e == null ? null : e.decoref != null ? e.decoref : e.material;
			if (ref == null || !e.hidden || (e.loot != null && !e.loot.isEmpty()) || !ref.endsWith("_open")) {
				continue;
			}
			// Strips the suffix: "door_open" looks up "door", and the loot is set only when that
			// entry exists and is visible.
			JsonContainer.Entry closed = byRef.get(ref.substring(0, ref.length() - "_open".length()));
			if (closed != null && !closed.hidden) {
				e.loot = closed.decoref != null ? closed.decoref : closed.material;
				given++;
			}
		}
		if (given > 0) {
			Decocraft.LOGGER.info("{} hidden states drop their base block", given);
		}
	}

	/** What an entry links to: its water form, and whatever links its script names. */
	private static List<String> links(JsonContainer.Entry e) {
		// Only links that are non-empty strings are collected; the walk in baseStates resolves
		// each one through its id index.
		List<String> out = new ArrayList<>();
		if (e.water_form != null && !e.water_form.isEmpty()) {
			out.add(e.water_form);
		}
		if (e.script != null) {
			// Serialising the script into a tree lets collectLinks walk every nested field without
			// knowing the script's structure.
			collectLinks(SAME.toJsonTree(e.script), out);
		}
		return out;
	}

	// Collects every "link" value in a script, skipping model switches.
	private static void collectLinks(JsonElement el, List<String> out) {
		// Recurses through objects and arrays and collects each primitive "link" value. For
		// example, {"on_use":{"link":"lamp_on"}} adds "lamp_on", and anything inside a
		// model-switch key is ignored.
		if (el.isJsonObject()) {
			for (Map.Entry<String, JsonElement> member : el.getAsJsonObject().entrySet()) {
				// The whole subtree under a model-switch key is skipped, so links inside it never
				// pass on a base's drop.
				if ("tool_modelswitch".equals(member.getKey()) || "modelswitches".equals(member.getKey())) {
					continue;
				}
				// A "link" whose value is an object or array is not taken as an id; the loop
				// recurses into it instead.
				if ("link".equals(member.getKey()) && member.getValue().isJsonPrimitive()) {
					out.add(member.getValue().getAsString());
					continue;
				}
				collectLinks(member.getValue(), out);
			}
		} else if (el.isJsonArray()) {
			for (JsonElement x : el.getAsJsonArray()) {
				collectLinks(x, out);
			}
		}
	}

	// Load dynamic blocks from centralized registry
	private static void registerDynamicBlocks() {

		// A failure here is only logged, and initialize still clears the event, so registration
		// carries on with whatever was already registered.
		try {
			loadBlocksFromResources();
		} catch (Exception e) {
			Decocraft.LOGGER.error("Failed to load dynamic blocks: {}", e.getMessage(), e);
		}
	}

	/**
	 * Load all blocks from centralized registry into memory.
	 */
	private static void loadBlocksFromResources() {

		// Load all blocks from centralized registry (decocraft.json is source of
		// truth)
		List<JsonContainer.Entry> blockEntries = loadFromCentralizedRegistry();

		// Index bench data and give hidden states their base block's drop
		DecoBenches.index(blockEntries);
		// DecoBenches.index sees the entries before any loot is filled in by baseStates.
		baseStates(blockEntries);
		// The clock starts after catalogue parsing, so the logged time covers model loading,
		// hitboxes and block creation only.
		long startTime = System.currentTimeMillis();

		// Load models in parallel batches
		loadModelsInBatches(blockEntries);
		long discoveryTime = System.currentTimeMillis();

		// Parse every hitbox off the server thread, now all models are cached.
		prewarmHitBoxes(blockEntries);

		// Register blocks (now that all BBModels are cached)
		for (JsonContainer.Entry entry : blockEntries) {
			// MODEL_CACHE is complete at this point; an entry whose model failed to load logs an
			// error and is skipped.
			registerDynamicBlockWithCachedModel(entry);
		}

		// Update arrays for BlockEntity registration
		SCRIPT_FLIPBOOK_TE_NEEDED = scriptTeNeeded.toArray(new Block[0]);
		ANIMATED_TE_NEEDED = animatedTeNeeded.toArray(new Block[0]);
		JUKEBOX_TE_NEEDED = jukeboxTeNeeded.toArray(new Block[0]);
		STORAGE_TE_NEEDED = storageTeNeeded.toArray(new Block[0]);
		DECOBENCH_TE_NEEDED = decobenchTeNeeded.toArray(new Block[0]);
		DECOMPOSER_TE_NEEDED = decomposerTeNeeded.toArray(new Block[0]);
		GROWABLE_TE_NEEDED = growableTeNeeded.toArray(new Block[0]);
		MIRROR_TE_NEEDED = mirrorTeNeeded.toArray(new Block[0]);

		// Add the filler blocks
		Identifier fillerId = Identifier.fromNamespaceAndPath("decocraft", "filler");
		// Both filler blocks are created on every run, even when there is no event to register
		// them with.
		Block filler = new DecoFillerBlock(ResourceKey.create(Registries.BLOCK, fillerId));

		Identifier roofFillerId = Identifier.fromNamespaceAndPath("decocraft", "roof_filler");
		// The second argument marks the roof variant, which the field notes describe.
		Block roofFiller = new DecoFillerBlock(ResourceKey.create(Registries.BLOCK, roofFillerId), true);

		// Without an event the fillers are never registered, and FILLER and ROOF_FILLER stay null.
		if (currentRegisterEvent != null) {
			currentRegisterEvent.register(Registries.BLOCK, fillerId, () -> filler);
			FILLER = filler;

			currentRegisterEvent.register(Registries.BLOCK, roofFillerId, () -> roofFiller);
			ROOF_FILLER = roofFiller;
		}

		long totalTime = System.currentTimeMillis();

		// Saved after both the prewarm pass and block creation have had a chance to fill the
		// cache.
		HitBoxCache.save();
		Decocraft.LOGGER.info("Block registration complete - {} blocks registered in {}ms",
				DECOBLOCKS.size(), totalTime - startTime);
	}

	/**
	 * Fill the hitbox cache before its first use.
	 */
	private static void prewarmHitBoxes(List<JsonContainer.Entry> entries) {
		// Parses hitboxes in parallel before any block asks for them. It runs only for entries
		// whose model is already in MODEL_CACHE.
		long start = System.currentTimeMillis();

		// Loaded before any parse here; the matching save happens at the end of
		// loadBlocksFromResources.
		HitBoxCache.load();

		// One parse per model, scale and whether the model turns.
		Map<String, JsonContainer.Entry> unique = new LinkedHashMap<>();
		// Entries with their own shape, chain entries and entries whose model failed to load are
		// left out. A scale of 0 is keyed as 1.0, so scale 0 and scale 1 share one parse, while
		// turning entries get a separate key ending in "_turned".
		for (JsonContainer.Entry entry : entries) {
			if (entry != null && entry.model != null && entry.shape == null
					&& !"chain".equals(entry.type)
					&& MODEL_CACHE.get(entry.model) != null) {
				String key = entry.model + "_" + (entry.scale != 0.0f ? entry.scale : 1.0f) + "_"
						+ entry.shape + (turns(entry) ? "_turned" : "");
				unique.putIfAbsent(key, entry);
			}
		}

		// Shared by both parallel passes, hence atomic. Only the first failure is logged with its
		// stack trace; the total appears in the summary line.
		AtomicInteger failed = new AtomicInteger();

		// One joining entry per model, scale and orientation.
		Map<String, JsonContainer.Entry> joining = new LinkedHashMap<>();
		for (JsonContainer.Entry entry : entries) {
			if (entry != null && entry.connects != null && entry.model != null && entry.shape == null
					&& MODEL_CACHE.get(entry.model) != null) {
				// This key uses the raw scale, without mapping 0 to 1, plus the vertical flag, so
				// horizontal and vertical joins of one model are warmed separately.
				joining.putIfAbsent(entry.model + "_" + entry.scale + "_" + DecoConnectingBlock.isVertical(entry),
						entry);
			}
		}
		// Runs on the common fork-join pool; each entry's parse is independent, and failures are
		// counted rather than thrown.
		joining.values().parallelStream().forEach(entry -> {
			try {
				DecoConnectingBlock.prewarm(entry, MODEL_CACHE.get(entry.model));
			} catch (RuntimeException e) {
				if (failed.getAndIncrement() == 0) {
					Decocraft.LOGGER.warn("First join hitbox failure ({}):", entry.decoref, e);
				}
			}
		});

		// A turning model also warms its rotated footprints.
		unique.values().parallelStream().forEach(entry -> {
			try {
				// A null or empty result skips the rotation step, but the pick boxes are still
				// warmed.
				VoxelShape[] shapes = DecocraftBlock.parseHitBox(entry, MODEL_CACHE.get(entry.model));
				DecocraftBlock.prewarmPickBoxes(entry, MODEL_CACHE.get(entry.model));
				if (shapes != null && shapes.length > 0 && turns(entry)) {
					// Steps 0, 2, 4 and 6 times 45 give 0, 90, 180 and 270 degrees, applied to the
					// first shape only.
					for (int step = 0; step < 8; step += 2) {
						DecoFootprint.rotated(shapes[0], step * 45.0f);
					}
				}
			} catch (RuntimeException e) {
				if (failed.getAndIncrement() == 0) {
					Decocraft.LOGGER.warn("First hitbox failure ({}):", entry.decoref, e);
				}
			}
		});

		Decocraft.LOGGER.info("Hitboxes parsed in {}ms ({} models, {} failed; boxes {})",
				System.currentTimeMillis() - start, unique.size(), failed.get(), HitBoxCache.summary());
	}

	// Whether the entry's model can turn, so its hitbox needs rotated forms.
	private static boolean turns(JsonContainer.Entry entry) {
		// Rotatable entries and the animated and vehicle types count as turning; this test decides
		// both the "_turned" key and the rotated warm-up.
		return entry.rotatable || "animated".equals(entry.type) || "vehicle".equals(entry.type);
	}

	/**
	 * Load all block entries from centralized decocraft.json registry.
	 */
	private static List<JsonContainer.Entry> loadFromCentralizedRegistry() {
		// Entries from every catalogue file, bench copies first, in the order the files are read.
		List<JsonContainer.Entry> entries = new ArrayList<>();
		// Collected while reading and handed to readBoundingBoxes only after all files are read.
		List<JsonContainer.Entry> boundingBoxes = new ArrayList<>();

		try {
			String registryPath = "assets/decocraft/decocraft.json";
			// The registry's list of catalogue files.
			String[] paths = JsonParser.parseFiles(registryPath);
			// With no file list, this returns an empty list straight away and readBoundingBoxes is
			// never reached.
			if (paths == null)
				return entries;

			// Each copy of the bench catalogue; a named pack is remembered for its root
			// so other files from that root take the same pack.
			Map<String, String> packOfRoot = new HashMap<>();
			String benchesPath = "assets/decocraft/decobenches.json";
			// Every copy of decobenches.json found across resource roots is read, not just the
			// preferred one.
			for (JsonParser.Copy found : JsonParser.parseDecocraftCopies(benchesPath)) {
				JsonContainer copy = found.container();
				boolean named = copy.pack != null && !copy.pack.isBlank();
				// An unnamed copy falls back to the pack "decobenches"; only named copies are
				// remembered against their root.
				String pack = named ? copy.pack.trim() : "decobenches";
				if (named) {
					packOfRoot.put(JsonParser.rootOf(found.url(), benchesPath), pack);
				}
				if (copy.models != null) {
					for (JsonContainer.Entry model : copy.models) {
						// An entry that already names its own pack keeps it; only entries without
						// one take the file's pack.
						if (model != null && model.pack == null) {
							model.pack = pack;
						}
					}
					entries.addAll(Arrays.asList(copy.models));
				}
				if (copy.bounding_boxes != null)
					boundingBoxes.addAll(Arrays.asList(copy.bounding_boxes));
				if (copy.tools != null)
					DecoBenches.addTools(pack, copy.tools);
				if (copy.materials != null)
					DecoBenches.addMaterials(pack, copy.materials);
			}
			// Load vehicles.json before the other files.
			for (String path : paths) {
				if (path.equals("vehicles.json")) {
					VehicleKinds.load("assets/decocraft/" + path);
				}
			}
			for (String path : paths) {
				// presets.json is not read by this loop.
				if (path.equals("vehicles.json") || path.equals("presets.json")) {
					continue;
				}
				if (path.equals("groups.json")) {
					try {
						String fullPath = "assets/decocraft/" + path;
						Map<String, Map<String, String>> groups = JsonParser.parseGroups(fullPath);
						GroupSelector.loadGroups(groups);
					} catch (Exception e) {
						Decocraft.LOGGER.error("Failed to load groups file: {} - {}", path, e.getMessage(), e);
					}
				} else if (path.equals("decobenches.json")) {
					// Already loaded above.
					continue;
				} else {
					// Try to load any other JSON files as registry entries
					try {
						String fullPath = "assets/decocraft/" + path;
						JsonContainer container = JsonParser.parseDecocraft(fullPath);
						if (container != null) {
							// The pack defaults to the file name without ".json", so
							// "furniture.json" gives "furniture". A pack field in the file
							// overrides that name.
							String pack = path.endsWith(".json") ? path.substring(0, path.length() - 5) : path;
							if (container.pack != null && !container.pack.isBlank()) {
								pack = container.pack.trim();
							} else {
								// With no pack in the file, a pack named by a bench copy from the
								// same resource root is used instead.
								URL found = JsonParser.preferredUrl(fullPath);
								String named = found == null ? null
										: packOfRoot.get(JsonParser.rootOf(found, fullPath));
								if (named != null) {
									pack = named;
								}
							}
							if (container.models != null) {
								for (JsonContainer.Entry model : container.models) {
									if (model != null && model.pack == null) {
										model.pack = pack;
									}
								}
								entries.addAll(Arrays.asList(container.models));
							}
							if (container.bounding_boxes != null)
								boundingBoxes.addAll(Arrays.asList(container.bounding_boxes));
							if (container.tools != null)
								DecoBenches.addTools(pack, container.tools);
							if (container.materials != null)
								DecoBenches.addMaterials(pack, container.materials);
						} else {
							// A null container is taken as an optional file that is absent, so it
							// is logged only at debug level.
							Decocraft.LOGGER.debug("Skipping missing optional file: {}", path);
						}
					} catch (Exception e) {
						// Each file has its own catch, so one bad file leaves the others loaded.
						Decocraft.LOGGER.error("Failed to load JSON file: {} - {}", path, e.getMessage(), e);
					}
				}
			}

		} catch (Exception e) {
			// An outer failure keeps the entries gathered so far, and bounding boxes are still
			// read below.
			Decocraft.LOGGER.error("Failed to load centralized registry: {}", e.getMessage(), e);
		}

		// Load bounding boxes separately
		readBoundingBoxes(boundingBoxes);

		return entries;
	}

	/**
	 * Load models in parallel batches for better performance.
	 */
	private static void loadModelsInBatches(List<JsonContainer.Entry> blockEntries) {
		// Collect unique model names (excluding chain pieces)
		Set<String> uniqueModels = blockEntries.stream()
				.filter(entry -> !"chain".equals(entry.type))
				.map(entry -> entry.model)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		// Add models named by connect shapes and connect rules
		for (JsonContainer.Entry entry : blockEntries) {
			// Models named by connect shapes and rules are added for every entry, chain entries
			// included.
			if (ConnectShapes.has(entry)) {
				uniqueModels.addAll(ConnectShapes.models(entry));
			}

			uniqueModels.addAll(ConnectRules.models(entry));
		}

		// Copied into a list so that subList can split it into batches.
		List<String> modelNames = new ArrayList<>(uniqueModels);

		// Process models in batches
		for (int i = 0; i < modelNames.size(); i += BATCH_SIZE) {
			// For example, 120 models give the batches 0–49, 50–99 and 100–119, each finished
			// before the next starts.
			int endIndex = Math.min(i + BATCH_SIZE, modelNames.size());
			List<String> batch = modelNames.subList(i, endIndex);

			// Parallel processing within each batch
			List<CompletableFuture<Void>> batchFutures = batch.stream()
					.map(modelName -> CompletableFuture.runAsync(() -> {
						try {
							BBModel model = loadBBModelFromFile(modelName);
							if (model != null) {
								// A null model is never cached, so later lookups for that name
								// miss and the entry is skipped.
								MODEL_CACHE.put(modelName, model);
							}
						} catch (Exception e) {
							Decocraft.LOGGER.error("Failed to load model {} in batch: {}",
									modelName, e.getMessage());
						}
					}, ForkJoinPool.commonPool()))
					.collect(Collectors.toList());

			// Wait for batch completion before starting next batch
			CompletableFuture<Void> batchCompletion = CompletableFuture
					.allOf(batchFutures.toArray(new CompletableFuture[0]));
			try {
				// Each task catches its own exceptions, so join mainly serves to wait for the
				// whole batch to finish.
				batchCompletion.join(); // Wait for batch completion
			} catch (Exception e) {
				Decocraft.LOGGER.error("Error completing model loading batch: {}", e.getMessage());
			}
		}
	}

	/**
	 * Register a single dynamic block entry with cached model.
	 */
	private static void registerDynamicBlockWithCachedModel(JsonContainer.Entry entry) {
		try {
			// Entries without a material are dropped before anything else, even if they have a
			// decoref.
			if (entry == null || entry.material == null || entry.material.trim().isEmpty()) {
				return; // Skip null entries or entries with null/empty material names
			}

			// Handle chain entries - register chain type manually
			if ("chain".equals(entry.type)) {
				// A chain entry builds no block; it goes through registerChainType, which queues
				// an item for it.
				registerChainType(entry);
				return;
			}

			// Get pre-loaded cached model (should already exist)
			BBModel model = MODEL_CACHE.get(entry.model);
			if (model == null) {
				Decocraft.LOGGER.error("Model not found in cache: {} for entry: {}", entry.model, entry.material);
				return;
			}
			String uniqueId = entry.decoref != null ? entry.decoref : entry.material;
			if (uniqueId == null || uniqueId.trim().isEmpty()) {
				return; // Skip entries with null/empty unique ID
			}

			// Both the bare and the namespaced air id are refused.
			if ("air".equals(uniqueId) || "minecraft:air".equals(uniqueId)) {
				return; // Skip air
			}

			// Copy top-level script.light to entry.lighting if present
			if (entry.script != null && entry.script.light > 0) {
				// Only a positive script light replaces lighting; 0 leaves the entry's own value.
				entry.lighting = entry.script.light;
			}

			Identifier blockId = Identifier.fromNamespaceAndPath("decocraft", uniqueId);
			// A second entry with an already registered id is skipped; log whether it
			// differs from the first.
			if (BuiltInRegistries.BLOCK.containsKey(blockId)) {
				JsonContainer.Entry first = MAT_TO_ENTRY.get(uniqueId);
				// Entries count as the same when their Gson serialisations match field for field.
				if (first != null && SAME.toJson(first).equals(SAME.toJson(entry))) {
					Decocraft.LOGGER.debug("Block '{}' is in two catalogues, the same in both", uniqueId);
				} else {
					Decocraft.LOGGER.warn(
							"Block '{}' is defined twice and the two differ (second entry '{}' skipped)",
							uniqueId, entry.name);
				}
				return;
			}
			// The maps are filled before the block is created and before the event check, so they
			// hold this entry even if either step fails.
			MAT_TO_BB_MODEL.put(uniqueId, model);
			MAT_TO_ENTRY.put(uniqueId, entry);
			// Set once any entry has damage; nothing in this class clears it.
			if (entry.damage != null)
				DecoDamage.ANY = true;

			// Entries with legacy_lit_of set are kept out, so the material keeps mapping to its
			// base block.
			if (entry.material != null && !entry.material.isEmpty() && entry.legacy_lit_of == null) {
				MATERIAL_TO_DECOREF.put(entry.material, uniqueId);
			}

			ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, blockId);
			// createBlock returns null when construction throws.
			Block block = createBlock(entry, model, blockKey);

			if (currentRegisterEvent == null) {
				Decocraft.LOGGER.error("Attempted to register block {} but RegisterEvent is null!", uniqueId);
				return;
			}
			// Null or air blocks are not registered and kept out of DECOBLOCKS, so they get no
			// item and no block entity.
			if (block == null || block == Blocks.AIR)
				return;
			currentRegisterEvent.register(Registries.BLOCK, blockId, () -> block);

			// Add to global collections
			DECOBLOCKS.put(uniqueId, block);
			DECOBLOCKS_TABS.add(block);

			// Add to group mappings
			if (!entry.hidden) {
				// Only visible entries get a tab placement; hidden blocks are registered but
				// listed in no group.
				for (String tab : entry.tabList()) {
					BLOCKS_PER_GROUP
							.computeIfAbsent(tab, k -> new ArrayList<>())
							.add(block);
				}
			}

			// Determine if block needs TileEntity
			// Order matters: use most specific classification first
			if (block instanceof MirrorBlock) {
				// Each block lands in the first list whose test it meets; the class createBlock
				// chose decides the block-specific lists, so a rotatable jukebox, which is a
				// record player, goes to the jukebox list.
				mirrorTeNeeded.add(block);
			} else if (block instanceof DecobenchBlock) {
				decobenchTeNeeded.add(block);
			} else if (block instanceof DecomposerBlock) {
				decomposerTeNeeded.add(block);
			} else if (block instanceof GrowableBlock) {
				growableTeNeeded.add(block);
			} else if (block instanceof DecoStorageBlock) {
				storageTeNeeded.add(block);
			} else if (block instanceof RecordPlayerBlock) {
				jukeboxTeNeeded.add(block);
			} else if (Objects.equals(entry.type, "bed") && DecoBedBlock.isAnimated(entry)) {
				// Only animated beds need a BE.
				animatedTeNeeded.add(block);
			} else if (Objects.equals(entry.type, "animated") || Objects.equals(entry.type, "vehicle")) {
				// Animated and vehicle blocks always need one.
				animatedTeNeeded.add(block);
			} else if (entry.rotatable) {
				// Rotatable entries of any other type use the animated block entity.
				animatedTeNeeded.add(block);
			} else if (model.displaySlots != null && !model.displaySlots.isEmpty()) {
				animatedTeNeeded.add(block);
			} else if (block instanceof DecoAnimatedBlock) {
				animatedTeNeeded.add(block);
			} else if (block instanceof DecocraftBlock && (DecoAnimatedBlock.animates(entry.script) || DecoAnimatedBlock.ticksFor(entry))) {
				// A plain deco whose script animates, or that has timed or seat scripts, needs the
				// animated block entity that plays them.
				animatedTeNeeded.add(block);
			} else if (entry.script != null
					&& (entry.script.trigger != null || entry.script.on_use != null)) {
				// A script with neither a trigger nor on_use gives no block entity.
				scriptTeNeeded.add(block);
			}

			// A mirror-flagged block that isn't a MirrorBlock also gets the script TE.
			if (entry.mirror && ((block instanceof DecocraftBlock) && !(block instanceof MirrorBlock)) && !scriptTeNeeded.contains(block)) {
				// The contains check keeps a block from being added to the script list twice.
				scriptTeNeeded.add(block);
			}

			// A toggling light that starts unlit also gets a legacy lit block, unless
			// one is already registered.
			if (DecoLight.toggles(entry) && !DecoLight.startsLit(entry) && entry.legacy_lit_of == null
					&& !BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("decocraft", uniqueId + "_on"))) {
				// The entry from DecoLight.legacyEntry goes through this same method. Once its
				// "_on" id is registered, the registry check above stops a second one from being
				// made.
				registerDynamicBlockWithCachedModel(DecoLight.legacyEntry(entry, uniqueId));
			}

		} catch (Exception e) {
			Decocraft.LOGGER.error("Failed to register block {}: {}",
					entry.material, e.getMessage(), e);
		}
	}

	/**
	 * Register a chain entry from decocraft.json.
	 * Creates the ChainType with all its data. Items are registered in registerChainItems.
	 */
	private static void registerChainType(JsonContainer.Entry entry) {
		// The chain's id follows the same decoref-else-material rule as blocks.
		String uniqueId = entry.decoref != null ? entry.decoref : entry.material;
		if (uniqueId == null || uniqueId.trim().isEmpty())
			return;

		// Determine chain models (use model as fallback if no chain_models specified)
		List<String> chainModels = entry.chain_models;
		if ((chainModels == null || chainModels.isEmpty()) && entry.model != null && !entry.model.trim().isEmpty()) {
			// A single model field stands in when chain_models is absent or empty.
			chainModels = List.of(entry.model);
		}
		if (chainModels == null || chainModels.isEmpty()) {
			Decocraft.LOGGER.error("Chain entry {} has no chain_models and no model, skipping", uniqueId);
			return;
		}

		// Build ChainType from entry fields
		ChainType chainType = new ChainType();
		chainType.id = uniqueId;
		chainType.material = entry.material;
		// The material doubles as the string texture.
		chainType.string_texture = entry.material;
		chainType.models = chainModels;
		chainType.model_materials = entry.chain_materials;
		chainType.lighting = entry.lighting;

		// Only override default pattern when explicitly specified
		if (entry.chain_pattern != null && !entry.chain_pattern.trim().isEmpty()) {
			chainType.pattern = entry.chain_pattern;
		}

		// Register the chain type
		ChainTypeLoader.registerChainType(chainType);

		// Pre-load chain models so they're available for rendering
		for (String modelName : chainModels) {
			// Chain models are loaded through ChainTypeLoader, because chain entries are excluded
			// from the batch model load.
			ChainTypeLoader.loadChainModel(modelName);
		}

		// Create the ChainItem
		String itemName = uniqueId + "_chain";
		Identifier itemId = Identifier.fromNamespaceAndPath("decocraft", itemName);
		ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, itemId);
		ChainItem chainItem = new ChainItem(uniqueId, new Item.Properties().setId(itemKey), entry.crafting_color);
		// The item is built now, in the block phase, and registered with ChainTypeLoader right
		// away; only its registry entry waits for the item phase.
		ChainTypeLoader.registerChainItem(uniqueId, chainItem);

		// ChainItems are registered later in registerChainItems()
		PENDING_CHAIN_ITEMS.put(itemName, chainItem);

		// Add to item groups
		for (String tab : entry.tabList()) {
			// Chain items are placed in their tabs even when the entry is hidden.
			ITEMS_PER_GROUP.computeIfAbsent(tab, k -> new ArrayList<>()).add(chainItem);
		}

		// Store in MAT_TO_ENTRY for tab placement and lookup
		MAT_TO_ENTRY.put(uniqueId, entry);
		// The second key lets a lookup by the item's own name, id plus "_chain", find the entry.
		MAT_TO_ENTRY.put(uniqueId + "_chain", entry);
	}

	// Holds ChainItems for registration in the ITEM phase
	private static final Map<String, ChainItem> PENDING_CHAIN_ITEMS = Collections
			.synchronizedMap(new HashMap<String, ChainItem>());

	/**
	 * Register pending ChainItems during the RegisterEvent ITEM phase.
	 */
	public static void registerChainItems(RegisterEvent event) {
		// This map is filled only inside initialize, so this must run after it; otherwise nothing
		// is registered.
		for (Map.Entry<String, ChainItem> entry : PENDING_CHAIN_ITEMS.entrySet()) {
			String itemName = entry.getKey();
			ChainItem item = entry.getValue();
			Identifier itemId = Identifier.fromNamespaceAndPath("decocraft", itemName);
			// The key already carries the "_chain" suffix, so it is used as the item path as it
			// stands.
			event.register(Registries.ITEM, itemId, () -> item);
		}
	}

	/** Item-only models available without a materials entry, with their textures. */
	private static final Map<String, String> DEFAULT_ITEM_MODEL_TEXTURES = Map.of(
			"raw_material", "decobench");

	// A miss is cached too.
	private static final Map<String, Optional<BBModel>> ITEM_MODELS = new ConcurrentHashMap<>();

	/** An item-only entry's model and texture, from its materials entry when it has one. */
	private static @Nullable String[] itemModelSource(String itemName) {
		// A materials entry takes precedence over the built-in defaults. The result is {model,
		// texture}, or null when there is none.
		JsonContainer.Material declared = DecoBenches.material(itemName);
		if (declared != null) {
			// A declared material with no model returns null even if a default exists for the same
			// name.
			if (declared.model == null || declared.model.isBlank()) {
				return null;
			}
			String model = declared.model.trim();
			// The texture falls back to the model name: model "plank" with no texture gives
			// {"plank", "plank"}.
			return new String[] { model, declared.texture != null && !declared.texture.isBlank()
					? declared.texture.trim() : model };
		}
		String texture = DEFAULT_ITEM_MODEL_TEXTURES.get(itemName);
		// With no materials entry, for example, "raw_material" gives {"raw_material",
		// "decobench"}.
		return texture == null ? null : new String[] { itemName, texture };
	}

	/** A catalogued model by name; null for one the catalogue never loaded. */
	public static @Nullable BBModel bbModel(String modelName) {
		// Looks only at MODEL_CACHE; item-only models and bounding boxes are held elsewhere and
		// are not found here.
		return modelName == null ? null : MODEL_CACHE.get(modelName);
	}

	/** An item-only entry's model, cached; null when it has none or it fails to load. */
	public static BBModel itemModel(String itemName) {
		// The source is worked out on every call, and a name with no source never enters the
		// cache.
		String[] source = itemModelSource(itemName);
		if (source == null) {
			return null;
		}
		// Keyed by item name; a failed load is cached as an empty Optional, so it is tried only
		// once.
		return ITEM_MODELS.computeIfAbsent(itemName,
				n -> Optional.ofNullable(loadBBModelFromFile(source[0]))).orElse(null);
	}

	/** Every id an item-only model entry answers to, seeded defaults included. */
	public static Set<String> itemModelNames() {
		// Defaults come first, then material ids. The LinkedHashSet keeps that order and drops
		// repeated names.
		Set<String> names = new LinkedHashSet<>(DEFAULT_ITEM_MODEL_TEXTURES.keySet());
		names.addAll(DecoBenches.materialIds());
		// Names whose source resolves to null, such as materials with a blank model, are removed.
		names.removeIf(n -> itemModelSource(n) == null);
		return names;
	}

	/** The texture an item-only model draws from; null when the name has no model. */
	public static String itemModelTexture(String itemName) {
		String[] source = itemModelSource(itemName);
		return source == null ? null : source[1];
	}

	/**
	 * Joins several models into one Blockbench JSON. Each part's cubes are moved by its offset and
	 * wrapped in a group turned by its angle, and the whole is returned as UTF-8 bytes.
	 */
	private static byte[] compositeBytes(String modelName) throws IOException {
		// Parts are joined by '+'; each is name~x,y,z for its offset and name@deg for its turn.
		JsonObject merged = null;
		JsonArray elements = new JsonArray();
		JsonArray outliner = new JsonArray();
		int index = 0;
		// The turn sits before the offset: "chair@90~1,0,0+table" gives the part chair turned by
		// 90 with offset (1,0,0), then table with neither.
		for (String part : modelName.split("\\+")) {
			String[] nameShift = part.trim().split("~");
			String[] nameTurn = nameShift[0].trim().split("@");
			String path = "assets/decocraft/models/bbmodel/" + nameTurn[0].trim() + ".bbmodel";
			// A missing part file throws, so the whole composite fails to load.
			InputStream stream = JsonParser.openPreferred(path);
			if (stream == null) {
				throw new IOException("no part " + path);
			}
			JsonObject model;
			try (InputStream resource = stream) {
				model = com.google.gson.JsonParser
						.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
			// A number that doesn't parse throws NumberFormatException, which loadBBModelFromFile
			// catches.
			float turn = nameTurn.length > 1 ? Float.parseFloat(nameTurn[1].trim()) : 0f;
			float[] shift = { 0f, 0f, 0f };
			if (nameShift.length > 1) {
				// Missing offset values stay 0, so "~2" moves only along x.
				String[] xyz = nameShift[1].split(",");
				for (int i = 0; i < 3 && i < xyz.length; i++) {
					shift[i] = Float.parseFloat(xyz[i].trim());
				}
			}
			// Positions are in the part's own space, so the offset is turned back into
			// that space before it is applied.
			double back = Math.toRadians(-turn);
			float[] raw = { (float) (shift[0] * Math.cos(back) + shift[2] * Math.sin(back)), shift[1],
					(float) (-shift[0] * Math.sin(back) + shift[2] * Math.cos(back)) };
			// One map per part, so a uuid is renamed the same way in both the elements and the
			// outliner.
			Map<String, String> uuids = new HashMap<>();
			// The part index goes into every fresh uuid, so a model used twice in one composite
			// gets distinct ids.
			String tag = "-" + index;
			if (model.has("elements")) {
				for (JsonElement e : model.getAsJsonArray("elements")) {
					JsonObject copy = e.getAsJsonObject().deepCopy();
					if (copy.has("uuid")) {
						copy.addProperty("uuid", fresh(uuids, copy.get("uuid").getAsString(), tag));
					}
					// from, to and origin all move by the same part-space offset, so a cube keeps
					// its size.
					moved(copy, "from", raw);
					moved(copy, "to", raw);
					moved(copy, "origin", raw);
					elements.add(copy);
				}
			}
			JsonObject group = new JsonObject();
			group.addProperty("name", "part" + index);
			// Name-based UUIDs depend only on the composite name and the index, so the same
			// composite always gets the same group ids.
			group.addProperty("uuid",
					UUID.nameUUIDFromBytes((modelName + tag).getBytes(StandardCharsets.UTF_8)).toString());
			// Each part sits in its own group, turned by its angle about the origin.
			JsonArray origin = new JsonArray();
			origin.add(0);
			origin.add(0);
			origin.add(0);
			JsonArray rotation = new JsonArray();
			rotation.add(0);
			// Only the y axis turns; the origin stays at zero, so a part rotates about the model's
			// origin.
			rotation.add(turn);
			rotation.add(0);
			group.add("origin", origin);
			group.add("rotation", rotation);
			// A part with no outliner gets an empty group, and its cubes are still added to
			// elements.
			group.add("children",
					model.has("outliner") ? renamed(model.getAsJsonArray("outliner"), uuids, tag, raw) : new JsonArray());
			outliner.add(group);
			if (merged == null) {
				// The first part's settings are kept, but its animations name its own cubes.
				merged = model.deepCopy();
				merged.remove("animations");
			}
			index++;
		}
		if (merged == null) {
			throw new IOException("no parts in " + modelName);
		}
		merged.add("elements", elements);
		merged.add("outliner", outliner);
		// elements and outliner in the copy are replaced with the merged arrays.
		return merged.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Repeats of one uuid map to the same new id through computeIfAbsent; the new id is a
	 * name-based UUID of the old id plus the tag.
	 */
	private static String fresh(Map<String, String> uuids, String uuid, String tag) {
		return uuids.computeIfAbsent(uuid,
				u -> UUID.nameUUIDFromBytes((u + tag).getBytes(StandardCharsets.UTF_8)).toString());
	}

	// Shifts a vector member by the offset, when there is one.
	private static void moved(JsonObject o, String key, float[] by) {
		// Does nothing when the member is missing, is not an array, or the offset is zero.
		if (!o.has(key) || !o.get(key).isJsonArray() || (by[0] == 0 && by[1] == 0 && by[2] == 0)) {
			return;
		}
		JsonArray a = o.getAsJsonArray(key);
		JsonArray out = new JsonArray();
		for (int i = 0; i < a.size(); i++) {
			// Only the first three components are moved; any further values are copied as they
			// are.
			out.add(a.get(i).getAsDouble() + (i < 3 ? by[i] : 0));
		}
		o.add(key, out);
	}

	/**
	 * Recursively copies outliner nodes: uuid strings are renamed, and group objects get new ids,
	 * a moved origin and renamed children.
	 */
	private static JsonArray renamed(JsonArray nodes, Map<String, String> uuids, String tag, float[] by) {
		JsonArray out = new JsonArray();
		for (JsonElement n : nodes) {
			// Bare strings in an outliner are cube uuids, so they take the same new ids as the
			// elements.
			if (n.isJsonPrimitive()) {
				out.add(fresh(uuids, n.getAsString(), tag));
			} else if (n.isJsonObject()) {
				JsonObject g = n.getAsJsonObject().deepCopy();
				if (g.has("uuid")) {
					g.addProperty("uuid", fresh(uuids, g.get("uuid").getAsString(), tag));
				}
				// Only a group's origin moves, since its cubes were already moved in elements.
				moved(g, "origin", by);
				if (g.has("children")) {
					g.add("children", renamed(g.getAsJsonArray("children"), uuids, tag, by));
				}
				out.add(g);
			}
		}
		return out;
	}

	private static BBModel loadBBModelFromFile(String modelName) {
		// A '+' or an '@' marks a composite, and such names never load a single file.
		if (modelName != null && (modelName.indexOf('+') >= 0 || modelName.indexOf('@') >= 0)) {
			// A composite model is built from its parts in memory.
			try {
				byte[] bytes = compositeBytes(modelName);
				BBModel model = new BBModelLoader().loadModel(new ByteArrayInputStream(bytes));
				if (model != null) {
					CRC32C crc = new CRC32C();
					crc.update(bytes);
					// A CRC32C value fits in 32 bits, so OR-ing in bit 32 makes sourceHash nonzero
					// even when the checksum itself is 0.
					model.sourceHash = crc.getValue() | (1L << 32);
				}
				return model;
			} catch (Exception e) {
				Decocraft.LOGGER.error("Failed to make model {}: {}", modelName, e.getMessage());
				return null;
			}
		}
		try {
			// A plain name maps to one file under models/bbmodel, found through openPreferred.
			String modelPath = "assets/decocraft/models/bbmodel/" + modelName + ".bbmodel";
			InputStream stream = JsonParser.openPreferred(modelPath);

			if (stream != null) {
				try (InputStream resource = stream) {
					// Hash the source bytes of the model file.
					byte[] bytes = stream.readAllBytes();
					BBModelLoader loader = new BBModelLoader();
					BBModel model = loader.loadModel(new ByteArrayInputStream(bytes));

					if (model != null) {
						CRC32C crc = new CRC32C();
						crc.update(bytes);
						model.sourceHash = crc.getValue() | (1L << 32);
					}

					return model;
				}
			}

			// A missing file and a failed parse both return null, and callers treat null as no
			// model.
			Decocraft.LOGGER.error("[ModuleBlocks] BBModel not found: {}", modelPath);
			return null;

		} catch (Exception e) {
			Decocraft.LOGGER.error("Failed to load BBModel {}: {}", modelName, e.getMessage());
			return null;
		}
	}

	/**
	 * Loads bounding-box models into MAT_TO_BB_MODEL; this runs before any block registration.
	 */
	private static void readBoundingBoxes(List<JsonContainer.Entry> boundingBoxes) {
		int loaded = 0;
		for (JsonContainer.Entry meta : boundingBoxes) {
			try {
				BBModel model = JsonParser
						.parseModel("assets/decocraft/bounding_boxes/" + meta.model + ".bbmodel");
				// Keyed by material when given, else by model name; a failure on one box is logged
				// and the rest still load.
				String key = meta.material != null ? meta.material : meta.model;
				if (model != null) {
					MAT_TO_BB_MODEL.put(key, model);
					loaded++;
				} else {
					Decocraft.LOGGER.warn("Bounding box model not found: {}", meta.model);
				}
			} catch (Exception e) {
				Decocraft.LOGGER.warn("Failed to load bounding box '{}': {}", meta.model, e.getMessage());
			}
		}
	}

	/**
	 * Picks the block class from the entry; the first matching test wins, and any constructor
	 * exception yields null.
	 */
	private static Block createBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
		try {
			String uniqueId = meta.decoref != null ? meta.decoref : meta.material;

			// Special handling for specific entry IDs
			if ("decobench".equals(uniqueId)) {
				// The id checks come first, so an entry whose id is "decobench" or "decomposer"
				// gets those blocks whatever its type.
				return new DecobenchBlock(meta, model, blockKey);
			}

			if ("decomposer".equals(uniqueId)) {
				return new DecomposerBlock(meta, model, blockKey);
			}

			// Structures outrank storage, connecting, vehicle and every later test.
			if (meta.structures != null && meta.structures.length > 0) {
				return new GrowableBlock(meta, model, blockKey);
			}

			// Handle storage-ready blocks via script.on_use.storage
			if (meta.script != null && meta.script.on_use != null
					&& meta.script.on_use.storage != null
					&& meta.script.on_use.storage.length == 2) {
				return new DecoStorageBlock(meta, model, blockKey);
			}

			// Connecting blocks are built through a factory, which may choose among several
			// classes.
			if (DecoConnectingBlock.isConnecting(meta)) {
				return DecoConnectingBlock.create(meta, model, blockKey);
			}

			// Vehicle is checked before above_water and rotatable, so a rotatable vehicle still
			// gets DecoVehicleBlock.
			if ("vehicle".equals(meta.type)) {
				return new DecoVehicleBlock(meta, model, blockKey);
			}

			// Blocks that sit above water
			if (meta.above_water) {
				return new DecoWaterBlock(meta, model, blockKey);
			}

			// Handle rotatable blocks; a rotatable jukebox is still a record player.
			if (meta.rotatable && !"jukebox".equals(meta.type)) {
				// Rotatable is tested before the type switch, so a rotatable bed or seat becomes
				// DecoAnimatedBlock.
				return new DecoAnimatedBlock(meta, model, blockKey);
			}
			
			if (meta.type != null) {
				// A type not listed here falls through to the composite, display-slot and belt
				// tests.
				switch (meta.type) {
					case "underlayer":
						return meta.mirror
								? new MirrorBlock(meta, model, blockKey)
								: new DecocraftBlock(meta, model, blockKey);
					case "bed":
						return new DecoBedBlock(meta, model, blockKey);
					case "seat":
						// A seat with display slots, a composite model or ticking needs
						// DecoAnimatedBlock; other seats get DecoSeatBlock.
						if ((model.displaySlots != null && !model.displaySlots.isEmpty())
								|| (meta.composite != null && meta.composite.model != null)
								|| DecoAnimatedBlock.ticksFor(meta)) {
							// anything that moves needs the animated block
							return new DecoAnimatedBlock(meta, model, blockKey);
						}
						return new DecoSeatBlock(meta, model, blockKey);
					case "animated":
						return new DecoAnimatedBlock(meta, model, blockKey);
					case "jukebox":
						return new RecordPlayerBlock(meta, model, blockKey);
					case "decobench":
						return new DecobenchBlock(meta, model, blockKey);
					case "nature_bench":
						return new DecobenchBlock(meta, model, blockKey);
					case "decomposer":
						return new DecomposerBlock(meta, model, blockKey);
					case "sprouting_table":
						return new DecomposerBlock(meta, model, blockKey);
				}
			}
			
			// Composite parents use the animated block.
			if (meta.composite != null && meta.composite.model != null) {
				// The composite, display-slot and belt tests apply only to entries the checks
				// above did not match.
				return new DecoAnimatedBlock(meta, model, blockKey);
			}

			// Check if model has display slots
			if (model.displaySlots != null && !model.displaySlots.isEmpty()) {
				return new DecoAnimatedBlock(meta, model, blockKey);
			}

			// Belt parts use the animated block.
			if (meta.belt != null) {
				return new DecoAnimatedBlock(meta, model, blockKey);
			}

			// Mirror or plain block
			return meta.mirror
					? new MirrorBlock(meta, model, blockKey)
					: new DecocraftBlock(meta, model, blockKey);

		} catch (Exception e) {
			// On error the log uses the same id rule as above, and null goes back to the caller,
			// which then keeps the block out of every collection.
			Decocraft.LOGGER.error("Error creating block for {}: {}",
					meta.decoref != null ? meta.decoref : meta.material, e.getMessage(), e);
			return null;
		}
	}
}
