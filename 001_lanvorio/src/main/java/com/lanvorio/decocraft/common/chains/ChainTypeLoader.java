/*
 * Keeps static lookup tables keyed by string: chain types by id, parsed BBModels by model name,
 * and placement items by type id. Item names are the type id plus "_chain", and getChainTypeOfItem
 * strips that suffix to find the type again. getItemModelName returns a name only after
 * loadChainModel has stored that model. The maps are plain HashMaps with no locking.
 */
package com.lanvorio.decocraft.common.chains;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ChainTypeLoader {

    //Suffix of chain placement item names ("<type id>_chain").
    public static final String ITEM_SUFFIX = "_chain";

    private static final Map<String, ChainType> CHAIN_TYPES = new HashMap<>();
    private static final Map<String, BBModel> CHAIN_MODELS = new HashMap<>();
    private static final Map<String, Item> CHAIN_ITEMS = new HashMap<>();

    //Register a chain type
    public static void registerChainType(ChainType type) {
        CHAIN_TYPES.put(type.id, type);
    }

    //Every registered chain placement item
    public static Collection<Item> getAllChainItems() {
        return CHAIN_ITEMS.values();
    }

    //Load a chain model
    public static void loadChainModel(String modelName) {
        // Only successful loads are stored, so a missing or failing model is looked up again on
        // every call.
        if (CHAIN_MODELS.containsKey(modelName)) {
            return;
        }

        String modelPath = "assets/decocraft/models/bbmodel/" + modelName + ".bbmodel";
        // The resource is found through the class loader, using the bbmodel path built from the
        // name.
        InputStream stream = ChainTypeLoader.class.getClassLoader().getResourceAsStream(modelPath);
        if (stream != null) {
            try {
                BBModelLoader loader = new BBModelLoader();
                BBModel model = loader.loadModel(stream);
                if (model != null) {
                    CHAIN_MODELS.put(modelName, model);
                } else {
                    Decocraft.LOGGER.error("[ChainTypeLoader] Failed to parse chain model: {}", modelName);
                }
            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace.
                Decocraft.LOGGER.error("[ChainTypeLoader] Failed to load chain model {}: {}", modelName, e.getMessage());
            }
        } else {
            Decocraft.LOGGER.error("[ChainTypeLoader] Chain model not found: {}", modelPath);
        }
    }

    //Get a chain type by id
    public static ChainType getChainType(String id) {
        return CHAIN_TYPES.get(id);
    }

    //Get a loaded model
    public static BBModel getModel(String modelName) {
        return CHAIN_MODELS.get(modelName);
    }

    //Register a chain item for a chain type
    public static void registerChainItem(String chainTypeId, Item item) {
        CHAIN_ITEMS.put(chainTypeId, item);
    }

    //Get a chain item stack for a chain type, or an empty stack if none is registered
    public static ItemStack getItemForChainType(String chainTypeId) {
        Item item = CHAIN_ITEMS.get(chainTypeId);
        // Each call creates a new stack; unknown ids get the shared empty stack.
        return item != null ? new ItemStack(item) : ItemStack.EMPTY;
    }

    //Get all chain item names
    public static Collection<String> getChainItemNames() {
        List<String> names = new ArrayList<>();
        for (String id : CHAIN_ITEMS.keySet()) {
            // For example, type id "iron" is listed as "iron_chain".
            names.add(id + ITEM_SUFFIX);
        }
        return names;
    }

    //Get chain type by item name
    public static ChainType getChainTypeOfItem(String itemName) {
        if (itemName == null || !itemName.endsWith(ITEM_SUFFIX)) {
            return null;
        }
        // "iron_chain" looks up "iron"; a bare "_chain" looks up the empty id.
        return CHAIN_TYPES.get(itemName.substring(0, itemName.length() - ITEM_SUFFIX.length()));
    }

    //Get the model name for the item of a chain type (first model of the models list)
    public static String getItemModelName(ChainType type) {
        if (type == null || type.models == null || type.models.isEmpty()) {
            return null;
        }
        //Only return if the model is actually loaded
        String model = type.models.get(0);
        // Returns null until loadChainModel has stored this first model.
        return CHAIN_MODELS.containsKey(model) ? model : null;
    }

    //Get the material for the item of a chain type
    public static String getItemMaterial(ChainType type) {
        // Unlike getItemModelName, there is no null check on type; the first per-model material
        // wins over the global one.
        if (type.model_materials != null && !type.model_materials.isEmpty()) {
            return type.model_materials.get(0);
        }
        return type.material;
    }
}
