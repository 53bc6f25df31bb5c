/*
 * Builds and registers items under the decocraft namespace: one block item for each non-hidden
 * decoration block in ModuleBlocks.DECOBLOCKS, plus a raw material item and the model switch tool.
 * Each decoration item takes its creative tab and registry path from its block's
 * JsonContainer.Entry.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.common.items.ToolModelSwitch;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public class ModuleItems {
    public static Item RAW_MATERIAL;
    public static Item TOOL_MODELSWITCH;

    public static void register(RegisterEvent event) {
        ModuleBlocks.DECOBLOCKS.forEach((key, value) -> {
            // Every value in DECOBLOCKS must be a DecocraftBlock, or this cast throws.
            DecocraftBlock block = (DecocraftBlock) value;
            JsonContainer.Entry meta = block.meta;
            // Hidden entries get no item at all.
            if (!meta.hidden) {
                CreativeModeTab group = GroupSelector.SELECT.get(meta.tabs);
                Item.Properties properties = new Item.Properties().m_41491_(group);
                Item blockItem = new DecoBlockItem(block, properties);
                event.register(ForgeRegistries.Keys.ITEMS, helper -> {
                    // The registry path is meta.decoref. The callback registers only when the
                    // event is for the item registry, although the item object is built on every
                    // call.
                    helper.register( new ResourceLocation("decocraft", meta.decoref), blockItem);
                });
            }
        });

        // Both standalone items go into the tab that GroupSelector.SELECT maps from "crafting".
        RAW_MATERIAL = new Item(new Item.Properties().m_41491_(GroupSelector.SELECT.get("crafting")));
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            helper.register(new ResourceLocation("decocraft", "raw_material"), RAW_MATERIAL);
        });

        TOOL_MODELSWITCH = new ToolModelSwitch(new Item.Properties().m_41491_(GroupSelector.SELECT.get("crafting")));
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            helper.register(new ResourceLocation("decocraft", "tool_modelswitch"), TOOL_MODELSWITCH);
        });
    }
}
