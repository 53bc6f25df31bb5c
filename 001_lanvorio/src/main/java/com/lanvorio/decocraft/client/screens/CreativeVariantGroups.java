/*
 * Folds creative grid items that share a variant group into a single slot and supplies the toggle
 * and tooltip hints for it. fold is the entry point: it records each group's members in MEMBERS
 * and settles each group's chosen index in CHOSEN. folded, toggle, members, chosenIndex, title and
 * hintTags only read those maps, so they know only groups that fold has already met. OPEN holds
 * the groups laid out in full. stage and staged hold one item's hint tags between calls.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.common.items.DecoTooltip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class CreativeVariantGroups {
    private CreativeVariantGroups() {
    }

    // === Fold state ===

    /** Variant groups laid out in the grid; every other group is folded. */
    private static final Set<String> OPEN = new HashSet<>();

    /** Members of each variant group, as last seen by fold(). */
    private static final Map<String, List<ItemStack>> MEMBERS = new HashMap<>();

    /** Index of the member that stands for each folded group. Defaults to the head. */
    private static final Map<String, Integer> CHOSEN = new HashMap<>();

    /** The item whose hint tags are staged, or null. */
    private static @Nullable Item stagedItem;

    // === Identity ===

    /** A piece's variant group id, or null when it has none. Blank reads as null. */
    public static @Nullable String groupOf(ItemStack stack) {
        JsonContainer.Entry entry = entryOf(stack);
        // A blank id counts as no group, so such pieces are never folded together.
        return entry != null && entry.variant_group != null && !entry.variant_group.isBlank()
                ? entry.variant_group
                : null;
    }

    /** The piece's entry, or null for an empty stack or a non-deco item. */
    private static @Nullable JsonContainer.Entry entryOf(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : DecoBenches.entryOf(stack.getItem());
    }

    // === Folding ===

    /** Whether the piece's group is currently folded and has more than one member. */
    public static boolean folded(ItemStack stack) {
        String group = groupOf(stack);
        // A group with a single member, or one fold has not seen, is never folded.
        return group != null && !OPEN.contains(group) && MEMBERS.getOrDefault(group, List.of()).size() > 1;
    }

    /** The grid, folded: each folded group of two or more shows only its chosen member, in
     *  the place of the group's first member. Also records the group memberships. */
    public static Collection<ItemStack> fold(Collection<ItemStack> items) {
        Map<String, List<ItemStack>> members = new HashMap<>();
        for (ItemStack stack : items) {
            String group = groupOf(stack);
            if (group != null) members.computeIfAbsent(group, g -> new ArrayList<>()).add(stack);
        }
        // With no grouped pieces, the input is returned as is and no map is touched.
        if (members.isEmpty()) return items;
        // putAll merges, so groups absent from this grid keep their earlier member lists.
        MEMBERS.putAll(members);
        // Keep a valid choice; otherwise pick the member marked variant_head, else the first.
        for (var m : members.entrySet()) {
            Integer chosen = CHOSEN.get(m.getKey());
            // A choice still in range is kept. A chosen 4 in a group that now has 3 members falls
            // back to the head.
            if (chosen != null && chosen < m.getValue().size()) continue;
            int head = 0;
            for (int i = 0; i < m.getValue().size(); i++) {
                var e = entryOf(m.getValue().get(i));
                // The first member marked variant_head wins, and the first member serves when none
                // is marked.
                if (e != null && e.variant_head) {
                    head = i;
                    break;
                }
            }
            CHOSEN.put(m.getKey(), head);
        }

        List<ItemStack> out = new ArrayList<>(items.size());
        Set<String> placed = new HashSet<>();
        for (ItemStack stack : items) {
            String group = groupOf(stack);
            List<ItemStack> list = group == null ? null : members.get(group);
            // For example, [A1, x, A2, A3] with group A folded becomes [A chosen, x]. The chosen
            // member takes A1's place, and later A members are dropped because placed.add returns
            // false.
            if (list == null || OPEN.contains(group) || list.size() < 2) {
                out.add(stack); // ungrouped, opened or single pieces stay as they are
            } else if (placed.add(group)) {
                out.add(list.get(CHOSEN.get(group))); // the chosen member takes the group's slot
            }
        }
        return out;
    }

    /** Opens or folds the piece's group; false when it has fewer than two members. */
    public static boolean toggle(ItemStack stack) {
        String group = groupOf(stack);
        if (group == null || MEMBERS.getOrDefault(group, List.of()).size() < 2) return false;
        // remove returns false when the group was absent, so one call flips the state either way.
        if (!OPEN.remove(group)) OPEN.add(group);
        return true;
    }

    /** Every member of the piece's group. */
    public static List<ItemStack> members(ItemStack stack) {
        String group = groupOf(stack);
        // List.copyOf returns an unmodifiable snapshot, so callers cannot change MEMBERS through
        // it.
        return group == null ? List.of() : List.copyOf(MEMBERS.getOrDefault(group, List.of()));
    }
    /** Index of the group's chosen member, -1 when the piece has no group. */
    public static int chosenIndex(ItemStack stack) {
        String group = groupOf(stack);
        // A group that fold has not met yet reports 0.
        return group == null ? -1 : CHOSEN.getOrDefault(group, 0);
    }

    /** The group's variant_name from any member, else the piece's own name. */
    public static Component title(ItemStack stack) {
        String group = groupOf(stack);
        // Members are scanned in grid order, and the first non-blank variant_name wins.
        for (ItemStack member : MEMBERS.getOrDefault(group, List.of())) {
            var e = entryOf(member);
            if (e != null && e.variant_name != null && !e.variant_name.isBlank())
                return Component.literal(e.variant_name);
        }
        return stack.getHoverName();
    }

    // === Hints ===

    /** Tooltip hints for a grouped piece, tagged by id; none for groups under two members. */
    public static List<DecoTooltip.Tag> hintTags(ItemStack stack) {
        String group = groupOf(stack);
        int size = group == null ? 0 : MEMBERS.getOrDefault(group, List.of()).size();
        if (size < 2) return List.of();
        // An opened group gets one fold hint, and a folded group gets two. Each carries the member
        // count, e.g. "show the 5 pieces".
        if (OPEN.contains(group)) {
            return List.of(new DecoTooltip.Tag("hint_fold", Component.translatableWithFallback(
                    "decocraft.creative.fold", "Right-click: fold the %s pieces",
                    new Object[] {size}).withStyle(ChatFormatting.DARK_GRAY)));
        }
        return List.of(
            new DecoTooltip.Tag("hint_variants", Component.translatableWithFallback(
                    "decocraft.creative.variants", "Right-click: show the %s pieces",
                    new Object[] {size}).withStyle(ChatFormatting.GOLD)),
            new DecoTooltip.Tag("hint_shift", Component.translatableWithFallback(
                    "decocraft.creative.unfold", "Shift + right-click: lay out the %s pieces in the tab",
                    new Object[] {size}).withStyle(ChatFormatting.DARK_GRAY)));
    }

    /** The hint lines without their tags. */
    public static List<Component> hint(ItemStack stack) {
        return hintTags(stack).stream().map(DecoTooltip.Tag::text).toList();
    }

    // === Staging ===

    private static List<DecoTooltip.Tag> stagedTags = List.of();

    /** Stages the hint tags of a deco block piece when any of them has an icon; clears otherwise. */
    public static void stage(@Nullable ItemStack stack) {
        // Staging is cleared first, so a rejected stack leaves nothing staged.
        stagedItem = null;
        stagedTags = List.of();
        if (stack != null && stack.getItem() instanceof DecoBlockItem) {
            List<DecoTooltip.Tag> tags = hintTags(stack);
            // When no tag id passes DecoTooltip.icon, nothing stays staged.
            if (tags.stream().noneMatch(t -> DecoTooltip.icon.test(t.id()))) return;
            stagedItem = stack.getItem();
            stagedTags = tags;
        }
    }

    /** The staged tags when they belong to this item, else none. */
    public static List<DecoTooltip.Tag> staged(Item item) {
        // Items are compared by identity, so another item, or a cleared stage, yields no tags.
        return item == stagedItem ? stagedTags : List.of();
    }
}
