/*
 * Builds every decoration block from the JSON definitions during class initialisation and queues
 * them, along with items for the visible ones, on Forge deferred registers. The static block runs
 * five steps in a fixed order: gather entries, expand flipbooks into numbered copies, load each
 * model while filling in a missing decoref and shape, load bounding-box models, then create and
 * register the blocks. Results are shared through static fields: DECOBLOCKS keyed by decoref,
 * MAT_TO_BB_MODEL for models and bounding boxes, DECOFAKE, and four block arrays that tile entity
 * types read when their suppliers run.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecoFakeBlock;
import com.lanvorio.decocraft.common.blocks.DecoSeatBlock;
import com.lanvorio.decocraft.common.blocks.DecobenchBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.DecomposerBlock;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.utils.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.item.BlockItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public class ModuleBlocks {

    /**
     * Blocks queued here reach the game registry only once this DeferredRegister is attached to
     * the mod event bus.
     */
    public static final DeferredRegister<Block> REGISTER = DeferredRegister.create(ForgeRegistries.BLOCKS, "decocraft");

    public static Map<String, RegistryObject<Block>> DECOBLOCKS = new HashMap<>();

    /**
     * These arrays are assigned at the end of registerModels, and each block appears in at most
     * one of the four.
     */
    public static Block[] SCRIPT_FLIPBOOK_TE_NEEDED;
    public static Block[] ANIMATED_TE_NEEDED;

    public static Block[] DECOBENCH_TE_NEEDED;
    public static Block[] DECOMPOSER_TE_NEEDED;

    /**
     * Keyed by decoref, or by a bounding box's model name; a bounding box with the same key
     * replaces the display model that readModels stored here.
     */
    public static Map<String, BBModel> MAT_TO_BB_MODEL = new HashMap<>();

    public static RegistryObject<Block> DECOFAKE;

    static {

        // matToModel holds only display models, so registerModels can look blocks up without
        // bounding boxes that share a key getting in the way.
        List<JsonContainer.Entry> models = new ArrayList<>();
        List<JsonContainer.Entry> boundingBoxes = new ArrayList<>();
        Map<String, BBModel> matToModel = new HashMap<>();

        collectModels(models, boundingBoxes);
        // Flipbook expansion must come before readModels, so that the copies it adds also get
        // their models parsed and keyed by their numbered decoref.
        registerFlipbooks(models);
        readModels(models, matToModel);
        readBoundingBoxes(boundingBoxes);
        registerModels(models, matToModel);
    }

    /**
     * Parses the files listed by "decocraft.json" for model and bounding box data, and collects them into lists.
     */
    private static void collectModels(List<JsonContainer.Entry> models, List<JsonContainer.Entry> boundingBoxes) {
        String[] paths = JsonParser.parseFiles("assets/decocraft/decocraft.json");

        for (String path : paths) {
            JsonContainer entries = JsonParser.parseDecocraft("assets/decocraft/" + path);
            // If a listed file has no models or bounding_boxes array, that field is null and
            // Arrays.stream throws, which aborts class initialisation.
            models.addAll(Arrays.stream(entries.models).collect(Collectors.toList()));
            boundingBoxes.addAll(Arrays.stream(entries.bounding_boxes).collect(Collectors.toList()));
        }
    }

    /**
     * Finds and registers flipbook models, by duplicating the entries and changing the names and materials to correspond with flipbook image order.
     */
    private static void registerFlipbooks(List<JsonContainer.Entry> models) {
        List<JsonContainer.Entry> toAdd = new ArrayList<>();
        List<JsonContainer.Entry> toRemove = new ArrayList<>();

        for (JsonContainer.Entry meta : models) {
            if (meta.flipbook != null && meta.flipbook.images >= 2) {
                for (int i = 0; i < meta.flipbook.images; i++) {
                    JsonContainer.Entry entry = new JsonContainer.Entry(meta);
                    // For example, material "lamp" with no decoref and 3 images gives copies whose
                    // decoref and material are "lamp.00", "lamp.01" and "lamp.02". Only ".00"
                    // stays visible, so the others get no item. Each copy keeps images 3, which
                    // later puts it in the script list.
                    entry.decoref = String.format("%s.%02d", meta.decoref != null ? meta.decoref : meta.material, i);
                    entry.material = String.format("%s.%02d", meta.material, i);
                    if (i != 0)
                        entry.hidden = true;
                    toAdd.add(entry);
                }
                // The original is removed and the copies are added only after the loop, because
                // changing models while iterating over it would throw
                // ConcurrentModificationException.
                toRemove.add(meta);
            }
        }

        models.removeAll(toRemove);
        models.addAll(toAdd);
    }

    /**
     * Reads all bbmodel files associated with the entries provided.
     */
    private static void readModels(List<JsonContainer.Entry> models, Map<String, BBModel> matToModel) {
        // A single zip handle is shared by every parse in the loop and closed after it.
        ZipFile zipfile = JsonParser.openZip();
        for (JsonContainer.Entry meta : models) {
            BBModel model = JsonParser.parseModel("assets/decocraft/models/bbmodel/" + meta.model + ".bbmodel", zipfile);
            // Defaults apply in order: decoref falls back to material, then shape falls back to
            // the resulting decoref. A later entry with a duplicate decoref overwrites the earlier
            // model in both maps.
            if (meta.decoref == null) meta.decoref = meta.material;
            if (meta.shape == null) meta.shape = meta.decoref;
            matToModel.put(meta.decoref, model);
            MAT_TO_BB_MODEL.put(meta.decoref, model);
        }
        JsonParser.closeZip(zipfile);
    }

    /**
     * Reads all the bbmodel files associated with the bounding boxes provided.
     */
    private static void readBoundingBoxes(List<JsonContainer.Entry> boundingBoxes) {
        ZipFile zipfile = JsonParser.openZip();
        for (JsonContainer.Entry meta : boundingBoxes) {
            BBModel model = JsonParser.parseModel("assets/decocraft/bounding_boxes/bbmodel/" + meta.model + ".bbmodel", zipfile);
            // This runs after readModels, so a matching key overwrites the display model in
            // MAT_TO_BB_MODEL but not in matToModel.
            MAT_TO_BB_MODEL.put(meta.decoref != null ? meta.decoref : meta.model, model);
        }
        JsonParser.closeZip(zipfile);
    }

    /**
     * Instantiates blocks and registers them with the game, with a BlockItem for every entry that isn't hidden.
     * Also collects the blocks that need additional TileEntities.
     */
    private static void registerModels(List<JsonContainer.Entry> models, Map<String, BBModel> matToModel) {
        List<Block> scriptTeNeeded = new ArrayList<>();
        List<Block> animatedTeNeeded = new ArrayList<>();
        List<Block> decobenchTeNeeded = new ArrayList<>();
        List<Block> decomposerTeNeeded = new ArrayList<>();
        for (JsonContainer.Entry meta : models) {
            ItemGroup group = GroupSelector.SELECT.get(meta.tabs);

            BBModel model = matToModel.get(meta.decoref);

            Block block;

            // A missing or unrecognised type falls back to a plain DecocraftBlock.
            if (meta.type != null) {
                switch (meta.type) {
                    case "bed": {
                        block = new DecoBedBlock(meta, model);
                        break;
                    }
                    case "seat": {
                        block = new DecoSeatBlock(meta, model);
                        break;
                    }
                    case "animated": {
                        block = new DecoAnimatedBlock(meta, model);
                        break;
                    }
                    case "fake_block": {
                        block = new DecoFakeBlock(meta, model);
                        break;
                    }
                    case "decobench": {
                        block = new DecobenchBlock(meta, model);
                        break;
                    }
                    case "decomposer": {
                        block = new DecomposerBlock(meta, model);
                        break;
                    }
                    default:
                        block = new DecocraftBlock(meta, model);
                        break;
                }
            } else {
                block = new DecocraftBlock(meta, model);
            }

            // Hidden entries get a block without an item; all others get a DecoBlockItem in the
            // selected group, registered under the same decoref name as the block.
            RegistryObject<Block> register = meta.hidden ? register(meta.decoref, block) : register(meta.decoref, block, group);
            DECOBLOCKS.put(meta.decoref, register);

            // If several entries have type fake_block, the last one processed is the one kept.
            if (Objects.equals(meta.type, "fake_block"))
                DECOFAKE = register;

            // The else-if chain puts each block in at most one list. A trigger script or more than
            // one flipbook image takes precedence over the animated, decobench and decomposer
            // types, so such a block goes only into the script list.
            if ((meta.script != null && meta.script.trigger != null) || meta.flipbook.images > 1)
                scriptTeNeeded.add(block);
            else if (Objects.equals(meta.type, "animated"))
                animatedTeNeeded.add(block);
            else if (Objects.equals(meta.type, "decobench"))
                decobenchTeNeeded.add(block);
            else if (Objects.equals(meta.type, "decomposer"))
                decomposerTeNeeded.add(block);
        }

        // An empty list gives an empty array rather than null.
        SCRIPT_FLIPBOOK_TE_NEEDED = scriptTeNeeded.toArray(new Block[0]);
        ANIMATED_TE_NEEDED = animatedTeNeeded.toArray(new Block[0]);
        DECOBENCH_TE_NEEDED = decobenchTeNeeded.toArray(new Block[0]);
        DECOMPOSER_TE_NEEDED = decomposerTeNeeded.toArray(new Block[0]);
    }

    /**
     * Registers a block without a BlockItem.
     */
    private static RegistryObject<Block> register(String name, Block block) {
        // The cast selects the Supplier overload; a bare null would match several overloads and
        // fail to compile.
        return register(name, block, (Supplier<BlockItem>) null);
    }

    private static RegistryObject<Block> register(String name, Block block, ItemGroup group) {
        return register(name, block, new Item.Properties().func_200916_a(group));
    }

    private static RegistryObject<Block> register(String name, Block block, Item.Properties properties) {
        // The item is created lazily by the item register, but it wraps the block instance that
        // was already built.
        return register(name, block, () -> new DecoBlockItem(block, properties));
    }

    private static RegistryObject<Block> register(String name, Block block, @Nullable Supplier<BlockItem> supplier) {
        if (supplier != null) {
            ModuleItems.REGISTER.register(name, supplier);
        }
        // The supplier returns the block built in registerModels instead of a new one, so the
        // registered block is the same instance held in the tile entity arrays.
        return REGISTER.register(name, () -> block);
    }

    private static RegistryObject<Block> register(String name, Block block, @Nullable Function<Block, BlockItem> function) {
        if (function != null) {
            ModuleItems.REGISTER.register(name, () -> function.apply(block));
        }
        return REGISTER.register(name, () -> block);
    }
}
