/*
 * Reads tab definitions from nested string maps into static tables, then turns each top-level
 * group into a registered creative-mode tab. loadGroups must run before registerCreativeTabs,
 * which walks SELECT and PARENT to rebuild CHILDREN and to decide which groups get their own tab.
 * A group whose parent is itself a top-level group is folded into that parent's tab instead of
 * being registered separately. Each tab's contents are computed lazily, by reading a reflective
 * `meta` field on every block in ModuleBlocks.DECOBLOCKS_TABS and mapping it to a decocraft item
 * id.
 */
package com.lanvorio.decocraft.common.groups;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.utils.MapUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.RegisterEvent;

public class GroupSelector {
	
	/**
	 * Tab key -> group definition. Only entries with both a label and an icon land here, and only
	 * these keys can become tabs or parents.
	 */
	public static final Map<String, DecocraftGroup> SELECT = new HashMap<String, DecocraftGroup>();
	/**
	 * Tab key -> registered tab, filled by registerCreativeTabs for top-level tabs only, so nested
	 * keys never appear here.
	 */
	public static final Map<String, CreativeModeTab> TABS = new HashMap<String, CreativeModeTab>();
	// English tab name, keyed by the tab's label.
	public static final Map<String, String> NAMES = new HashMap<String, String>();
	// Key -> key of the tab it nests under in the creative menu. Optional and one level deep,
	// chosen by the tab block's `parent` field.
	public static final Map<String, String> PARENT = new HashMap<String, String>();
	// Tabs marked as categories by the tab block's `category` field.
	public static final Set<String> CATEGORY = new HashSet<String>();
	// Parent key -> child keys nested directly under it.
	public static final Map<String, List<String>> CHILDREN = new HashMap<String, List<String>>();
	
	/**
	 * Each entry is handled on its own, so when two entries share a trimmed label, the one
	 * iterated later wins in NAMES.
	 */
	public static void loadGroups(Map<String, Map<String, String>> groups) {
		for (Map.Entry<String, Map<String, String>> entry : groups.entrySet()) {
			String tabKey = entry.getKey();
			Map<String, String> value = entry.getValue();

			String label = value.get("label");
			String icon = value.get("icon");
			if (label != null && icon != null) {
				SELECT.put(tabKey, new DecocraftGroup(label, icon));
			}

			// String.valueOf turns a missing value into "null", so only an exact, case-sensitive
			// "true" marks a category.
			if ("true".equals(String.valueOf(value.get("category")))) {
				CATEGORY.add(tabKey);
			}

			String parent = value.get("parent");
			// A blank parent, or one that names the tab itself after trimming, is dropped so a tab
			// can't nest under itself. Whether the parent exists is only checked at registration.
			if (parent != null && !parent.isBlank() && !parent.trim().equals(tabKey)) {
				PARENT.put(tabKey, parent.trim());
			}

			// NAMES keys on the tab-block `label`; without a `name` the key-derived default is used.
			String name = value.get("name");
			// NAMES is filled whenever a label exists, even if the icon is missing and the group
			// never reaches SELECT.
			if (label != null) {
				if (name == null || name.trim().isEmpty()) name = defaultName(tabKey);
				NAMES.put(label.trim(), name.trim());
			}
		}
	}

	// The English default for a tab key: capitalize each underscore/hyphen/space-delimited
	// word and prepend the brand.
	static String defaultName(String key) {
		// Example: "garden_tools" gives "Decocraft - Garden Tools". Only the first letter after a
		// delimiter is raised and the rest keep their case. Each delimiter becomes one space, so
		// "a--b" gives "Decocraft - A  B".
		StringBuilder sb = new StringBuilder("Decocraft - ");
		boolean upper = true;
		for (char c : key.toCharArray()) {
			if (c == '_' || c == '-' || c == ' ') { sb.append(' '); upper = true; }
			else { sb.append(upper ? Character.toUpperCase(c) : c); upper = false; }
		}
		return sb.toString();
	}

	/**
	 * Registered decoblock for a creative-tab icon. Direct lookup first, then treat the icon as a
	 * base material and use its mapped decoref.
	 */
	static Block iconBlock(String icon) {
		// A null icon returns null without logging; the warning below only covers icons that fail
		// both lookups.
		if (icon == null) return null;
		Block b = ModuleBlocks.DECOBLOCKS.get(icon);
		if (b == null) {
			// Second chance: the icon names a base material whose decoref is a registered
			// decoblock.
			String decoref = ModuleBlocks.MATERIAL_TO_DECOREF.get(icon);
			if (decoref != null) b = ModuleBlocks.DECOBLOCKS.get(decoref);
		}
		if (b == null) Decocraft.LOGGER.warn("Creative tab icon '{}' is not a registered Decocraft block, falling back to stone", icon);
		return b;
	}

	/**
	 * Resolves in three tiers. It first tries the decocraft item named by the icon block's meta
	 * decoref, or its material when decoref is null. If that fails it uses the block's own item,
	 * and it falls back to stone when no block was found. Any reflection or registry failure drops
	 * to the block's item, not to stone.
	 */
	public static ItemStack iconStack(String icon) {
		Block iconBlock = iconBlock(icon);
		if (iconBlock != null) {
			try {
				// Try to find the meta field in the class hierarchy
				Field metaField = null;
				Class<?> currentClass = iconBlock.getClass();
				// getDeclaredField ignores inherited fields, so the loop climbs superclasses until
				// a class declaring `meta` is found or the hierarchy ends.
				while (currentClass != null && metaField == null) {
					try {
						metaField = currentClass.getDeclaredField("meta");
					} catch (NoSuchFieldException e) {
						// Check superclass
						currentClass = currentClass.getSuperclass();
					}
				}
				if (metaField != null) {
					metaField.setAccessible(true);
					Object metaObj = metaField.get(iconBlock);
					if (metaObj instanceof JsonContainer.Entry) {
						JsonContainer.Entry meta = (JsonContainer.Entry) metaObj;
						String itemId = meta.decoref != null ? meta.decoref : meta.material;
						if (itemId != null) {
							Identifier identifier = Identifier.fromNamespaceAndPath("decocraft", itemId);
							if (BuiltInRegistries.ITEM.containsKey(identifier)) {
								Item item = BuiltInRegistries.ITEM.getValue(identifier);
								// An unregistered id or an air item falls through to the block's
								// own stack below.
								if (item != null && !item.equals(Items.AIR)) {
									return new ItemStack(item);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Fall through
			}
			return new ItemStack(iconBlock);
		}
		return new ItemStack(Items.STONE);
	}

	// Does this block belong in this tab or one of its children
	private static boolean inTab(JsonContainer.Entry meta, String key) {
		// Only one level is checked. Grandchildren never appear in CHILDREN, since registration
		// refuses to nest under a parent that itself has a parent.
		if (meta.hasTab(key)) return true;
		for (String child : CHILDREN.getOrDefault(key, List.of())) {
			if (meta.hasTab(child)) return true;
		}
		return false;
	}

	public static void registerCreativeTabs(RegisterEvent event) {
		// Rebuilt on every call, so registering again does not append duplicate children.
		CHILDREN.clear();
		// Sorted iteration keeps each parent's child list in key order, which fixes the order of
		// extras below. A child is accepted only if its parent is a defined group that is not
		// nested itself; otherwise the key keeps its own tab. Example: with a->b and b->c, and c
		// top-level, b nests under c, but a stays top-level because b has a parent.
		for (String key : MapUtil.sortByKey(SELECT).keySet()) {
			String parent = PARENT.get(key);
			if (parent != null && SELECT.containsKey(parent) && !PARENT.containsKey(parent)) {
				CHILDREN.computeIfAbsent(parent, k -> new ArrayList<>()).add(key);
			}
		}
		// One tab per group, sorted by key.
		for (Map.Entry<String,DecocraftGroup> entry : MapUtil.sortByKey(SELECT).entrySet()) {
			String key = entry.getKey();
			DecocraftGroup group = entry.getValue();

			// Nested tabs are built into their parent's menu instead of getting their own.
			if (PARENT.containsKey(key) && CHILDREN.getOrDefault(PARENT.get(key), List.of()).contains(key)) continue;

			// The icon supplier defers iconStack until the tab is shown. The title is a
			// translation key taken from the group label.
			CreativeModeTab tab = CreativeModeTab.builder()
			.icon(() -> iconStack(group.icon()))
			.title(Component.translatable(group.label()))
			.displayItems((parameters, output) -> {
				// The group's own blocks first, then the extra items of the group and its children.
				Set<net.minecraft.world.item.Item> shown = new HashSet<>();
				// A block passes when its meta is not hidden and lists this tab or one of its
				// children. A block with no meta field, with meta that is not an Entry, or with a
				// reflection failure passes only for the "all" tab.
				ModuleBlocks.DECOBLOCKS_TABS.stream().filter(f -> {
					try {
						// Try to find the meta field in the class hierarchy
						Field metaField = null;
						Class<?> currentClass = f.getClass();
						while (currentClass != null && metaField == null) {
							try {
								metaField = currentClass.getDeclaredField("meta");
							} catch (NoSuchFieldException e) {
								// Check superclass
								currentClass = currentClass.getSuperclass();
							}
						}
						if (metaField == null) return "all".equals(key);
						metaField.setAccessible(true);
						Object metaObj = metaField.get(f);
						if (metaObj instanceof JsonContainer.Entry) {
							JsonContainer.Entry meta = (JsonContainer.Entry) metaObj;
							return !meta.hidden && inTab(meta, key);
						}
					} catch (Exception e) {
						// Ignore
					}
					return "all".equals(key);
				}).forEach(f -> {
					// Dedup against our extras below: first occurrence wins.
					try {
						// Try to find the meta field in the class hierarchy
						Field metaField = null;
						Class<?> currentClass = f.getClass();
						while (currentClass != null && metaField == null) {
							try {
								metaField = currentClass.getDeclaredField("meta");
							} catch (NoSuchFieldException e) {
								// Check superclass
								currentClass = currentClass.getSuperclass();
							}
						}
						// Blocks lacking a meta field pass the filter for "all" but add nothing
						// here, since no item id can be derived for them.
						if (metaField == null) return;
						metaField.setAccessible(true);
						Object metaObj = metaField.get(f);
						if (metaObj instanceof JsonContainer.Entry) {
							JsonContainer.Entry meta = (JsonContainer.Entry) metaObj;
							String itemId = meta.decoref != null ? meta.decoref : meta.material;
							if (itemId != null) {
								Identifier identifier = Identifier.fromNamespaceAndPath("decocraft", itemId);
								if (BuiltInRegistries.ITEM.containsKey(identifier)) {
									net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.getValue(identifier);
									// shown.add returns false for an item already listed, so two
									// blocks mapping to the same decoref produce one entry.
									if (item != null && !item.equals(Items.AIR) && shown.add(item)) {
										output.accept(new ItemStack(item));
									}
								}
							}
						}
					} catch (Exception e) {
						// Ignore
					}
				});

				// Extra items registered for this tab and its children.
				List<String> listed = new ArrayList<>();
				// The tab's own extras come before its children's, and children follow CHILDREN's
				// key order.
				listed.add(key);
				listed.addAll(CHILDREN.getOrDefault(key, List.of()));
				for (String tabKey : listed) {
					List<net.minecraft.world.item.Item> tabItems = ModuleBlocks.ITEMS_PER_GROUP.get(tabKey);
					if (tabItems == null) continue;
					for (net.minecraft.world.item.Item it : tabItems) {
						if (shown.add(it)) {
							output.accept(new ItemStack(it));
						}
					}
				}

				// The crafting tab also lists the raw materials, tools and the brush.
				if (key.equals("crafting")) {
					// The LinkedHashSet keeps the listing order and merges an item found in
					// several maps. Nulls are skipped below, so a missing item is simply left out.
					java.util.Set<net.minecraft.world.item.Item> crafting = new java.util.LinkedHashSet<>();
					crafting.add(ModuleItems.RAW_MATERIAL);
					crafting.addAll(DecoBenches.RAW_MATERIALS.values());
					crafting.addAll(DecoBenches.TOOL_ITEMS.values());
					crafting.addAll(DecoBenches.BLOCK_TOOL_ITEMS.values());
					crafting.add(ModuleItems.DECOBRUSH);
					for (net.minecraft.world.item.Item it : crafting) {
						if (it != null && shown.add(it)) output.accept(new ItemStack(it));
					}
				}
			}).build();
			// Registered under decocraft:<key>, and TABS keeps the same instance for lookup by
			// key.
			Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, Identifier.fromNamespaceAndPath("decocraft", key), tab);
			TABS.put(key, tab);
		}
	}

}
