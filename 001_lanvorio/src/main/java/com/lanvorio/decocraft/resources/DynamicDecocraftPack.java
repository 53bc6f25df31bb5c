/*
 * Serves a resource pack whose files are built on request from the mod's runtime registries
 * instead of being stored on disk. On the client it answers blockstates, block and item models,
 * item definitions and backfilled English lang keys; on the server it answers the roofs block tag
 * and block loot tables. getResource answers single paths and listResources enumerates whole
 * directories, and both call the same static generators, so looked-up and listed content match.
 * Instances hold nothing but their location info, and every answer is rebuilt from ModuleBlocks
 * maps and the item registry at the moment it is requested.
 */
package com.lanvorio.decocraft.resources;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoConnectingBlock;
import com.lanvorio.decocraft.common.blocks.DecoDoor;
import com.lanvorio.decocraft.common.blocks.DecoFillerBlock;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.blocks.DecoLight;
import com.lanvorio.decocraft.common.blocks.DecoWaterBlock;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.properties.ConnectMask;
import com.lanvorio.decocraft.common.properties.ConnectRules;
import com.lanvorio.decocraft.common.properties.ConnectShapes;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Virtual pack that generates blockstates, models, item definitions, lang
 * entries, loot tables and the roofs tag for all DecoBlocks registered at runtime.
 */
public class DynamicDecocraftPack implements PackResources {
    /**
     * Id under which the pack is registered and which location() reports.
     */
    private static final String PACK_ID = "decocraft_dynamic_assets";
    /**
     * The pack.mcmeta bytes are encoded once and handed out by getRootResource; the description
     * here is separate from the display names given to Component.literal.
     */
    private static final byte[] PACK_MCMETA = "{\"pack\":{\"pack_format\":34,\"description\":\"Decocraft dynamic assets\"}}".getBytes(StandardCharsets.UTF_8);
    /**
     * Path relative to the decocraft data namespace; getResource matches it exactly and
     * listResources emits under it, so both return the same generated tag.
     */
    private static final String ROOFS_TAG = "tags/block/roofs.json";

    // ---- pack-location + pack-finder hooks ----

    private final PackLocationInfo locationInfo = new PackLocationInfo(PACK_ID, Component.literal("Decocraft Dynamic Assets"), PackSource.BUILT_IN, Optional.empty());

    /**
     * Registers this pack as a built-in repository source, placed at the top.
     */
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // The source runs whenever the pack repository scans; it builds one Pack and hands it to
        // the consumer.
        event.addRepositorySource(consumer -> {
            // An instance is created here only to read its location info, which every instance
            // carries identically.
            PackLocationInfo locationInfo = new DynamicDecocraftPack().location();
            // Both open methods return a fresh instance; since content is generated from static
            // registries on each request, separate instances serve identical resources.
            Pack.ResourcesSupplier supplier = new Pack.ResourcesSupplier() {
                
                public PackResources openPrimary(PackLocationInfo info) {
                    return new DynamicDecocraftPack();
                }
                
                public PackResources openFull(PackLocationInfo info, Pack.Metadata metadata) {
                    return new DynamicDecocraftPack();
                }
            };
            // Metadata is declared here directly rather than read from pack.mcmeta, marked
            // compatible and needing no feature flags.
            Pack.Metadata metadata = new Pack.Metadata(Component.literal("Decocraft dynamic assets"), PackCompatibility.COMPATIBLE, FeatureFlagSet.of(), List.of());
            // The selection config marks the pack as required, places it at the top of the
            // ordering by default and leaves that position movable.
            Pack pack = new Pack(locationInfo, supplier, metadata, new PackSelectionConfig(true, Pack.Position.TOP, false));
            consumer.accept(pack);
        });
    }

    // ---- generated content ----

    // ——— Lang / roofs tag ———
    private static String generateLangJson() {
        // Every authored (non-blank) name from the JSON entries is emitted.
        TreeMap<String, String> keys = new TreeMap<>(); // sorted for stable output
        // Each entry key is a deco id and yields an item key and, unless the id ends in _chain, a
        // block key, both set to the trimmed name; for example id "oak_chair" with name " Oak
        // Chair " gives item.decocraft.oak_chair and block.decocraft.oak_chair mapped to "Oak
        // Chair".
        for (Map.Entry<String, JsonContainer.Entry> e : ModuleBlocks.MAT_TO_ENTRY.entrySet()) {
            String id = e.getKey(), name = e.getValue().name;
            // Null ids, null names and names that are empty after trimming are skipped, so no
            // generated key maps to a blank string.
            if (id == null || name == null || name.trim().isEmpty()) continue;
            // chains are items only — no block lang key
            keys.put("item.decocraft." + id, name.trim());
            if (!id.endsWith("_chain")) {
                keys.put("block.decocraft." + id, name.trim());
            }
        }
        // RAW_MATERIALS / TOOL_ITEMS carry their own names
        DecoBenches.rawMaterialNames().forEach((id, name) -> keys.put("item.decocraft." + id, name));
        DecoBenches.toolNames().forEach((id, name) -> keys.put("item.decocraft." + id, name));
        // group lang keys
        keys.putAll(GroupSelector.NAMES);
        // defer to whatever the shipped lang files already contain — only backfill the gaps
        keys.keySet().removeAll(shippedLangKeys());
        // HTML escaping is off so characters such as apostrophes and angle brackets in names stay
        // literal, and TreeMap order makes the output identical between runs.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(keys);
    }

    /**
     * Gathers the top-level keys of every decocraft en_us.json visible to this class loader.
     */
    private static Set<String> shippedLangKeys() {
        Set<String> out = new HashSet<>();
        try {
            // getResources returns every copy on the class path, not only the first, so keys from
            // all jars and folders are combined.
            Enumeration<URL> urls = DynamicDecocraftPack.class.getClassLoader()
                    .getResources("assets/decocraft/lang/en_us.json");
            while (urls.hasMoreElements()) {
                // Each file is read on its own; one that fails to open or parse is skipped and the
                // rest still contribute.
                try (InputStream in = urls.nextElement().openStream();
                     Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonElement json = JsonParser.parseReader(reader);
                    // Only a top-level JSON object contributes keys; an array or primitive file
                    // adds nothing.
                    if (json.isJsonObject()) out.addAll(json.getAsJsonObject().keySet());
                } catch (Exception ignored) {}
            }
        } catch (IOException ignored) {}
        // If the lookup itself fails the set stays empty and every generated key is kept.
        return out;
    }

    private static String generateRoofsTagJson() {
        JsonArray values = new JsonArray();
        // roof_filler always leads the list, whether or not any deco counts as a roof.
        values.add("decocraft:roof_filler");
        List<String> names;
        // The key set is copied while holding the map's monitor, so the loop below walks a
        // snapshot; sorting the copy then fixes the tag order between runs.
        synchronized (ModuleBlocks.DECOBLOCKS) {
            names = new ArrayList<>(ModuleBlocks.DECOBLOCKS.keySet());
        }
        Collections.sort(names);
        for (String name : names) {
            // Each name's block is fetched again and tested with DecoFillerBlock.isRoof; matching
            // names are appended as decocraft ids in sorted order.
            if (DecoFillerBlock.isRoof(ModuleBlocks.DECOBLOCKS.get(name))) {
                values.add("decocraft:" + name);
            }
        }
        JsonObject tag = new JsonObject();
        tag.add("values", values);
        // Serialized compactly as an object with a single values array.
        return tag.toString();
    }

    // ——— Blockstate / model generation ———
    //
    // The facing → Y-rotation mapping lives in ConnectMask.facingSteps.
    // Connecting blocks carry the connection mask as blockstate properties;
    // each variant points at the mask's model, rotated 0/90/180/270 to
    // match `facing`.
    private static final Direction[] FACINGS = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };

    /**
     * Builds the base variants first, then layers mirror and lift on top; for example a plain
     * deco's 4 facing variants become 8 over mirrored=false/true, then 16 over lifted=false/true,
     * and the flipped raised variant points at <model>__m__l because the mirror suffix is appended
     * before the lift suffix.
     */
    private static String generateBlockstateJson(String blockName) {
        String json = generateUnliftedBlockstateJson(blockName);
        // mirror doubles the variants with __m models
        if (mirrorable(blockName)) json = withMirrorVariants(json);
        // lift doubles them again with __l models
        return liftable(blockName) ? withLiftVariants(json) : json;
    }

    /**
     * Read from the registered block's default state rather than the JSON entry; a name missing
     * from DECOBLOCKS is never liftable.
     */
    private static boolean liftable(String blockName) {
        Block block = ModuleBlocks.DECOBLOCKS.get(blockName);
        return block != null && block.defaultBlockState().hasProperty(DecoLift.LIFTED);
    }

    /**
     * Same test for the mirrored property; false for names missing from DECOBLOCKS.
     */
    private static boolean mirrorable(String blockName) {
        Block block = ModuleBlocks.DECOBLOCKS.get(blockName);
        return block != null && block.defaultBlockState().hasProperty(DecoDoor.MIRRORED);
    }

    /** Duplicate every variant over mirrored=false/true; the flipped variant
     *  points at `<model>__m`. */
    private static String withMirrorVariants(String json) {
        // Works on serialized JSON, so it can wrap any base generator; every variant value must be
        // an object holding a "model" string.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject variants = root.getAsJsonObject("variants");
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> v : variants.entrySet()) {
            // The single unconditional variant has an empty key, so it becomes plain
            // "mirrored=false"; otherwise the property is appended, e.g. "facing=east" becomes
            // "facing=east,mirrored=true".
            String key = v.getKey().isEmpty() ? "" : v.getKey() + ",";
            out.add(key + "mirrored=false", v.getValue());
            // deepCopy keeps the unflipped entry intact; sharing one object would give both
            // entries the __m suffix.
            JsonObject flipped = v.getValue().getAsJsonObject().deepCopy();
            flipped.addProperty("model", flipped.get("model").getAsString() + "__m");
            out.add(key + "mirrored=true", flipped);
        }
        // Writing into a new object avoids changing the map being iterated; rotation and other
        // variant fields carry over unchanged.
        root.add("variants", out);
        return root.toString();
    }

    /** Duplicate every variant over lifted=false/true; the raised variant
     *  points at `<model>__l`. */
    private static String withLiftVariants(String json) {
        // Same doubling as withMirrorVariants for lifted; because it runs second, mirrored
        // variants are doubled too.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject variants = root.getAsJsonObject("variants");
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> v : variants.entrySet()) {
            String key = v.getKey().isEmpty() ? "" : v.getKey() + ",";
            out.add(key + "lifted=false", v.getValue());
            // Copied so the lifted=false entry keeps the original model id.
            JsonObject raised = v.getValue().getAsJsonObject().deepCopy();
            raised.addProperty("model", raised.get("model").getAsString() + "__l");
            out.add(key + "lifted=true", raised);
        }
        root.add("variants", out);
        return root.toString();
    }

    /**
     * Chooses one base layout; the checks run in order, so a connecting deco never gets water or
     * lamp properties and a water deco wins over a toggling lamp.
     */
    private static String generateUnliftedBlockstateJson(String blockName) {
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(blockName);
        // isConnecting receives the entry even when no JSON entry exists for the name, i.e. null.
        if (DecoConnectingBlock.isConnecting(entry)) {
            return generateConnectingBlockstateJson(blockName, entry);
        }
        String model = "decocraft:block/" + blockName;
        // above-water decos with a water offset get an on_water property
        // switching to the __w model
        if (entry != null && entry.above_water && DecoWaterBlock.hasWaterOffset(entry)) {
            // Needs both above_water and a water offset; entry is null-checked first because its
            // field is read directly.
            return generateWaterBlockstateJson(model);
        }
        // toggling lamps get a `lit` property; lit=false uses the __off model
        if (DecoLight.toggles(entry)) {
            // toggles is given the entry as is, null included.
            return generateLampBlockstateJson(model);
        }
        // The default layout has four facing variants sharing one model; the angles are written
        // out literally here instead of coming from ConnectMask.facingSteps as in the other
        // generators.
        return "{\"variants\":{"
                + "\"facing=north\":{\"model\":\"" + model + "\",\"y\":0},"
                + "\"facing=east\":{\"model\":\"" + model + "\",\"y\":90},"
                + "\"facing=south\":{\"model\":\"" + model + "\",\"y\":180},"
                + "\"facing=west\":{\"model\":\"" + model + "\",\"y\":270}"
                + "}}";
    }

    /**
     * Eight variants, facing × on_water; the rotation depends on facing only, so the water model
     * turns with the block.
     */
    private static String generateWaterBlockstateJson(String model) {
        StringBuilder json = new StringBuilder("{\"variants\":{");
        // first suppresses the comma before the opening variant so the object stays valid JSON.
        boolean first = true;
        for (Direction facing : FACINGS) {
            // facingSteps counts quarter turns; times 90 gives the y angle in degrees.
            int rotation = ConnectMask.facingSteps(facing) * 90;
            // on_water=true appends __w to the model id while false keeps the base model.
            for (boolean onWater : new boolean[]{false, true}) {
                if (!first) json.append(',');
                first = false;
                json.append('"').append("facing=").append(facing.getSerializedName())
                        .append(",on_water=").append(onWater)
                        .append("\":{\"model\":\"").append(model).append(onWater ? "__w" : "")
                        .append("\",\"y\":").append(rotation).append('}');
            }
        }
        return json.append("}}").toString();
    }

    /**
     * Same layout as the water blockstate, with lit in place of on_water.
     */
    private static String generateLampBlockstateJson(String model) {
        StringBuilder json = new StringBuilder("{\"variants\":{");
        boolean first = true;
        for (Direction facing : FACINGS) {
            int rotation = ConnectMask.facingSteps(facing) * 90;
            // The suffix runs the other way from the water case: lit=true keeps the plain model
            // and only lit=false appends __off.
            for (boolean lit : new boolean[]{false, true}) {
                if (!first) json.append(',');
                first = false;
                json.append('"').append("facing=").append(facing.getSerializedName())
                        .append(",lit=").append(lit)
                        .append("\":{\"model\":\"").append(model).append(lit ? "" : "__off")
                        .append("\",\"y\":").append(rotation).append('}');
            }
        }
        return json.append("}}").toString();
    }

    /**
     * Enumerates every state combination: facing, one connected flag per side, and for switchable
     * decos a piece index; for example 16 masks on a non-switchable deco give 4 × 16 × 1 = 64
     * variants.
     */
    private static String generateConnectingBlockstateJson(String blockName, JsonContainer.Entry entry) {
        String model = "decocraft:block/" + blockName;
        // Rule decos use a different property set and are handed off before any mask work.
        if (ConnectRules.has(entry)) {
            return generateRuledBlockstateJson(model, entry);
        }
        // sides fixes which boolean properties appear and their order in every key; maskCount
        // bounds worldMask.
        Direction[] sides = DecoConnectingBlock.sidesOf(entry);
        int maskCount = DecoConnectingBlock.maskCount(entry);
        StringBuilder json = new StringBuilder("{\"variants\":{");
        boolean first = true;
        // piece choices of switchable decos; others enumerate a single choice
        int choices = ConnectShapes.switchable(entry) ? ConnectShapes.choices(entry) : 0;
        for (Direction facing : FACINGS) {
            int rotation = ConnectMask.facingSteps(facing) * 90;
            for (int worldMask = 0; worldMask < maskCount; worldMask++) {
                for (int choice = 0; choice < Math.max(1, choices); choice++) {
                    if (!first) json.append(',');
                    first = false;
                    json.append('"').append("facing=").append(facing.getSerializedName());
                    // Each side flag is true when that side's ConnectMask.bit is set in worldMask,
                    // so every mask value spells out one combination of flags.
                    for (Direction side : sides) {
                        json.append(',').append(side.getSerializedName())
                                .append('=').append((worldMask & ConnectMask.bit(side)) != 0);
                    }
                    // The piece property appears only when choices is positive, matching the loop
                    // bound.
                    if (choices > 0) json.append(',').append("piece").append('=').append(choice);
                    // authored arrangements swap in their shape's model and rotation
                    ConnectShapes.Pick pick = ConnectShapes.has(entry)
                            ? ConnectShapes.pick(entry, worldMask, facing, choice) : null;
                    // A pick supplies both the model suffix and its own quarter-turn count, which
                    // replaces the facing rotation instead of being added to it.
                    if (pick != null) {
                        json.append("\":{\"model\":\"").append(model).append(ConnectMask.modelSuffix(pick.code()))
                                .append("\",\"y\":").append(pick.steps() * 90).append('}');
                    } else {
                        // Without a pick, worldMask is converted into the facing's local frame to
                        // choose the model suffix, and the variant turns by the facing rotation.
                        json.append("\":{\"model\":\"").append(model)
                                .append(ConnectMask.modelSuffix(ConnectMask.toLocal(worldMask, facing)))
                                .append("\",\"y\":").append(rotation).append('}');
                    }
                }
            }
        }
        return json.append("}}").toString();
    }

    /**
     * Variants enumerate facing × shape rule × picked; each rule points at its
     * own model, with the rule's turn added to the facing rotation.
     */
    private static String generateRuledBlockstateJson(String model, JsonContainer.Entry entry) {
        // At least one rule is enumerated even when count returns zero, so the variants object is
        // never empty.
        int rules = Math.max(1, ConnectRules.count(entry));
        StringBuilder json = new StringBuilder("{\"variants\":{");
        boolean first = true;
        for (Direction facing : FACINGS) {
            for (int rule = 0; rule < rules; rule++) {
                // the shape carries its own rotation on top of the facing spin
                int y = Math.floorMod(ConnectMask.facingSteps(facing) + ConnectRules.turnOf(entry, rule), 4) * 90;
                // picked doubles the variants, but both values point at the same model and
                // rotation.
                for (boolean picked : new boolean[]{false, true}) {
                    if (!first) json.append(',');
                    first = false;
                    // Keys list facing, shape, then picked; the model suffix comes from the rule
                    // index itself via ConnectMask.modelSuffix.
                    json.append('"').append("facing=").append(facing.getSerializedName())
                            .append(',').append("shape").append('=').append(rule)
                            .append(',').append("picked").append('=').append(picked)
                            .append("\":{\"model\":\"").append(model).append(ConnectMask.modelSuffix(rule))
                            .append("\",\"y\":").append(y).append('}');
                }
            }
        }
        return json.append("}}").toString();
    }

    /**
     * Returns one fixed JSON for every requested block model, suffixed or not; getResource and
     * listResources route all deco model paths here.
     */
    private static String generateBlockModelJson(String blockName) {
        // Placeholder model
        return "{\"textures\":{\"texture0\":\"minecraft:block/dirt\",\"particle\":\"minecraft:block/dirt\"}}";
    }

    /**
     * The item definition points at decocraft:item/<name>, or at the held model when one ships on
     * the class path.
     */
    private static String generateItemJson(String blockName) {
        String model = "decocraft:item/" + blockName;
        // a shipped models/item/held/<name>.json takes precedence
        if (DynamicDecocraftPack.class.getResource("/assets/decocraft/models/item/held/" + blockName + ".json") != null) {
            model = "decocraft:item/held/" + blockName;
        }
        return "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"" + model + "\"}}";
    }

    /**
     * GUI fit for an item texture: scales the opaque bounding box up to fill
     * the slot (at most 2x) and centres it. Textures that already fill the
     * slot stay unscaled.
     */
    // texture width, GUI scale, GUI translations
    public record IconFit(int width, float scale, float dx, float dy) {
        /**
         * Result for a missing, unreadable or failing texture: width 16, scale 1, no shift.
         */
        static final IconFit NONE = new IconFit(16, 1f, 0f, 0f);
    }

    /**
     * Per-name cache so each texture is decoded and scanned at most once; NONE results are stored
     * too, so a name is not re-read while this map lives.
     */
    private static final Map<String, IconFit> ICON_FITS = new ConcurrentHashMap<>();

    public static IconFit iconFit(String itemName) {
        // computeIfAbsent runs the scan at most once per name, even when several threads ask at
        // once.
        return ICON_FITS.computeIfAbsent(itemName, n -> {
            try (InputStream in = DynamicDecocraftPack.class
                    .getResourceAsStream("/assets/decocraft/textures/item/" + n + ".png")) {
                if (in == null) return IconFit.NONE;
                BufferedImage image = ImageIO.read(in);
                if (image == null) return IconFit.NONE;
                int w = image.getWidth(), h = image.getHeight();
                int minX = w, minY = h, maxX = -1, maxY = -1;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // A pixel counts as opaque when its alpha byte, the top 8 bits of the ARGB
                        // value, is non-zero; the loop grows a bounding box over all such pixels.
                        if ((image.getRGB(x, y) >>> 24) != 0) {
                            minX = Math.min(minX, x);
                            maxX = Math.max(maxX, x);
                            minY = Math.min(minY, y);
                            maxY = Math.max(maxY, y);
                        }
                    }
                }
                // maxX stays -1 when no pixel is opaque, so a fully transparent image keeps scale
                // 1 but still reports its real width.
                if (maxX < 0) return new IconFit(w, 1f, 0f, 0f);
                // The longer side of the box governs, so the scaled box fits in both directions.
                int longest = Math.max(maxX - minX + 1, maxY - minY + 1);
                // 0.9375 × w is fifteen sixteenths of the width, and scale is capped at 2; with w
                // = 16 an 8×12 box gives 15/12 = 1.25, a 6×6 box gives 2.5 capped to 2, and a full
                // 16×16 box gives 0.9375.
                float scale = Math.min(2f, 0.9375f * w / longest);
                // Gains of 5% or less are dropped, and any value at or below 1, such as 0.9375 for
                // a full texture, also leaves the texture unscaled.
                if (scale <= 1.05f) return new IconFit(w, 1f, 0f, 0f);
                // recentre the opaque area, in scaled 1/16 slot units
                float dx = -(((minX + maxX + 1) / 2f) - w / 2f) / w * 16f * scale;
                // dx negates its offset but dy keeps it, because pixel rows count downward while
                // the display translation's y axis points up.
                float dy = (((minY + maxY + 1) / 2f) - h / 2f) / h * 16f * scale;
                return new IconFit(w, scale, dx, dy);
            } catch (IOException | RuntimeException e) {
                return IconFit.NONE;
            }
        });
    }

    /**
     * Resolution order: a 3D bbmodel for non-hidden names; then, for anything but raw materials
     * and tools, a hidden name's base model, a bbmodel, or a flat icon; raw materials and tools
     * get a flat icon fitted by iconFit.
     */
    private static String generateItemModelJson(String blockName) {
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(blockName);
        // A null entry counts as non-hidden, so names without a JSON entry still try the bbmodel
        // path.
        if ((entry == null || !entry.hidden)) {
            // a 3D bbmodel item model takes precedence over the flat icon
            String crate = itemBbModelJson(blockName, entry);
            if (crate != null) return crate;
        }
        // everything except raw materials and tools
        if (!DecoBenches.RAW_MATERIALS.containsKey(blockName)
                && !DecoBenches.TOOL_ITEMS.containsKey(blockName)) {
            // hidden variants reuse their base item's model
            if (entry != null && entry.hidden) {
                // findBaseItem only returns names that are not hidden, so the recursive call skips
                // this branch and recursion stops after one level.
                String base = findBaseItem(blockName);
                if (base != null) return generateItemModelJson(base);
            }
            // Reached for hidden names without a base and for non-hidden names whose first attempt
            // returned null, in which case this repeat also returns null.
            String model3d = itemBbModelJson(blockName, entry);
            if (model3d != null) {
                return model3d;
            }
            // flat icon; falls back to the material texture when no item texture exists
            String textureName = blockName;
            String checkPath = "/assets/decocraft/textures/item/" + blockName + ".png";
            // The material texture is used only when no item PNG exists on the class path; with no
            // entry or no material the item's own name is kept even when that texture is absent.
            if (DynamicDecocraftPack.class.getResource(checkPath) == null && entry != null && entry.material != null) {
                textureName = entry.material;
            }
            return "{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\"decocraft:item/" + textureName + "\"}}";
        }
        // Reached only by raw materials and tools; the fit comes from the per-name cache.
        IconFit fit = iconFit(blockName);
        String layer = "decocraft:item/" + blockName;
        // Exact comparison holds because every unscaled fit is built with the literal 1f.
        if (fit.scale() == 1f) {
            return "{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\"" + layer + "\"}}";
        }
        // Locale.ROOT forces a dot decimal separator so the numbers stay valid JSON under any
        // default locale; the GUI scale is the same on all three axes.
        return String.format(Locale.ROOT,
                "{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\"%s\"},"
                        + "\"display\":{\"gui\":{\"rotation\":[0,0,0],"
                        + "\"translation\":[%.3f,%.3f,0],\"scale\":[%.4f,%.4f,%.4f]}}}",
                layer, fit.dx(), fit.dy(), fit.scale(), fit.scale(), fit.scale());
    }

    /**
     * 3D item model resolution, in precedence order:
     * <ol>
     *   <li>chain items — the chain type's item model and material;</li>
     *   <li>items with their own item model;</li>
     *   <li>decos with a bbmodel — the lone piece model for rule or shape decos,
     *       otherwise the deco itself with a connect mask (and the unlit texture
     *       for lamps that start unlit).</li>
     * </ol>
     * Returns null when none applies.
     */
    @Nullable
    private static String itemBbModelJson(String name, @Nullable JsonContainer.Entry entry) {
        // Falls through to the next case whenever getItemModelName returns null.
        ChainType chain = ChainTypeLoader.getChainTypeOfItem(name);
        String chainModel = ChainTypeLoader.getItemModelName(chain);
        if (chainModel != null) {
            return "{\"loader\":\"decocraft:bbmodel\",\"decoref\":\"" + name
                    + "\",\"chain_model\":\"" + chainModel + "\",\"texture\":\""
                    + ChainTypeLoader.getItemMaterial(chain) + "\"}";
        }
        // Items with their own model reference it under their own name, textured by
        // ModuleBlocks.itemModelTexture.
        if (ModuleBlocks.itemModel(name) != null) {
            return "{\"loader\":\"decocraft:bbmodel\",\"decoref\":\"" + name
                    + "\",\"item_model\":\"" + name + "\",\"texture\":\""
                    + ModuleBlocks.itemModelTexture(name) + "\"}";
        }
        // Needs both a registered deco block and a bbmodel entry; names outside DECOBLOCKS return
        // null here.
        if (ModuleBlocks.DECOBLOCKS.containsKey(name) && ModuleBlocks.MAT_TO_BB_MODEL.containsKey(name)) {
            // connecting decos render unconnected (mask 0); rule and shape decos
            // show the piece they take when standing alone
            int mask = DecoConnectingBlock.isConnecting(entry) ? 0 : -1;
            String piece = null;
            // Rule decos take the model of the rule chosen for inputs 0 and 0; shape decos take
            // the pick for mask 0 facing north.
            if (ConnectRules.has(entry)) {
                piece = ConnectRules.modelOf(entry, ConnectRules.choose(entry, 0, 0));
            } else if (ConnectShapes.has(entry)) {
                ConnectShapes.Pick alone = ConnectShapes.pick(entry, 0, Direction.NORTH);
                // A null pick leaves piece null, so the deco falls back to the connect-mask form
                // below.
                if (alone != null) piece = ConnectShapes.modelOfCode(entry, alone.code());
            }
            if (piece != null) {
                return "{\"loader\":\"decocraft:bbmodel\",\"decoref\":\"" + name
                        + "\",\"piece_model\":\"" + piece + "\"}";
            }
            // a toggling lamp that starts unlit shows its unlit texture
            String unlit = DecoLight.toggles(entry) && !DecoLight.startsLit(entry)
                    ? DecoUnlitSprites.texture(entry, true) : null;
            // The unlit texture is written only when it differs from the entry's material;
            // otherwise the plain connect-mask form is returned.
            if (unlit != null && !unlit.equals(entry.material)) {
                return "{\"loader\":\"decocraft:bbmodel\",\"decoref\":\"" + name
                        + "\",\"connect_mask\":" + mask + ",\"texture\":\"" + unlit + "\"}";
            }
            return "{\"loader\":\"decocraft:bbmodel\",\"decoref\":\"" + name
                    + "\",\"connect_mask\":" + mask + "}";
        }
        // null makes the caller fall back to a base item's model or a flat icon.
        return null;
    }

    /**
     * Drop precedence: explicit loot, then land_form, then a hidden deco's base item, otherwise
     * the block itself.
     */
    private static String generateLootTableJson(String blockName) {
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(blockName);
        String dropItem = blockName; // default: drop self
        if (entry != null && entry.loot != null && !entry.loot.isEmpty()) {
            dropItem = entry.loot;
        } else if (entry != null && entry.land_form != null && !entry.land_form.isEmpty()) {
            dropItem = entry.land_form;
        } else if (entry != null && entry.hidden) {
            // hidden variants drop their base item, or nothing if none is found
            String base = findBaseItem(blockName);
            // A hidden deco with no base item gets a table with no pools, so it drops nothing.
            if (base == null) return "{\"type\":\"minecraft:block\",\"pools\":[]}";
            dropItem = base;
        }
        // comma-separated drops, one pool each
        StringBuilder pools = new StringBuilder();
        // The drop string may list several ids separated by commas, each becoming its own one-roll
        // pool in the decocraft namespace; "plank, nail" gives decocraft:plank and decocraft:nail,
        // and "a,,b" skips the blank middle part.
        for (String item : dropItem.split(",")) {
            if (item.isBlank()) continue;
            // Commas go only between pools, keeping the array valid.
            if (pools.length() > 0) pools.append(',');
            // Every pool carries the survives_explosion condition, so each drop is checked
            // separately when the block is blown up.
            pools.append("{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"")
                    .append("decocraft").append(':').append(item.trim())
                    .append("\"}],\"conditions\":[{\"condition\":\"minecraft:survives_explosion\"}]}");
        }
        // If every part was blank the pools array is empty and the block drops nothing.
        return "{\"type\":\"minecraft:block\",\"pools\":[" + pools + "]}";
    }

    /** Mechanical-suffix variants stripped to find a base item.
     *  Order matters; first match wins. */
    private static final String[] VARIANT_PATTERNS = {
        "_open_bottom", "_open_top", "_open_full", "_open_1", "_open_2",
        "_open", "_closed", "_pressed", "_spin"
    };

    /**
     * For a hidden block name, find the base item to inherit drops/art from.
     * Tries the {@code _on} suffix, known variant-suffix patterns and
     * progressive underscore stripping.
     */
    @Nullable
    private static String findBaseItem(String hiddenBlockName) {
        // `_on` is a state suffix, never part of the base name
        if (hiddenBlockName.endsWith("_on")) {
            // Removes the last three characters, e.g. "lamp_on" becomes "lamp", which is used only
            // if it is a non-hidden registered deco.
            String candidate = hiddenBlockName.substring(0, hiddenBlockName.length() - 3);
            if (isRegisteredItem(candidate)) return candidate;
        }
        // Longer patterns precede their prefixes, so "_open_top" is removed whole before bare
        // "_open" could match and leave "_top"; "door_open_top" becomes "door".
        for (String pattern : VARIANT_PATTERNS) {
            if (hiddenBlockName.contains(pattern)) {
                // replaceFirst takes a regex, but these patterns hold only letters, digits and
                // underscores, so they match literally; only the first occurrence is removed.
                String candidate = hiddenBlockName.replaceFirst(pattern, "");
                if (isRegisteredItem(candidate)) return candidate;
            }
        }
        // Fallback: progressive underscore stripping ("x_y" → "x")
        String remaining = hiddenBlockName;
        // Drops one trailing segment at a time, longest prefix first: "a_b_c" tries "a_b", then
        // "a"; a name with no underscore skips the loop.
        while (remaining.contains("_")) {
            remaining = remaining.substring(0, remaining.lastIndexOf('_'));
            if (isRegisteredItem(remaining)) return remaining;
        }
        // null when nothing matches; callers then use the name's own model or an empty loot table.
        return null;
    }

    /** Check if a block name maps to an item that is NOT hidden. */
    private static boolean isRegisteredItem(String name) {
        // Only DECOBLOCKS names qualify; a missing JSON entry counts as non-hidden.
        if (!ModuleBlocks.DECOBLOCKS.containsKey(name)) return false;
        JsonContainer.Entry e = ModuleBlocks.MAT_TO_ENTRY.get(name);
        return e == null || !e.hidden;
    }

    /** True if a hidden block has its own registered item. */
    private static boolean isHiddenWithItem(String name) {
        if (!ModuleBlocks.DECOBLOCKS.containsKey(name)) return false;
        JsonContainer.Entry e = ModuleBlocks.MAT_TO_ENTRY.get(name);
        // Only hidden decos qualify, and the registry lookup under decocraft:<name> decides
        // whether they have an item.
        if (e != null && e.hidden) {
            Identifier id = Identifier.fromNamespaceAndPath("decocraft", name);
            return BuiltInRegistries.ITEM.containsKey(id);
        }
        return false;
    }

    /** True if a name is a registered decocraft item with no deco block. */
    private static boolean isStandaloneItem(String name) {
        // Deco-block names are excluded, so a name is either a deco item or a standalone item,
        // never both.
        if (ModuleBlocks.DECOBLOCKS.containsKey(name)) return false;
        Identifier id = Identifier.fromNamespaceAndPath("decocraft", name);
        return BuiltInRegistries.ITEM.containsKey(id);
    }

    // ---- PackResources implementation ----

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        // Only a single-segment request for pack.mcmeta is answered; any other root path returns
        // null.
        if (path.length == 1 && "pack.mcmeta".equals(path[0])) {
            // Each call opens a new stream over the shared byte array.
            return () -> new ByteArrayInputStream(PACK_MCMETA);
        }
        return null;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType packType, Identifier location) {
        // Other namespaces are never answered, so the pack cannot replace another mod's files.
        if (!"decocraft".equals(location.getNamespace())) return null;
        String path = location.getPath();
        if (packType == PackType.CLIENT_RESOURCES) {
            // Exact paths are tested before the generic prefixes, so filler files get fixed JSON
            // instead of the deco generators.
            if (path.equals("lang/en_us.json")) {
                return toSupplier(generateLangJson());
            }
            // Both filler blocks share one unconditional variant pointing at the filler model.
            if (path.equals("blockstates/filler.json") || path.equals("blockstates/roof_filler.json")) {
                return toSupplier("{\"variants\":{\"\":{\"model\":\"decocraft:block/filler\"}}}");
            }
            if (path.equals("models/block/filler.json")) {
                // The filler model declares only a particle texture.
                return toSupplier("{\"textures\":{\"particle\":\"minecraft:block/glass\"}}");
            }
            if (path.startsWith("blockstates/") && path.endsWith(".json")) {
                // Only names in DECOBLOCKS get a blockstate; anything else falls through and ends
                // as null.
                String name = extractName(path, "blockstates/");
                if (name != null && ModuleBlocks.DECOBLOCKS.containsKey(name)) {
                    return toSupplier(generateBlockstateJson(name));
                }
            }
            if (path.startsWith("models/block/") && path.endsWith(".json")) {
                // The nested calls run innermost first, so the lift suffix, appended last by
                // generateBlockstateJson, is handled before the door, light, water and connect
                // suffixes.
                String name = extractName(path, "models/block/");
                // strip lift, door, light, water and connect suffixes back to the base deco
                String base = name == null ? null : ConnectMask.stripSuffix(
                        DecoWaterBlock.stripModelSuffix(
                        DecoLight.stripModelSuffix(
                        DecoDoor.stripModelSuffix(
                        DecoLift.stripModelSuffix(name)))));
                // Any model whose stripped name is a deco gets the same generated JSON, covering
                // every suffixed id the blockstates reference.
                if (base != null && ModuleBlocks.DECOBLOCKS.containsKey(base)) {
                    return toSupplier(generateBlockModelJson(base));
                }
            }
            if (path.startsWith("models/item/") && path.endsWith(".json")) {
                String name = extractName(path, "models/item/");
                // The same three-way item test guards items/ below, so models and definitions
                // exist for exactly the same names.
                if (name != null && (isRegisteredItem(name) || isStandaloneItem(name) || isHiddenWithItem(name))) {
                    return toSupplier(generateItemModelJson(name));
                }
            }
            if (path.startsWith("items/") && path.endsWith(".json")) {
                String name = extractName(path, "items/");
                if (name != null && (isRegisteredItem(name) || isStandaloneItem(name) || isHiddenWithItem(name))) {
                    return toSupplier(generateItemJson(name));
                }
            }
        }
        if (packType == PackType.SERVER_DATA) {
            // Server data answers only the roofs tag and block loot tables.
            if (path.equals(ROOFS_TAG)) {
                return toSupplier(generateRoofsTagJson());
            }
            // Loot tables are served for every registered deco, hidden ones included.
            if (path.startsWith("loot_table/blocks/") && path.endsWith(".json")) {
                String name = extractName(path, "loot_table/blocks/");
                if (name != null && ModuleBlocks.DECOBLOCKS.containsKey(name)) {
                    return toSupplier(generateLootTableJson(name));
                }
            }
        }
        // null signals that this pack has no such file.
        return null;
    }

    @Override
    public void listResources(PackType packType, String namespace, String path, ResourceOutput output) {
        // path is the directory being listed; each branch accepts that directory, a parent such as
        // "models", or a deeper prefix, and emits every matching resource with its content
        // generated right away.
        if (!"decocraft".equals(namespace)) return;
        if (packType == PackType.CLIENT_RESOURCES) {
            if ("lang".equals(path) || path.startsWith("lang/")) {
                // Same lang JSON that getResource serves.
                emit(output, "lang/en_us.json", generateLangJson());
            }
            if ("blockstates".equals(path) || path.startsWith("blockstates/")) {
                emit(output, "blockstates/filler.json", "{\"variants\":{\"\":{\"model\":\"decocraft:block/filler\"}}}");
                emit(output, "blockstates/roof_filler.json", "{\"variants\":{\"\":{\"model\":\"decocraft:block/filler\"}}}");
                // One blockstate per registered deco, from the same generator getResource uses.
                for (String name : ModuleBlocks.DECOBLOCKS.keySet()) {
                    emit(output, "blockstates/" + name + ".json", generateBlockstateJson(name));
                }
            }
            if ("models".equals(path) || "models/block".equals(path) || path.startsWith("models/block/")) {
                emit(output, "models/block/filler.json", "{\"textures\":{\"particle\":\"minecraft:block/glass\"}}");
                for (String name : ModuleBlocks.DECOBLOCKS.keySet()) {
                    // getResource accepts any suffixed name, but listing must spell out each
                    // suffixed model id a blockstate can reference.
                    emit(output, "models/block/" + name + ".json", generateBlockModelJson(name));
                    // the blockstate's raised and mirrored variants point at `<model>__l`,
                    // `<model>__m` and `<model>__m__l` placeholders
                    if (liftable(name) || mirrorable(name)) {
                        // Lifted ids are derived from the unlifted blockstate, each distinct model
                        // id gaining __l; a plain deco's four facing variants share
                        // decocraft:block/<name>, so one file models/block/<name>__l.json results.
                        JsonObject variants = JsonParser.parseString(generateUnliftedBlockstateJson(name))
                                .getAsJsonObject().getAsJsonObject("variants");
                        // LinkedHashSet drops repeated ids while keeping first-seen order.
                        Set<String> ids = new LinkedHashSet<>();
                        for (Map.Entry<String, JsonElement> v : variants.entrySet()) {
                            ids.add(v.getValue().getAsJsonObject().get("model").getAsString());
                        }
                        for (String id : ids) {
                            // Cuts the namespace and colon, leaving a path such as block/<name>.
                            String modelPath = id.substring(id.indexOf(':') + 1);
                            if (liftable(name)) {
                                emit(output, "models/" + modelPath + "__l.json", generateBlockModelJson(name));
                            }
                            if (mirrorable(name)) {
                                emit(output, "models/" + modelPath + "__m.json", generateBlockModelJson(name));
                                if (liftable(name)) {
                                    emit(output, "models/" + modelPath + "__m__l.json", generateBlockModelJson(name));
                                }
                            }
                        }
                    }
                    // above-water decos ship the __w placeholder their on_water variants point at
                    JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(name);
                    // Same condition as the water blockstate, so every on_water=true model it
                    // names is listed.
                    if (entry != null && entry.above_water && DecoWaterBlock.hasWaterOffset(entry)) {
                        emit(output, "models/block/" + name + "__w.json", generateBlockModelJson(name));
                    }
                    // toggling lamps ship the placeholder their lit=false
                    // blockstate points at
                    if (DecoLight.toggles(entry)) {
                        // Matches the lit=false variants of the lamp blockstate.
                        emit(output, "models/block/" + name + "__off.json", generateBlockModelJson(name));
                    }
                    if (ConnectRules.has(entry)) {
                        // one placeholder per shape rule
                        for (int rule = 0; rule < ConnectRules.count(entry); rule++) {
                            emit(output, "models/block/" + name + ConnectMask.modelSuffix(rule) + ".json", generateBlockModelJson(name));
                        }
                    } else if (ConnectShapes.has(entry)) {
                        // One file for each shape code the entry lists.
                        for (int code : ConnectShapes.codes(entry)) {
                            emit(output, "models/block/" + name + ConnectMask.modelSuffix(code) + ".json", generateBlockModelJson(name));
                        }
                    } else if (DecoConnectingBlock.isConnecting(entry)) {
                        int maskCount = DecoConnectingBlock.maskCount(entry);
                        // Plain connecting decos get one model per mask index from 0 to maskCount
                        // - 1.
                        for (int mask = 0; mask < maskCount; mask++) {
                            emit(output, "models/block/" + name + ConnectMask.modelSuffix(mask) + ".json", generateBlockModelJson(name));
                        }
                    }
                }
            }
            if ("models".equals(path) || "models/item".equals(path) || path.startsWith("models/item/")) {
                for (String name : ModuleBlocks.DECOBLOCKS.keySet()) {
                    // only names that are items: non-hidden decos, or hidden ones with their own item
                    if (!isRegisteredItem(name) && !isHiddenWithItem(name)) continue;
                    emit(output, "models/item/" + name + ".json", generateItemModelJson(name));
                }
                // items registered without a deco block
                emitStandaloneItems(output, "models/item/", true);
            }
            if ("items".equals(path) || path.startsWith("items/")) {
                for (String name : ModuleBlocks.DECOBLOCKS.keySet()) {
                    // same filter as for item models
                    if (!isRegisteredItem(name) && !isHiddenWithItem(name)) continue;
                    emit(output, "items/" + name + ".json", generateItemJson(name));
                }
                // same standalone fill-in for item definitions
                emitStandaloneItems(output, "items/", false);
            }
        }
        if (packType == PackType.SERVER_DATA) {
            if ("tags".equals(path) || "tags/block".equals(path) || path.startsWith("tags/block/")) {
                // The roofs tag is emitted for tags, tags/block or any deeper request.
                emit(output, ROOFS_TAG, generateRoofsTagJson());
            }
            // Loot tables: every deco gets a block loot table.
            if ("loot_table".equals(path) || "loot_table/blocks".equals(path)
                    || path.startsWith("loot_table/blocks/")) {
                for (String name : ModuleBlocks.DECOBLOCKS.keySet()) {
                    // Hidden decos are listed as well; their tables have no pools when no base
                    // item exists.
                    emit(output, "loot_table/blocks/" + name + ".json", generateLootTableJson(name));
                }
            }
        }
    }

    @Override
    public Set<String> getNamespaces(PackType packType) {
        // Other pack types report no namespaces; the two supported types report only decocraft.
        if (packType != PackType.CLIENT_RESOURCES && packType != PackType.SERVER_DATA) return Set.of();
        return Set.of("decocraft");
    }

    @Nullable
    @Override
    public <T> T getMetadataSection(MetadataSectionType<T> type) throws IOException {
        // No metadata section is provided for any type.
        return null;
    }

    @Override
    public PackLocationInfo location() { return locationInfo; }

    @Override
    public void close() {
        // Nothing to release.
    }

    // ——— Helpers ———

    @Nullable
    private static String extractName(String path, String prefix) {
        // Assumes path starts with prefix and ends in .json, which every caller checks first;
        // "blockstates/chair.json" with prefix "blockstates/" gives "chair", while
        // "blockstates/.json" gives an empty name, returned as null.
        String name = path.substring(prefix.length(), path.length() - ".json".length());
        return name.isEmpty() ? null : name;
    }

    private static IoSupplier<InputStream> toSupplier(String json) {
        // The string is encoded once, and every open of the supplier gets a fresh stream over the
        // same bytes, so the resource can be read repeatedly.
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        return () -> new ByteArrayInputStream(bytes);
    }

    private static void emit(ResourceOutput output, String path, String json) {
        // Paths are relative to the decocraft namespace, e.g. models/block/<name>.json.
        Identifier id = Identifier.fromNamespaceAndPath("decocraft", path);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        output.accept(id, () -> new ByteArrayInputStream(bytes));
    }

    /**
     * Emit item models or item definitions for every decocraft item in the
     * item registry that isn't in ModuleBlocks.DECOBLOCKS.
     */
    private static void emitStandaloneItems(ResourceOutput output, String prefix,
                                            boolean isModel) {
        // Walks every registered item and keeps decocraft ones that have no deco block.
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            if (!"decocraft".equals(id.getNamespace())) continue;
            String name = id.getPath();
            if (ModuleBlocks.DECOBLOCKS.containsKey(name)) continue; // already handled in the main loop
            // isModel picks between the item model generator and the item definition generator.
            String json = isModel ? generateItemModelJson(name) : generateItemJson(name);
            emit(output, prefix + name + ".json", json);
        }
    }
}
