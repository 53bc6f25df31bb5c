/*
 * Turns element and outliner group names into side conditions over a six-bit mask: north 1, east
 * 2, south 4, west 8, up 16, down 32. Side words after "join" must be set in the mask, and those
 * after "open" must be clear. Parsed names are cached. visible checks an element and every
 * ancestor group against a mask. exclusive finds two elements whose combined rules can never both
 * hold, and isConditional tells whether any element of a model carries a rule.
 */
package com.lanvorio.decocraft.models.bbmodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BBConnectCondition {

    private static final String OPEN = "open";
    private static final String JOIN = "join";
    private static final Map<String, BBConnectCondition> CACHE = new ConcurrentHashMap<>();
    /**
     * Sentinel for names that are not rules, because ConcurrentHashMap cannot hold null values.
     * Without it, such names would be reparsed on every call.
     */
    private static final BBConnectCondition ALWAYS = new BBConnectCondition(0, 0);

    public final int required;
    public final int forbidden;

    private BBConnectCondition(int required, int forbidden) {
        this.required = required;
        this.forbidden = forbidden;
    }

    public static BBConnectCondition parse(String name) {
        if (name == null) return null;
        BBConnectCondition cached = CACHE.computeIfAbsent(name, BBConnectCondition::parseUncached);
        return cached == ALWAYS ? null : cached;
    }

    private static BBConnectCondition parseUncached(String name) {
        // Underscores, whitespace, dots and hyphens all separate words. "Join_North open-east"
        // gives [join, north, open, east], so required is 1 and forbidden is 2.
        String[] words = name.trim().toLowerCase().split("[_\\s.\\-]+");
        // A single word, or a first word other than open or join, makes no rule.
        if (words.length < 2 || (!OPEN.equals(words[0]) && !JOIN.equals(words[0]))) return ALWAYS;
        boolean joined = JOIN.equals(words[0]);
        int required = 0, forbidden = 0;
        for (int i = 1; i < words.length; i++) {
            String word = words[i];
            // Each open or join switches which mask the following side words go to.
            if (OPEN.equals(word)) joined = false;
            else if (JOIN.equals(word)) joined = true;
            else {
                int sides = sidesOf(word);
                // stop at the first word that names no side
                if (sides == 0) break;
                if (joined) required |= sides; else forbidden |= sides;
            }
        }
        return required == 0 && forbidden == 0 ? ALWAYS : new BBConnectCondition(required, forbidden);
    }

    private static int sidesOf(String word) {
        switch (word) {
            case "up": return 1 << 4;
            case "down": return 1 << 5;
            case "north": return 1 << 0;
            case "south": return 1 << 2;
            case "east": return 1 << 1;
            case "west": return 1 << 3;
        }
        // Otherwise each letter names one side: "ne" gives 1 | 2 = 3. Any other letter makes the
        // whole word name no side.
        int sides = 0;
        for (int i = 0; i < word.length(); i++) {
            switch (word.charAt(i)) {
                case 'u': sides |= 1 << 4; break;
                case 'd': sides |= 1 << 5; break;
                case 'n': sides |= 1 << 0; break;
                case 's': sides |= 1 << 2; break;
                case 'e': sides |= 1 << 1; break;
                case 'w': sides |= 1 << 3; break;
                default: return 0;
            }
        }
        return sides;
    }

    public boolean matches(int localMask) {
        // With required 1 and forbidden 2, mask 5 matches but mask 3 fails because east is set.
        return (localMask & required) == required && (localMask & forbidden) == 0;
    }

    public static boolean visible(BBModelParts.ElementBase element, int localMask) {

        // A mask of -1 shows every element without parsing any names.
        if (localMask == -1) return true;
        BBConnectCondition own = parse(element.name);
        if (own != null && !own.matches(localMask)) return false;
        // Every ancestor's rule must match too, so a failing rule on a group hides all elements
        // under it.
        for (BBModelParts.OutlinerGroup parent = element.parent; parent != null; parent = parent.parent) {
            BBConnectCondition ancestor = parse(parent.name);
            if (ancestor != null && !ancestor.matches(localMask)) return false;
        }
        return true;
    }

    public static boolean exclusive(BBModelParts.ElementBase a, BBModelParts.ElementBase b) {
        int[] x = rules(a);
        int[] y = rules(b);
        // True when one element needs a side the other forbids; for example, one requiring north
        // and one forbidding it are never visible under the same mask.
        return (x[0] & y[1]) != 0 || (y[0] & x[1]) != 0;
    }

    private static int[] rules(BBModelParts.ElementBase element) {
        // Rules from the element and all its ancestors are OR-ed together, the same set visible
        // checks one by one.
        int required = 0, forbidden = 0;
        BBConnectCondition own = parse(element.name);
        if (own != null) { required |= own.required; forbidden |= own.forbidden; }
        for (BBModelParts.OutlinerGroup parent = element.parent; parent != null; parent = parent.parent) {
            BBConnectCondition condition = parse(parent.name);
            if (condition != null) { required |= condition.required; forbidden |= condition.forbidden; }
        }
        return new int[]{required, forbidden};
    }

    public static boolean isConditional(BBModel model) {
        if (model == null || model.elements == null) return false;
        for (BBModelParts.ElementBase element : model.elements) if (hasRuleAnywhere(element)) return true;
        return false;
    }

    private static boolean hasRuleAnywhere(BBModelParts.ElementBase element) {
        // Same walk as visible, but it only asks whether any name along the chain parses as a
        // rule.
        if (parse(element.name) != null) return true;
        for (BBModelParts.OutlinerGroup parent = element.parent; parent != null; parent = parent.parent)
            if (parse(parent.name) != null) return true;
        return false;
    }
}
