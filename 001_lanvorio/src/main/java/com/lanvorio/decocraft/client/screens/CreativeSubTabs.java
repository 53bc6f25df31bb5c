/*
 * Adds a header strip over a creative tab's item grid that narrows the tab to one of its sub-tabs.
 * The player steps through sub-tabs with the arrow buttons or the wheel, or opens a scrollable
 * drop-down list. keyOf maps the shown tab to a selector key, children finds its sub-tabs, and
 * filter narrows the grid to the pick kept in PICKED. draw and click both recompute the same
 * layout and list box from the font and screen position, so hit tests match what was drawn. All
 * state is static and shared: the pick per tab, the opened tab's key, and the list's scroll offset
 * first, which drawList clamps every frame.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.groups.DecocraftGroup;
import com.lanvorio.decocraft.common.groups.GroupSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class CreativeSubTabs {
  private CreativeSubTabs() {
  }

  // === Constants ===

  /** The header strip's offset inside the creative screen. */
  private static final int X = 8, Y = 6;
  /** Header text colour. */
  private static final int COLOUR = 0xFF404040;
  /** Header geometry: right edge, arrow button size, button top, spacing and drop-down mark width. */
  private static final int RIGHT = 169, BW = 10, BH = 12, BY = 4, GAP = 3, MARK = 7;
  /** The opened list: row height, inner padding and the most rows shown at once. */
  private static final int ROW = 18, PAD = 3, SHOWN = 7;
  /** Scroll track width and scroller knob size. */
  private static final int TRACK = 14, KNOB_W = 12, KNOB_H = 15;
  /** Vanilla's creative scroller sprite. */
  private static final Identifier SCROLLER =
      Identifier.withDefaultNamespace("container/creative_inventory/scroller");
  /** Sheet holding the arrow buttons, plain and hovered. */
  private static final Identifier BUTTONS =
      Identifier.fromNamespaceAndPath("decocraft", "textures/gui/creative_buttons.png");

  // === Selection ===

  /** Per parent tab key: the picked child key; no entry means the whole tab. */
  private static final Map<String, String> PICKED = new HashMap<>();
  /** Icon stacks cached by icon id. */
  private static final Map<String, ItemStack> ICONS = new HashMap<>();
  /** Key of the tab whose list is opened, or null when closed. */
  private static @Nullable String open;
  /** Index of the first stop shown in the opened list. */
  private static int first;

  /** The selector key of a creative tab, or null when the tab is not one of ours. */
  private static @Nullable String keyOf(@Nullable CreativeModeTab tab) {
    if (tab == null) return null;
    // Matches by identity over the selector's tab map and returns the first key holding this exact
    // tab object.
    for (var entry : GroupSelector.TABS.entrySet())
      if (entry.getValue() == tab) return entry.getKey();
    return null;
  }

  /** The sub-tabs of a tab key: its declared children, or for a non-category tab the
   *  categories its items belong to (kept only when there are at least two). */
  private static List<String> children(@Nullable String key) {
    if (key == null) return List.of();
    List<String> mine = GroupSelector.CHILDREN.get(key);
    // Declared children take precedence over anything derived from the tab's items.
    if (mine != null && !mine.isEmpty()) return mine;
    // Categories without declared children have no sub-tabs.
    if (GroupSelector.CATEGORY.contains(key)) return List.of();
    // Other tabs derive their sub-tabs from their items' categories, cached per key.
    List<String> derived = DERIVED.get(key);
    if (derived != null) return derived;
    var tab = GroupSelector.TABS.get(key);
    var members = tab == null ? List.<ItemStack>of() : tab.getDisplayItems();
    if (members.isEmpty())
      // Not cached: the tab's items may not be built yet.
      return List.of();
    // A TreeSet sorts the category keys and drops repeats, so the derived order stays stable
    // however the items are ordered.
    Set<String> found = new TreeSet<>();
    for (ItemStack stack : members) {
      var e = DecoBenches.entryOf(stack.getItem());
      if (e == null) continue;
      for (String t : e.tabList())
        if (GroupSelector.CATEGORY.contains(t) && GroupSelector.TABS.containsKey(t))
          found.add(t);
    }
    // A tab whose items fall into only one category gets no sub-tabs, so its header stays hidden.
    // Two or more, say "b" and "a", give the sorted list [a, b].
    derived = found.size() >= 2 ? List.copyOf(found) : List.of();
    DERIVED.put(key, derived);
    return derived;
  }
  /**
   * Derived sub-tab lists per tab key. Only results from a tab whose items were already built are
   * stored, empty results included.
   */
  private static final Map<String, List<String>> DERIVED = new HashMap<>();

  /** Whether the header has anything to show on this tab. */
  public static boolean has(@Nullable CreativeModeTab tab) {
    // A tab that is not one of ours has a null key, which yields no children and so no header.
    return !children(keyOf(tab)).isEmpty();
  }

  /** Whether the sub-tab list is opened. */
  public static boolean listOpen() {
    return open != null;
  }
  public static void closeList() {
    open = null;
  }

  /** Narrows the tab's items to the picked child; all of them when nothing is picked. */
  public static Collection<ItemStack> filter(@Nullable CreativeModeTab tab,
      Collection<ItemStack> items) {
    String key = keyOf(tab);
    String picked = key == null ? null : PICKED.get(key);
    // A stale pick that is no longer among the children leaves every item shown, while its PICKED
    // entry stays in place.
    if (picked == null || !children(key).contains(picked)) return items;
    // Items without an entry fall back to the group's own item list.
    List<Item> loose = ModuleBlocks.ITEMS_PER_GROUP.getOrDefault(picked, List.of());
    List<ItemStack> out = new ArrayList<>();
    for (ItemStack stack : items) {
      var e = DecoBenches.entryOf(stack.getItem());
      // Items with an entry match on their own tab list. Items without one match only when listed
      // under the picked group.
      if (e != null ? e.hasTab(picked) : loose.contains(stack.getItem())) out.add(stack);
    }
    return out;
  }

  // === List ===

  /** null (the whole tab) first, then the children. */
  private static List<String> stops(String key) {
    List<String> out = new ArrayList<>();
    // The null stop stands for the whole tab at index 0, so a tab with 3 children has 4 stops.
    out.add(null);
    out.addAll(children(key));
    return out;
  }
  /** Index of the picked stop, the first when the pick is not among the stops. */
  private static int index(String key) {
    // With nothing picked, PICKED yields null, which indexOf finds at 0. A pick missing from the
    // stops gives -1, and max turns that into 0.
    return Math.max(stops(key).indexOf(PICKED.get(key)), 0);
  }
  private static Component name(@Nullable CreativeModeTab tab, @Nullable String child) {
    if (child == null) return tab != null ? tab.getDisplayName() : Component.literal("");
    DecocraftGroup group = GroupSelector.SELECT.get(child);
    // An unknown child key is shown as its raw key.
    if (group == null) return Component.literal(child);
    if (GroupSelector.CATEGORY.contains(child)) {
      // Category labels drop their "Decocraft - " prefix.
      String label = Component.translatable(group.label()).getString();
      String dash = "Decocraft - ";
      return Component.literal(label.startsWith(dash) ? label.substring(dash.length()) : label);
    }
    return Component.translatable(group.label());
  }
  private static ItemStack icon(@Nullable String child, String key) {
    // The child's group icon; the parent tab's for the whole-tab stop.
    DecocraftGroup group = GroupSelector.SELECT.get(child != null ? child : key);
    // Icon stacks are built once per icon id and reused on every frame.
    return ICONS.computeIfAbsent(group != null ? group.icon() : "", GroupSelector::iconStack);
  }

  /** Header layout: left arrow x, name x, name box end, right arrow x, button y, text y. */
  private static int[] layout(@Nullable CreativeModeTab tab, String key, Font font, int leftPos, int topPos) {
    // Worked example with leftPos 100 and a name 40 wide: lx 108, rx 259, nx 121, ne 121+40+3+7 =
    // 171, re 174 and name end 171. A name 200 wide gives ne 330, re 259 and name end 256, so the
    // box is cut to leave GAP before the right arrow.
    int lx = leftPos + X, rx = leftPos + RIGHT - BW;
    int nx = lx + BW + GAP;
    int ne = nx + font.width(name(tab, stops(key).get(index(key)))) + GAP + MARK;
    int re = Math.min(ne + GAP, rx); // the right arrow never passes the header's edge
    return new int[] {lx, nx, Math.min(ne, re - GAP), re, topPos + BY, topPos + Y};
  }
  /** -1 = left arrow, 1 = right arrow, 2 = the name box, 0 = elsewhere. */
  private static int partAt(int[] l, double mx, double my) {
    // Anything above or below the button row hits nothing.
    if (my < l[4] || my >= l[4] + BH) return 0;
    // The arrows are tested before the widened name box, so the name box's extra two pixels never
    // take an arrow click.
    if (mx >= l[0] && mx < l[0] + BW) return -1;
    if (mx >= l[3] && mx < l[3] + BW) return 1;
    // The name box's hit area reaches two pixels past its edges.
    if (mx >= l[1] - 2 && mx < l[2] + 2) return 2;
    return 0;
  }

  /** The opened list's box: x, y, width, height, rows shown, row width. */
  private static int[] listBox(@Nullable CreativeModeTab tab, String key, Font font, int[] l, int screenH) {
    List<String> stops = stops(key);
    int width = 0; // the widest label of all stops, so scrolling never resizes the box
    for (String child : stops) width = Math.max(width, font.width(name(tab, child)));
    int top = l[4] + BH + 1;
    // Rows shown are capped by the stop count, by SHOWN and by the screen height below the list.
    // With screenH 240 and top 37 the screen allows (240-37-10)/18 = 10 rows, so 12 stops show 7.
    // There is always at least one row, even on a tiny screen.
    int shown = Math.max(1, Math.min(Math.min(stops.size(), SHOWN), (screenH - top - 4 - 6) / ROW));
    // Room for the scroll track is added only when not every stop fits.
    int rowsW = PAD + 1 + 16 + PAD + width + PAD + 2;
    int w = rowsW + (shown < stops.size() ? 17 : 0);
    // The box starts PAD+1 left of the name. Its height is the shown rows plus padding at top and
    // bottom, e.g. 7*18+6 = 132.
    return new int[] {l[1] - PAD - 1, top, w, shown * ROW + 2 * PAD, shown, rowsW};
  }
  /** The stop index under the mouse (-1 outside the rows). */
  private static int rowAt(int[] box, int count, double mx, double my) {
    // The right limit is the rows' width, so the scroll track never counts as a row.
    if (mx < box[0] || my < box[1] + PAD || mx >= box[0] + box[5]
        || my >= box[1] + box[3] - PAD) return -1;
    // With box y 37 and the mouse at y 60, (60-40)/18 = 1, so the hit stop is first+1.
    int i = first + (int) ((my - box[1] - PAD) / ROW);
    return i < count ? i : -1;
  }
  /** Scroll track x, y and height, or null when every stop fits. */
  private static int @Nullable [] track(int[] box, int count) {
    if (box[4] >= count) return null;
    // The track sits right of the rows, starts below the top padding and runs the height of the
    // shown rows.
    return new int[] {box[0] + box[5], box[1] + PAD, box[4] * ROW};
  }
  private static void clampFirst(int rows, int count) {
    // Keeps first within 0 to count-rows, e.g. 0 to 5 for 12 stops with 7 rows. When every stop
    // fits, first becomes 0.
    first = Math.max(0, Math.min(first, count - rows));
  }

  /** Draws the header strip and, when opened, the list below it. */
  public static void draw(GuiGraphicsExtractor g, Font font, @Nullable CreativeModeTab tab,
      int leftPos, int topPos, int screenH, int mouseX, int mouseY) {
    String key = keyOf(tab);
    if (children(key).isEmpty()) {
      // Clearing open here keeps a list from staying opened on a tab without a header.
      open = null;
      return;
    }
    if (open != null && !open.equals(key)) open = null; // the list belonged to another tab
    int[] l = layout(tab, key, font, leftPos, topPos);
    // Hover highlights are dropped while the list is open.
    int part = open == null ? partAt(l, mouseX, mouseY) : 0;
    // The arrows, with the hovered variant further right on the sheet.
    g.blit(RenderPipelines.GUI_TEXTURED, BUTTONS, l[0], l[4],
        part == -1 ? BW * 2.0F : 0.0F, 0.0F, BW, BH, 256, 256);
    int ru = part == 1 ? BW * 2 : 0;
    g.blit(RenderPipelines.GUI_TEXTURED, BUTTONS, l[3], l[4], ru, 0.0F, BW, BH, 256, 256);
    // A MARK-wide, 8-high piece taken BW+1 right of the arrow's cell is overlaid two pixels inside
    // the right arrow.
    g.blit(RenderPipelines.GUI_TEXTURED, BUTTONS, l[3] + 2, l[4] + 2,
        ru + BW + 1, 2.0F, MARK, 8, 256, 256);
    g.text(font, name(tab, stops(key).get(index(key))), l[1], l[5], COLOUR, false);
    // The drop-down mark: a small downward triangle after the name.
    int mx = l[2] - MARK + 1, my = l[5] + 2;
    g.fill(mx, my, mx + 5, my + 1, COLOUR);
    g.fill(mx + 1, my + 1, mx + 4, my + 2, COLOUR);
    g.fill(mx + 2, my + 2, mx + 3, my + 3, COLOUR);
    // Underline while the name box is hovered or its list is opened.
    if (part == 2 || open != null) g.fill(l[1], l[5] + MARK + 2, l[2], l[5] + MARK + 3, COLOUR);
    // The list is drawn last so it lies over the header.
    if (open != null) drawList(g, font, tab, key, l, screenH, mouseX, mouseY);
  }

  private static void drawList(GuiGraphicsExtractor g, Font font, @Nullable CreativeModeTab tab,
      String key, int[] l, int screenH, int mouseX, int mouseY) {
    List<String> stops = stops(key);
    int[] box = listBox(tab, key, font, l, screenH);
    // scrollList only keeps first at 0 or above, so the upper bound is applied here on every
    // frame.
    clampFirst(box[4], stops.size());
    int x0 = box[0], y0 = box[1], x1 = x0 + box[2], y1 = y0 + box[3];

    g.nextStratum();
    // Bevelled grey panel: black rim, light top-left edge, dark bottom-right edge.
    g.fill(x0, y0, x1, y1, 0xFF000000);
    g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFFC6C6C6);
    g.fill(x0 + 1, y0 + 1, x1 - 2, y0 + 2, 0xFFFFFFFF);
    g.fill(x0 + 1, y0 + 1, x0 + 2, y1 - 2, 0xFFFFFFFF);
    g.fill(x0 + 2, y1 - 2, x1 - 1, y1 - 1, 0xFF555555);
    g.fill(x1 - 2, y0 + 2, x1 - 1, y1 - 1, 0xFF555555);

    int at = rowAt(box, stops.size(), mouseX, mouseY);
    int picked = index(key);
    for (int row = 0; row < box[4] && first + row < stops.size(); row++) {
      int index = first + row;
      int ry = y0 + PAD + row * ROW;
      // The picked row gets a solid fill and white text. A hovered row that is not picked gets a
      // translucent fill, and the pick wins when the two coincide.
      if (index == picked) g.fill(x0 + PAD - 1, ry, x0 + box[5] - PAD + 1, ry + ROW, 0xFF8B8B8B);
      else if (index == at) g.fill(x0 + PAD - 1, ry, x0 + box[5] - PAD + 1, ry + ROW, 0x80FFFFFF);
      g.item(icon(stops.get(index), key), x0 + PAD + 1, ry + 1);
      g.text(font, name(tab, stops.get(index)), x0 + PAD + 1 + 16 + 4, ry + 5,
          index == picked ? 0xFFFFFFFF : COLOUR, false);
    }
    int[] track = track(box, stops.size()); // sunken track with the scroller knob
    if (track == null) return;
    g.fill(track[0], track[1], track[0] + 14, track[1] + track[2], 0xFF8B8B8B);
    g.fill(track[0], track[1], track[0] + 14 - 1, track[1] + 1, 0xFF373737);
    g.fill(track[0], track[1], track[0] + 1, track[1] + track[2] - 1, 0xFF373737);
    g.fill(track[0] + 1, track[1] + track[2] - 1, track[0] + 14, track[1] + track[2], 0xFFFFFFFF);
    g.fill(track[0] + 14 - 1, track[1] + 1, track[0] + 14, track[1] + track[2], 0xFFFFFFFF);
    // span is always positive here, because the track exists only when fewer rows are shown than
    // there are stops.
    int span = stops.size() - box[4];
    int cap = track[2] - 2; // inside the track's bevelled edge
    // With 12 stops and 7 rows, span is 5, the track 126 high and cap 124, leaving 109 pixels of
    // travel. At first = 5 the knob sits 110 below the track top, and at first = 0 it sits 1
    // below.
    int handleY = track[1] + 1 + Math.round((cap - 15) * ((float) first / span));
    g.blitSprite(RenderPipelines.GUI_TEXTURED, SCROLLER, track[0] + 1, handleY, 12, 15);
  }

  // === Stepping ===

  /** Moves the pick by dir stops, wrapping around at both ends. */
  private static void step(String key, int dir) {
    List<String> stops = stops(key);
    // floorMod wraps both ways. With 4 stops, stepping back from 0 lands on 3, and stepping on
    // from 3 lands on 0, the whole tab.
    pick(key, stops.get(Math.floorMod(index(key) + dir, stops.size())));
  }

  /** null picks the whole tab. */
  private static void pick(String key, @Nullable String child) {
    // The entry is removed rather than set to null, keeping the rule that a missing entry means
    // the whole tab.
    if (child == null) PICKED.remove(key);
    else PICKED.put(key, child);
  }

  /** NONE: not ours; PICKED: the pick changed; TAKEN: consumed without a change. */
  public enum Click { NONE, PICKED, TAKEN }

  /** Handles a click on the header strip or the opened list. */
  public static Click click(@Nullable CreativeModeTab tab, Font font, double mx, double my,
      int leftPos, int topPos, int screenH) {
    String key = keyOf(tab);
    if (children(key).isEmpty()) {
      open = null;
      return Click.NONE;
    }
    int[] l = layout(tab, key, font, leftPos, topPos);
    // While the list is open, every click on this tab is consumed, whether or not it hits the
    // list.
    if (open != null) {
      int[] box = listBox(tab, key, font, l, screenH);
      int[] track = track(box, stops(key).size()); // a click on the track jumps there
      if (track != null && mx >= track[0] && mx < track[0] + 14
          && my >= track[1] && my < track[1] + track[2]) {
        // The click's fraction down the track, times the hidden stop count, picks the new first
        // row. For example, a click 63 into a 126-high track with 5 hidden stops gives round(2.5)
        // = 3.
        first = Math.round((float) ((my - track[1]) / track[2]) * (stops(key).size() - box[4]));
        clampFirst(box[4], stops(key).size());
        return Click.TAKEN;
      }
      int row = rowAt(box, stops(key).size(), mx, my);
      // The list closes on any click outside the track, before the row is checked.
      open = null;
      if (row < 0) return Click.TAKEN; // a click outside only closes the list
      String before = PICKED.get(key);
      pick(key, stops(key).get(row));
      // Clicking the stop that is already picked reports TAKEN, so the caller can tell a real
      // change from a repeat.
      return Objects.equals(before, PICKED.get(key)) ? Click.TAKEN : Click.PICKED;
    }
    int part = partAt(l, mx, my);
    if (part == 2) {
      open = key;
      int rows = listBox(tab, key, font, l, screenH)[4]; // open with the pick centred
      // Centres the pick: index 6 with 7 rows gives first = 3, then it is clamped.
      first = index(key) - rows / 2;
      clampFirst(rows, stops(key).size());
      return Click.TAKEN;
    }
    if (part == 0) return Click.NONE;
    // Parts -1 and 1 double as the step direction.
    step(key, part);
    return Click.PICKED;
  }

  /** Wheel over the opened list scrolls it. */
  public static void scrollList(double scrollY) {
    if (open == null || scrollY == 0) return;
    // A positive wheel value moves the list up one row. The upper bound waits for the next draw.
    first = Math.max(0, first + (scrollY > 0 ? -1 : 1));
  }

  /** Wheel over the header steps the pick; returns whether the wheel was used. */
  public static boolean scroll(@Nullable CreativeModeTab tab, double mx, double my,
      double scrollY, int leftPos, int topPos) {
    String key = keyOf(tab);
    // While the list is open the header ignores the wheel, and scrollList handles it instead.
    if (children(key).isEmpty() || scrollY == 0 || open != null) return false;
    // The wheel area runs from the left arrow to the header's right edge, at button height.
    if (mx < leftPos + X || mx >= leftPos + RIGHT || my < topPos + BY || my >= topPos + BY + BH) return false;
    step(key, scrollY > 0 ? -1 : 1);
    return true;
  }
}
