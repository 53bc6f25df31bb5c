/*
 * Builds one creative tab for each entry of GroupSelector.SELECT and registers it with the
 * RegisterEvent under the id decocraft:<key>, going through the entries in the order
 * MapUtil.sortByKey returns. A tab's contents come from ModuleBlocks.DECOBLOCKS_TABS and are
 * filled only when its display-items lambda runs.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.groups.DecocraftGroup;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.utils.MapUtil;

import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegisterEvent;

public class ModuleCreativeTabs {

	public static void register(RegisterEvent event) {
		for (Map.Entry<String, DecocraftGroup> entry : MapUtil.sortByKey(GroupSelector.SELECT).entrySet()) {
			var key = entry.getKey();
			var group = entry.getValue();
			var tab = CreativeModeTab.builder()
					.m_257737_(() -> new ItemStack(ModuleBlocks.DECOBLOCKS.get(group.icon())))
					.m_257501_((features, output) -> {
						// Keeps blocks whose meta.tabs equals this key and that are not hidden.
						// Objects.equals accepts a null tabs value, but every entry must be a
						// DecocraftBlock or the cast throws.
						ModuleBlocks.DECOBLOCKS_TABS.stream()
								.filter(f -> Objects.equals(((DecocraftBlock) f).meta.tabs, key) && 
										((DecocraftBlock) f).meta.hidden == false)
										.forEach((f) -> {	output.m_246342_(new ItemStack(f));	});
						// Only the tab keyed "crafting" also lists the raw material item, placed
						// after its blocks.
						if (key.equals("crafting")) output.m_246342_(new ItemStack(ModuleItems.RAW_MATERIAL));
					}).m_257941_(Component.m_237115_("itemGroup." + group.label())).m_257652_();
			event.register(Registries.f_279569_, helper -> helper.register(
					new ResourceLocation("decocraft", key), tab));
		}
	}

}
