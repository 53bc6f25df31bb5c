/*
 * Builds and registers every Decocraft block from the JSON definitions. register runs the steps in
 * a fixed order: it gathers definitions from every file the index lists, expands flipbook entries
 * into one entry per frame, and parses each material's display and bounding-box models from the
 * mod archive. It then creates one block per entry, registers it, and sorts it into the static
 * lookup tables and the lists of blocks that need a block entity. The static fields stay empty or
 * null until register has run.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecoFakeBlock;
import com.lanvorio.decocraft.common.blocks.DecoSeatBlock;
import com.lanvorio.decocraft.common.blocks.DecobenchBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.DecomposerBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.utils.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public class ModuleBlocks {

    /**
     * Keyed by material. A later entry with the same material replaces the earlier block here,
     * while DECOBLOCKS_TABS keeps both.
     */
    public static final Map<String, Block> DECOBLOCKS = new HashMap<>();
    public static final List<Block> DECOBLOCKS_TABS = new ArrayList<>();
    /**
     * Creative-tab groups keyed by the entry's tabs value, which may be null. Hidden entries and
     * fake blocks are left out.
     */
    public static final Map<String, List<Block>> BLOCKS_PER_GROUP = new HashMap<>();
    /**
     * These four arrays are assigned only at the end of registerModels.
     */
    public static Block[] SCRIPT_FLIPBOOK_TE_NEEDED;
    public static Block[] ANIMATED_TE_NEEDED;
    public static Block[] DECOBENCH_TE_NEEDED;
    public static Block[] DECOMPOSER_TE_NEEDED;
    // MATERIAL_TO_BBMODEL
    public static Map<String, BBModel> MAT_TO_BB_MODEL = new HashMap<>();
    public static Block DECOFAKE;

    public static void register(RegisterEvent event) {
        List<JsonContainer.Entry> models = new ArrayList<>();
        List<JsonContainer.Entry> boundingBoxes = new ArrayList<>();
        Map<String, BBModel> matToModel = new HashMap<>();
        collectModels(models, boundingBoxes);
        // Must run before readModels so that each frame material gets its own model entry, shape
        // and block.
        registerFlipbooks(models);
        readModels(models, matToModel);
        // Runs after readModels, so a bounding box whose key equals a model material overwrites
        // that material in MAT_TO_BB_MODEL. matToModel keeps only the display models.
        readBoundingBoxes(boundingBoxes);
        registerModels(models, matToModel, event);
    }

    private static void collectModels(List<JsonContainer.Entry> models, List<JsonContainer.Entry> boundingBoxes) {
        String[] paths = JsonParser.parseFiles("assets/decocraft/decocraft.json");
        for (String path : paths) {
            JsonContainer entries = JsonParser.parseDecocraft("assets/decocraft/" + path);
            // Entries are appended in the order the index lists the files.
            models.addAll(Arrays.stream(entries.models).collect(Collectors.toList()));
            boundingBoxes.addAll(Arrays.stream(entries.bounding_boxes).collect(Collectors.toList()));
        }
    }

    /**
     * An entry with two or more images is replaced by that many copies named material.NN. For
     * material lamp with 3 images this gives lamp.00, lamp.01 and lamp.02, and only lamp.00 stays
     * visible. The copies keep the same model name, so they parse the same .bbmodel file. Changes
     * are gathered and applied after the loop, because changing models while iterating it would
     * throw, and the new entries end up at the end of the list.
     */
    private static void registerFlipbooks(List<JsonContainer.Entry> models) {
        List<JsonContainer.Entry> toAdd = new ArrayList<>();
        List<JsonContainer.Entry> toRemove = new ArrayList<>();
        for (JsonContainer.Entry meta : models) {
            if (meta.flipbook != null) {
                if (meta.flipbook.images >= 2) {
                    for (int i = 0; i < meta.flipbook.images; i++) {
                        JsonContainer.Entry entry = new JsonContainer.Entry(meta);
                        entry.material = String.format("%s.%02d", meta.material, i);
                        if (i != 0) {
                            entry.hidden = true;
                        }

                        toAdd.add(entry);
                    }

                    toRemove.add(meta);
                }
            }
        }

        models.removeAll(toRemove);
        models.addAll(toAdd);
    }

    private static void readModels(List<JsonContainer.Entry> models, Map<String, BBModel> matToModel) {
        ZipFile zipfile = JsonParser.openZip();
        for (JsonContainer.Entry meta : models) {
            BBModel model = JsonParser.parseModel("assets/decocraft/models/bbmodel/" + meta.model + ".bbmodel", zipfile);

            // An entry without a shape falls back to its own material, so a flipbook frame gets
            // its frame-specific name.
            if (meta.shape == null) {
                meta.shape = meta.material;
            }

            matToModel.put(meta.material, model);

            MAT_TO_BB_MODEL.put(meta.material, model);
        }
        JsonParser.closeZip(zipfile);
    }

    private static void readBoundingBoxes(List<JsonContainer.Entry> boundingBoxes) {
        ZipFile zipfile = JsonParser.openZip();
        for (JsonContainer.Entry meta : boundingBoxes) {
            BBModel model = JsonParser.parseModel("assets/decocraft/bounding_boxes/bbmodel/" + meta.model + ".bbmodel", zipfile);
            // Entries with no material are keyed by their model name instead.
            MAT_TO_BB_MODEL.put(meta.material != null ? meta.material : meta.model, model);
        }
        JsonParser.closeZip(zipfile);
    }

    private static void registerModels(List<JsonContainer.Entry> models, Map<String, BBModel> matToModel, RegisterEvent event) {
        List<Block> scriptTeNeeded = new ArrayList<>();
        List<Block> animatedTeNeeded = new ArrayList<>();
        List<Block> decobenchTeNeeded = new ArrayList<>();
        List<Block> decomposerTeNeeded = new ArrayList<>();
        for (JsonContainer.Entry meta : models) {
            BBModel model = matToModel.get(meta.material);
            Block block;
            // A missing type and an unrecognised type both produce a plain DecocraftBlock.
            if (meta.type == null) {
                block = new DecocraftBlock(meta, model);
            } else switch (meta.type) {
                case "bed":
                    block = new DecoBedBlock(meta, model);
                    break;
                case "seat":
                    block = new DecoSeatBlock(meta, model);
                    break;
                case "animated":
                    block = new DecoAnimatedBlock(meta, model);
                    break;
                case "fake_block":
                    block = new DecoFakeBlock(meta, model);
                    break;
                case "decobench":
                    block = new DecobenchBlock(meta, model);
                    break;
                case "decomposer":
                    block = new DecomposerBlock(meta, model);
                    break;
                default:
                    block = new DecocraftBlock(meta, model);
                    break;
            }
            DECOBLOCKS.put(meta.material, block);
            DECOBLOCKS_TABS.add(block);

            if (!meta.hidden && !Objects.equals(meta.type, "fake_block")) {
                BLOCKS_PER_GROUP.computeIfAbsent(meta.tabs, k -> new ArrayList<>());
                BLOCKS_PER_GROUP.get(meta.tabs).add(block);
            }

            if (Objects.equals(meta.type, "fake_block")) {
                // Looks up the block whose material is fake_block, not the current block. DECOFAKE
                // stays null unless an entry with that material is already in DECOBLOCKS.
                DECOFAKE = DECOBLOCKS.get("fake_block");
            }

            // Forge fires RegisterEvent once per registry, and this consumer runs only for the
            // block registry.
            event.register(ForgeRegistries.Keys.BLOCKS, helper -> helper.register(new ResourceLocation("decocraft", meta.material), block));

            // && binds tighter than ||, so the test is a script with a trigger, or more than one
            // flipbook image, and every expanded frame passes through its copied image count. The
            // else-if chain puts a block in at most one list, so an animated entry with a trigger
            // goes only to the script list.
            if (meta.script != null && meta.script.trigger != null || meta.flipbook.images > 1) {
                scriptTeNeeded.add(block);
            } else if (Objects.equals(meta.type, "animated")) {
                animatedTeNeeded.add(block);
            } else if (Objects.equals(meta.type, "decobench")) {
                decobenchTeNeeded.add(block);
            } else if (Objects.equals(meta.type, "decomposer")) {
                decomposerTeNeeded.add(block);
            }
        }
        SCRIPT_FLIPBOOK_TE_NEEDED = scriptTeNeeded.toArray(new Block[0]);
        ANIMATED_TE_NEEDED = animatedTeNeeded.toArray(new Block[0]);
        DECOBENCH_TE_NEEDED = decobenchTeNeeded.toArray(new Block[0]);
        DECOMPOSER_TE_NEEDED = decomposerTeNeeded.toArray(new Block[0]);
    }
}
