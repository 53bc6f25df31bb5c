/*
 * Builds creative-mode tooltips for decocraft items from their dataset entry and block model.
 * tags() turns entry and model features into ordered Tag words. append writes them as text lines
 * when no tag has an icon; image otherwise packs them into a Card, and adds related-item sections
 * while Ctrl is held. Related items come from an Index over the item registry, built on the first
 * related() call and kept in a static field; "works on" sections are cached per tool. The static
 * control, creative, icon and hints hooks default to off and empty, so nothing is shown until they
 * are assigned.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Creative-mode tooltips for decocraft items: feature tags read from the dataset entry,
 * shown as text lines ({@link #append}) or as a tooltip card ({@link #image}) together
 * with related items while Ctrl is held.
 */
public final class DecoTooltip {

	private DecoTooltip() {}

	/** Whether Ctrl is held. */
	public static java.util.function.BooleanSupplier control = () -> false;
	/** Whether the player is in creative mode; tooltips are shown only then. */
	public static java.util.function.BooleanSupplier creative = () -> false;
	/** Tag ids that are drawn as icons. */
	public static java.util.function.Predicate<String> icon = word -> false;
	/** Extra tags shown at the bottom of the tooltip. */
	public static java.util.function.Function<net.minecraft.world.item.Item, List<Tag>> hints = item -> List.of();
	/**
	 * Stays null until related() first runs and is never rebuilt after that, so items registered
	 * later are not indexed.
	 */
	private static Index index;

	/**
	 * Every key gets the tooltip.decocraft. prefix, the fallback text is used when the language
	 * has no entry, and args fill the %s placeholders.
	 */
	private static MutableComponent t(String key, String fallback, Object... args) {
		return Component.translatableWithFallback("tooltip.decocraft." + key, fallback, args);
	}

	/** The dataset entry behind an item, or null if it is no decocraft block item. */
	@Nullable
	public static JsonContainer.Entry entryOf(net.minecraft.world.item.Item item) {
		// Only block items whose block is one of these three classes have an entry; every other
		// item yields null and so gets no tags.
		if (item instanceof BlockItem blockItem) {
			Block block = blockItem.getBlock();
			if (block instanceof DecocraftBlock deco) return deco.meta;
			if (block instanceof DecoAnimatedBlock animated) return animated.meta;
			if (block instanceof com.lanvorio.decocraft.common.blocks.RecordPlayerBlock player) return player.meta;
		}
		return null;
	}

	/** The block's model, or null if the item has none. */
	@Nullable
	private static com.lanvorio.decocraft.models.bbmodel.BBModel modelOf(net.minecraft.world.item.Item item) {
		// Record player blocks are left out here, so their tags are derived with a null model.
		if (item instanceof BlockItem blockItem) {
			Block block = blockItem.getBlock();
			if (block instanceof DecocraftBlock deco) return deco.model;
			if (block instanceof DecoAnimatedBlock animated) return animated.model;
		}
		return null;
	}

	/** A tooltip word: its id doubles as the lang key under {@code tooltip.decocraft.}. */
	public record Tag(String id, Component text) {}

	private static Tag tag(String id, String fallback, Object... args) { return new Tag(id, t(id, fallback, args)); }

	/** Does any of these tags have an icon? */
	private static boolean iconed(List<Tag> tags) {
		for (Tag tag : tags) if (icon.test(tag.id())) return true;
		return false;
	}

	/** Does this action toggle the light or link to another block without storage? */
	private static boolean switches(@Nullable com.lanvorio.decocraft.common.JsonContainer.Action a) {
		// A link that carries storage is not counted as a state switch; tags() reports it as
		// storage instead.
		return a != null && (a.toggle_light || (a.link != null && a.storage == null));
	}

	/** The tags an entry calls for, in tooltip order. */
	private static List<Tag> tags(com.lanvorio.decocraft.common.JsonContainer.Entry e, @Nullable com.lanvorio.decocraft.models.bbmodel.BBModel model) {
		List<Tag> out = new ArrayList<>();
		var s = e.script;
		if (e.blueprint != null && !e.blueprint.isBlank()) out.add(tag("blueprint", "Builds a structure"));
		if (e.displayable) out.add(tag("displayable", "Displayable"));
		if (displays(model)) out.add(tag("displays", "Displays items"));
		if (e.rotatable) out.add(tag("rotatable", "Rotatable"));
		// The "animated" type counts only when there is no model. With a model, at least one named
		// animation is needed. A flipbook with a positive frametime counts in either case.
		if ((model == null && "animated".equals(e.type)) || (model != null && model.animationPerName != null && !model.animationPerName.isEmpty()) || (e.flipbook != null && e.flipbook.frametime > 0))
			out.add(tag("animated", "Animated"));
		// emissive must be exactly TRUE; a null value counts as not glowing.
		if ((s != null && s.light > 0) || Boolean.TRUE.equals(e.emissive)) out.add(tag("glows", "Glows"));
		if (s != null && (switches(s.on_use) || switches(s.shift_on_use))) out.add(tag("states", "Has states"));
		if (s != null && ((s.on_use != null && s.on_use.storage != null) || (s.shift_on_use != null && s.shift_on_use.storage != null)))
			out.add(tag("storage", "Has storage"));
		if ("underlayer".equals(e.type)) out.add(tag("underlayer", "Underlayer"));
		if (e.lifts) out.add(tag("lifts", "Raises what is on it"));
		if (e.mirror) out.add(tag("reflects", "Reflects"));
		if (e.above_water) out.add(tag("on_water", "Placed on water"));
		if (e.waterloggable) out.add(tag("in_water", "Goes in water"));
		if (e.rack != null) out.add(tag("parks", "Parks vehicles"));
		// seats with a belt are not shown as seats
		if ("seat".equals(e.type) && e.belt == null) out.add(tag("seat", "Seat"));
		if ("bed".equals(e.type)) out.add(tag("bed", "Bed"));
		if (particles(e, model)) out.add(tag("particles", "Particles"));
		if (e.connects != null) out.add(tag("connects", "Connects"));
		if (s != null && s.tool_modelswitch != null && s.tool_modelswitch.link != null) out.add(tag("brush", "Changes with the Decobrush"));
		// one tag per tool key; "shear" is named "shears"
		if (s != null && s.modelswitches != null) s.modelswitches.forEach((key, a) -> {
			if (a != null && a.link != null) {
				String tool = key.replace("_modelswitch", "");
				String named = tool.equals("shear") ? "shears" : tool.replace('_', ' ');
				out.add(tag("tool." + tool, "Changes with the %s", named));
			}
		});
		if (special(e)) out.add(tag("special", "Special interaction"));
		if (audio(e, model)) out.add(tag("audio", "Plays audio"));
		if ("jukebox".equals(e.type)) out.add(tag("jukebox", "Plays music discs"));
		return out;
	}

	/** Does the entry have an interaction beyond placing and switching? */
	private static boolean special(com.lanvorio.decocraft.common.JsonContainer.Entry e) {
		// Any one of these entry fields being present is enough; their contents are not inspected.
		if (e.bouncy || e.belt != null || e.stack != null || e.music != null || e.dance != null || e.table_play != null
				|| e.player_poses != null || e.vehicle != null || e.water_form != null || "jukebox".equals(e.type)) return true;
		var s = e.script;
		if (s == null) return false;
		if (s.at_time != null || s.on_sit != null || s.seat_reach > 0) return true;
		// Only these four actions are checked here. A give list that is present but empty does not
		// count.
		for (var use : new JsonContainer.Action[]{s.on_use, s.shift_on_use, s.animation_start, s.animation_end})
			if (use != null && ((use.give != null && !use.give.isEmpty()) || use.song != null || use.note != null)) return true;
		return false;
	}

	/** Does the block play any sound, from its entry, script actions or model animations? */
	private static boolean audio(com.lanvorio.decocraft.common.JsonContainer.Entry e, @Nullable com.lanvorio.decocraft.models.bbmodel.BBModel model) {
		// A jukebox both plays audio and is special, so it gets both tags as well as its own
		// jukebox tag.
		if (e.music != null || e.dance != null || "jukebox".equals(e.type)) return true;
		if (e.state_sounds != null && !e.state_sounds.isEmpty()) return true;
		var s = e.script;
		if (s != null) {
			if (s.ambient_sound != null) return true;
			// Unlike special(), this checks every script action slot, including added, removed,
			// trigger and on_stand.
			for (var use : new JsonContainer.Action[]{s.on_use, s.shift_on_use, s.added, s.removed, s.trigger,
					s.animation_start, s.animation_end, s.at_time, s.on_sit, s.on_stand})
				if (use != null && (use.sound != null || (use.sounds != null && !use.sounds.isEmpty()) || use.song != null || use.note != null)) return true;
		}
		if (model != null && model.animationPerName != null)
			for (var animation : model.animationPerName.values())
				if (animation.soundNames != null && animation.soundNames.length > 0) return true;
		return false;
	}

	/** Does the model have a display slot other than a display_stack one? */
	private static boolean displays(@Nullable com.lanvorio.decocraft.models.bbmodel.BBModel model) {
		// The prefix test ignores case, so "Display_Stack_2" is skipped while any slot not
		// starting with display_stack makes the model count as displaying.
		if (model == null || model.displaySlots == null) return false;
		for (String slot : model.displaySlots.keySet())
			if (!slot.toLowerCase(java.util.Locale.ROOT).startsWith("display_stack")) return true;
		return false;
	}

	/** Does the block emit particles, from its script or a model animation? */
	private static boolean particles(com.lanvorio.decocraft.common.JsonContainer.Entry e, @Nullable com.lanvorio.decocraft.models.bbmodel.BBModel model) {
		if (e.script != null && e.script.particles != null && !e.script.particles.isEmpty()) return true;
		if (model == null || model.animationPerName == null) return false;
		for (var animation : model.animationPerName.values())
			if (animation.particleNames != null && animation.particleNames.length > 0) return true;
		return false;
	}

	private static List<Tag> before(net.minecraft.world.item.Item item) {
		// Any ModelSwitchTool item gets this gray line ahead of its entry tags, whether or not it
		// has an entry.
		return item instanceof ModelSwitchTool ? List.of(new Tag("tool_use", t("tool_use", "Changes the look of what it is used on").withStyle(ChatFormatting.GRAY))) : List.of();
	}

	/** The Ctrl hint, when there are related items, followed by the {@link #hints}. */
	private static List<Tag> after(net.minecraft.world.item.Item item) {
		List<Tag> out = new ArrayList<>();
		// The hint is added only while Ctrl is not held and the item has related sections. Calling
		// related() here also builds the index if it is not built yet.
		if (!control.getAsBoolean() && !related(item).isEmpty())
			out.add(new Tag("hint_ctrl", t("hint_ctrl", "Hold Ctrl: related items").withStyle(ChatFormatting.DARK_GRAY)));
		out.addAll(hints.apply(item));
		return out;
	}

	private static List<Tag> tagsOf(net.minecraft.world.item.Item item) {
		var e = entryOf(item);
		return e == null ? List.of() : tags(e, modelOf(item));
	}

	/** Adds the tags as plain text lines, in creative only and only when no tag has an icon
	 *  (otherwise {@link #image} shows them). */
	public static void append(net.minecraft.world.item.Item item, java.util.function.Consumer<Component> lines) {
		// Text and card are all-or-nothing: if a single tag in any of the three groups has an
		// icon, append writes nothing and image draws every tag.
		if (!creative.getAsBoolean()) return;
		List<Tag> beforeTags = before(item);
		List<Tag> entryTags = tagsOf(item);
		List<Tag> afterTags = after(item);
		if (iconed(beforeTags) || iconed(entryTags) || iconed(afterTags)) return;
		// Tool and hint tags go on lines of their own, while the entry tags share one gray line,
		// e.g. "Rotatable, Glows".
		beforeTags.forEach(word -> lines.accept(word.text()));
		// the entry's tags on one comma-separated line
		if (!entryTags.isEmpty()) {
			MutableComponent line = Component.empty();
			for (int i = 0; i < entryTags.size(); i++) {
				if (i > 0) line.append(Component.literal(", "));
				line.append(entryTags.get(i).text());
			}
			lines.accept(line.withStyle(ChatFormatting.GRAY));
		}
		afterTags.forEach(word -> lines.accept(word.text()));
	}

	/** A titled row of related items; {@code more} counts those left out. */
	public record Section(String id, Component title, java.util.List<ItemStack> items, int more) {}

	/**
	 * The tooltip card; its three tag lists are empty when append already wrote them as text,
	 * leaving only the sections.
	 */
	public record Card(java.util.List<Tag> before, java.util.List<Tag> tags,
			java.util.List<Tag> after, java.util.List<Section> sections) implements TooltipComponent {
	}

	/** The tooltip card: the tags when some tag has an icon, and the related sections while Ctrl is held. */
	public static Optional<TooltipComponent> image(net.minecraft.world.item.Item item) {
		if (!creative.getAsBoolean()) return Optional.empty();
		List<Tag> beforeTags = before(item);
		List<Tag> entryTags = tagsOf(item);
		List<Tag> afterTags = after(item);
		// When no tag has an icon, append has written the tags as text, so the card drops them to
		// avoid showing them twice.
		if (!iconed(beforeTags) && !iconed(entryTags) && !iconed(afterTags)) {
			beforeTags = List.of();
			entryTags = List.of();
			afterTags = List.of();
		}
		// Related sections are computed only while Ctrl is held.
		List<Section> all = control.getAsBoolean() ? related(item) : List.of();
		// With no tags to draw and no sections, no card is returned at all.
		if (beforeTags.isEmpty() && entryTags.isEmpty() && afterTags.isEmpty() && all.isEmpty()) return Optional.empty();
		return Optional.of(new Card(beforeTags, entryTags, afterTags, all));
	}

	/** Lookup of visible decocraft items by decoref, built once from the item registry. */
	private static final class Index {
		// in registry order
		final Map<String, net.minecraft.world.item.Item> items = new LinkedHashMap<>();
		/**
		 * Keyed the same way as items: the first visible entry per decoref in registry order.
		 */
		final Map<String, com.lanvorio.decocraft.common.JsonContainer.Entry> entries = new HashMap<>();
		/**
		 * Lists follow the iteration order of the entries HashMap, not registry order.
		 */
		final Map<String, List<String>> groups = new HashMap<>();
		/**
		 * Filled in both directions, so if A lists B, B also lists A even when B's entry names
		 * nothing.
		 */
		final Map<String, Set<String>> goesWith = new HashMap<>();
		// cycle -> decoref -> linked decorefs, in both directions
		final Map<String, Map<String, Set<String>>> links = new LinkedHashMap<>();

		/**
		 * Hidden entries and entries without a decoref are skipped. When two items share a
		 * decoref, the first in registry order wins.
		 */
		Index() {
			for (var item : BuiltInRegistries.ITEM) {
				var e = DecoTooltip.entryOf(item);
				if (e == null || e.decoref == null || e.hidden) continue;
				items.putIfAbsent(e.decoref, item);
				entries.putIfAbsent(e.decoref, e);
			}
			for (var e : entries.values()) {
				if (e.variant_group != null) groups.computeIfAbsent(e.variant_group, k -> new ArrayList<>()).add(e.decoref);
				// goes_with may name decorefs that are not indexed; section() drops those later
				// because items has no item for them.
				if (e.goes_with != null) for (String o : e.goes_with) {
					goesWith.computeIfAbsent(e.decoref, k -> new LinkedHashSet<>()).add(o);
					goesWith.computeIfAbsent(o, k -> new LinkedHashSet<>()).add(e.decoref);
				}
				var s = e.script; if (s == null) continue;
				// The Decobrush switch is stored under the "looks" cycle, each modelswitches key
				// under its own name, and both use actions under "states".
				link("looks", e.decoref, s.tool_modelswitch);
				if (s.modelswitches != null) s.modelswitches.forEach((k, a) -> link(k, e.decoref, a));
				link("states", e.decoref, s.on_use);
				link("states", e.decoref, s.shift_on_use);
			}
		}

		private void link(String cycle, String from, @Nullable com.lanvorio.decocraft.common.JsonContainer.Action a) {
			// Self-links are ignored. Each link is stored both ways, so reach() treats a cycle as
			// an undirected graph.
			if (a == null || a.link == null || a.link.equals(from)) return;
			var g = links.computeIfAbsent(cycle, k -> new HashMap<>());
			g.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(a.link);
			g.computeIfAbsent(a.link, k -> new LinkedHashSet<>()).add(from);
		}

		/** Every decoref transitively linked to {@code seed} on {@code cycle}, in registry order,
		 *  without the seed itself. */
		List<String> reach(String cycle, String seed) {
			var g = links.get(cycle);
			Set<String> seen = new LinkedHashSet<>();
			// A seed with no link on the cycle yields an empty list.
			if (g == null || !g.containsKey(seed)) return List.of();
			List<String> todo = new ArrayList<>(List.of(seed));
			// The search is depth-first over a stack; seen also gets the seed and any linked
			// decoref without an item.
			while (!todo.isEmpty()) {
				String n = todo.remove(todo.size() - 1);
				if (seen.add(n)) todo.addAll(g.getOrDefault(n, Set.of()));
			}
			List<String> out = new ArrayList<>();
			// The result is filtered through items, so it comes out in registry order and
			// unindexed refs drop out. For example, with links A–B and B–C, reach("states", "A")
			// gives B and C.
			for (String n : items.keySet()) if (seen.contains(n) && !n.equals(seed)) out.add(n);
			return out;
		}
	}

	@Nullable
	private static net.minecraft.world.item.Item itemOf(String decoref) {
		// Until the index exists, the decoref is looked up directly as decocraft:decoref in the
		// item registry.
		if (index != null) return index.items.get(decoref);
		return BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath("decocraft", decoref)).orElse(null);
	}

	/** The related-item sections of an item: what a tool works on, then its other looks,
	 *  tool switches, states, set and what it goes with. Each item is shown once. */
	public static List<Section> related(Item item) {
		JsonContainer.Entry e = entryOf(item);
		// This is the only place in this class that creates the index, so worksOn and section can
		// rely on it afterwards.
		if (index == null) index = new Index();
		List<Section> out = new ArrayList<>();
		// A tool's "works on" section is added even when the tool item has no entry of its own.
		if (item instanceof ModelSwitchTool tool) worksOn(out, tool);
		if (e == null || e.decoref == null) return out;
		// shown starts with the item itself, so it is never listed. Each later section skips refs
		// already shown, so the order of section calls decides which section claims an item that
		// is related in several ways.
		Set<String> shown = new LinkedHashSet<>();
		shown.add(e.decoref);
		section(out, shown, "related.looks", t("related.looks", "Its other looks"), index.reach("looks", e.decoref));
		// Tool cycles come in the links map's insertion order; looks and states get their own
		// sections.
		for (String cycle : index.links.keySet()) {
			if (cycle.equals("looks") || cycle.equals("states")) continue;
			String toolName = cycle.replace("_modelswitch", "");
			String named = toolName.equals("shear") ? "shears" : toolName.replace('_', ' ');
			section(out, shown, "related.tool." + toolName, t("related.tool", "With the %s", named), index.reach(cycle, e.decoref));
		}
		section(out, shown, "related.states", t("related.states", "Changes between"), index.reach("states", e.decoref));
		if (e.variant_group != null)
			section(out, shown, "related.set", t("related.set", "The rest of its set"), index.groups.getOrDefault(e.variant_group, List.of()));
		section(out, shown, "related.goes_with", t("related.goes_with", "Goes with"),
				new ArrayList<>(index.goesWith.getOrDefault(e.decoref, Set.of())));
		return out;
	}

	private static void worksOn(List<Section> out, ModelSwitchTool tool) {
		// Computed once per tool and kept for good, including an empty section, which is then
		// simply not added.
		Section made = WORKS_ON.computeIfAbsent(tool, DecoTooltip::worksOn);
		if (!made.items().isEmpty()) out.add(made);
	}

	// cached per tool
	private static final Map<ModelSwitchTool, Section> WORKS_ON = new ConcurrentHashMap<>();

	/** The items the tool can switch, one per group of items linked on the tool's cycle. */
	private static Section worksOn(ModelSwitchTool tool) {
		// The Decobrush key maps onto the "looks" cycle, matching the name Index.link uses for
		// tool_modelswitch.
		String cycle = tool.switchKey().equals("tool_modelswitch") ? "looks" : tool.switchKey();
		Set<String> seen = new HashSet<>();
		List<ItemStack> stacks = new ArrayList<>();
		int more = 0;
		for (var it : index.items.entrySet()) {
			String ref = it.getKey();
			var e = index.entries.get(ref);
			// Only refs the tool accepts and has a switch for are listed. Once one is taken, every
			// ref reachable from it on the cycle is marked seen, so the first member in registry
			// order stands for its whole group. With A, B and C linked, only A appears.
			if (seen.contains(ref) || !tool.worksOn(e) || tool.switchOf(e) == null) continue;
			seen.add(ref);
			seen.addAll(index.reach(cycle, ref));
			// Past MOST stacks, further matches only raise the more count.
			if (stacks.size() < MOST) stacks.add(new ItemStack(it.getValue()));
			else more++;
		}
		return new Section("related.works_on", t("related.works_on", "Works on").withStyle(ChatFormatting.GRAY), stacks, more);
	}

	/**
	 * The most stacks a single section holds; anything beyond is counted in the section's more
	 * field.
	 */
	public static final int MOST = 27;

	/** Adds a section of the refs not shown yet, at most {@link #MOST} items; nothing if none are left. */
	private static void section(List<Section> out, Set<String> shown, String id, Component title, List<String> refs) {
		List<ItemStack> stacks = new ArrayList<>();
		int more = 0;
		for (String r : refs) {
			var item = index.items.get(r);
			// Refs without an indexed item are skipped without being counted. shown.add also fails
			// for refs an earlier section already showed.
			if (item == null || !shown.add(r)) continue;
			// A ref beyond the cap is still marked shown, so it will not appear in a later section
			// either.
			if (stacks.size() < MOST) stacks.add(new ItemStack(item));
			else more++;
		}
		// The title is styled on a copy, leaving the caller's component unchanged.
		if (!stacks.isEmpty()) out.add(new Section(id, title.copy().withStyle(ChatFormatting.GRAY), stacks, more));
	}
}
