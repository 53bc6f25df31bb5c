/*
 * Reads an entry's ordered connect_rules list and selects one rule from the sides of the block's
 * neighbors. The sides method turns authored side text into a ConnectMask bit set. The choose
 * method tests the rules in list order against the joined and solid masks and returns an index.
 * The modelOf and turnOf methods read that same index back, and both are bounded by count. The
 * models method gathers every model id named by any rule.
 */
package com.lanvorio.decocraft.common.properties;

import com.lanvorio.decocraft.common.JsonContainer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Data-driven adjacency selection (the {@code "connect_rules"} entry key).
 *
 * <p>An ordered list of rules, each picking one model by the joined, open, solid and clear
 * sides of the block's neighbors (see {@link JsonContainer.ConnectRule}).
 */
public final class ConnectRules {
    private ConnectRules() {
    }

    public static boolean has(@Nullable JsonContainer.Entry entry) {
        // An empty list counts the same as no rules.
        return entry != null && entry.connect_rules != null && !entry.connect_rules.isEmpty();
    }

    /** Number of selection slots, capped at 63. */
    public static int count(JsonContainer.Entry entry) {
        // Rules past index 62 are never reached by choose, modelOf or turnOf.
        return Math.min(entry.connect_rules.size(), 63);
    }

    public static boolean switchable(@Nullable JsonContainer.Entry entry) {
        // Also needs a non-blank connect_switch key.
        return has(entry) && entry.connect_switch != null && !entry.connect_switch.isBlank();
    }

    /**
     * Parses a side-token string into a {@link ConnectMask} (0 for null/blank). Tokens are full
     * side names or strings of side initials.
     */
    public static int sides(@Nullable String words) {
        if (words == null || words.isBlank()) {
            return 0;
        }

        int mask = 0;

        // Lowercases the text and splits it on underscores, whitespace, commas, periods and
        // hyphens. Example: "North_East" and "ne" both give NORTH|EAST = 3.
        for (String w : words.trim().toLowerCase().split("[_\\s,.\\-]+")) {
            switch (w) {
                case "north" -> mask |= ConnectMask.NORTH;
                case "east" -> mask |= ConnectMask.EAST;
                case "south" -> mask |= ConnectMask.SOUTH;
                case "west" -> mask |= ConnectMask.WEST;
                case "up" -> mask |= ConnectMask.UP;
                case "down" -> mask |= ConnectMask.DOWN;
                // Any word that is not a full side name is read letter by letter, so "nsw" gives
                // NORTH|SOUTH|WEST = 13.
                default -> {
                    // Every letter that is a side initial counts; other letters are ignored.
                    for (char c : w.toCharArray()) {
                        switch (c) {
                            case 'n' -> mask |= ConnectMask.NORTH;
                            case 'e' -> mask |= ConnectMask.EAST;
                            case 's' -> mask |= ConnectMask.SOUTH;
                            case 'w' -> mask |= ConnectMask.WEST;
                            case 'u' -> mask |= ConnectMask.UP;
                            case 'd' -> mask |= ConnectMask.DOWN;
                            default -> {
                            }
                        }
                    }
                }
            }
        }

        return mask;
    }

    /**
     * First matching rule's index. A non-manual rule with a model matches when all of its
     * {@code join} sides are joined, none of its {@code open} sides are joined, all of its
     * {@code solid} sides are solid and none of its {@code clear} sides are solid. Without a
     * match the last eligible rule is used, or 0.
     *
     * @param joined sides joined to a same-type neighbor
     * @param solid sides whose neighbor exists but is a different block
     */
    public static int choose(JsonContainer.Entry entry, int joined, int solid) {
        List<JsonContainer.ConnectRule> rules = entry.connect_rules;
        // Holds the index of the last eligible rule seen, or -1 if none has been seen yet.
        int fallback = -1;

        for (int i = 0; i < count(entry); i++) {
            JsonContainer.ConnectRule r = rules.get(i);
            // Null, model-less and manual rules still keep their index but can never be chosen
            // automatically.
            if (r == null || r.model == null || r.manual) {
                continue;
            }

            // Updated before the test, so after the loop it points at the last eligible rule.
            fallback = i;

            int join = sides(r.join);
            int open = sides(r.open);
            int wall = sides(r.solid);
            int clear = sides(r.clear);

            // A blank field sets no condition. Example: joined N|S (5) and solid E (2) match a
            // rule with join "ns" and open "e", since 5&5==5 and 5&2==0.
            if ((joined & join) == join && (joined & open) == 0 && (solid & wall) == wall && (solid & clear) == 0) {
                return i;
            }
        }

        // When no rule is eligible this returns 0 even if rule 0 is manual or null.
        return Math.max(fallback, 0);
    }

    /** The rule's authored model id, or null on an out-of-range index. */
    @Nullable
    public static String modelOf(JsonContainer.Entry entry, int index) {
        if (!has(entry) || index < 0 || index >= count(entry)) {
            return null;
        }

        JsonContainer.ConnectRule r = entry.connect_rules.get(index);
        // The rule may exist and still carry a null model.
        return r == null ? null : r.model;
    }

    /** The rule's turn as 90-degree steps (0..3). */
    public static int turnOf(JsonContainer.Entry entry, int index) {
        if (!has(entry) || index < 0 || index >= count(entry)) {
            return 0;
        }

        JsonContainer.ConnectRule r = entry.connect_rules.get(index);
        // The turn is read in degrees and rounded to the nearest quarter: 270 gives 3, -90 gives
        // floorMod(-1,4)=3, and 100 gives 1.
        return r == null ? 0 : Math.floorMod(Math.round(r.turn / 90.0F), 4);
    }

    /** Every authored model id across the rules. */
    public static Set<String> models(JsonContainer.Entry entry) {
        Set<String> out = new LinkedHashSet<>();

        if (!has(entry)) {
            return out;
        }

        // Walks every rule, including manual ones and those past the count cap; the linked set
        // keeps first-seen order and drops duplicates.
        for (JsonContainer.ConnectRule r : entry.connect_rules) {
            if (r != null && r.model != null) {
                out.add(r.model);
            }
        }

        return out;
    }
}
