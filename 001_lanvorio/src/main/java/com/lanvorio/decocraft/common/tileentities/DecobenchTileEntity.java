package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.items.DecoBlockItem;

import net.minecraft.class_1277;
import net.minecraft.class_1769;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/**
 * Holds one input slot and one result slot, pools dye colour units and raw material, and crafts
 * the item given to setPendingCrafting while craft is 1.
 */
public class DecobenchTileEntity extends class_2586 {
  private final class_1277 result = new class_1277(1);
  private final class_1277 input = new class_1277(1);

  private class_1799 pendingCrafting = class_1799.field_8037;
  private class_1799 currentCrafting = class_1799.field_8037;

  /**
   * Caps on each pooled colour channel and on raw material. CRAFTING_TIME is counted in calls to
   * tick.
   */
  public static final float COLORS_MAX = 256;
  public static final float RAW_MATERIAL_MAX = 128;
  public static final float CRAFTING_TIME = 40;

  /**
   * name is matched against the vanilla dye name. red, green and blue are the units one dye adds,
   * e.g. orange adds 6, 3, 1.
   */
  private enum Color {
    WHITE(0, "white", 4, 4, 4),
    GRAY(7, "gray", 2, 2, 2),
    LIGHT_GRAY(8, "light_gray", 1, 1, 1),
    BLACK(15, "black", 0, 0, 0),
    ORANGE(1, "orange", 6, 3, 1),
    MAGENTA(2, "magenta", 6, 0, 6),
    LIGHT_BLUE(3, "light_blue", 1, 3, 6),
    YELLOW(4, "yellow", 6, 6, 0),
    LIME(5, "lime", 1, 6, 0),
    PINK(6, "pink", 6, 1, 3),
    CYAN(9, "cyan", 0, 6, 6),
    PURPLE(10, "purple", 3, 0, 3),
    BROWN(12, "brown", 1, 1, 0),
    BLUE(11, "blue", 0, 0, 12),
    GREEN(13, "green", 0, 12, 0),
    RED(14, "red", 12, 0, 0);

    private final int id;
    private final String name;
    private final int red;
    private final int green;
    private final int blue;

    Color(int id, String name, int red, int green, int blue) {
      this.id = id;
      this.name = name;
      this.red = red;
      this.green = green;
      this.blue = blue;
    }

    /**
     * Linear search over all constants; an unknown or null name returns fallback.
     */
    public static Color byName(String name, Color fallback) {
      for (Color color : Color.values()) {
        if (color.name.equals(name)) {
          return color;
        }
      }
      return fallback;
    }

    public int getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public int getRed() {
      return red;
    }

    public int getGreen() {
      return green;
    }

    public int getBlue() {
      return blue;
    }
  }

  private int colorRed = 0;
  private int colorGreen = 0;
  private int colorBlue = 0;
  private int rawMaterial = 0;
  /**
   * Counts ticks up to 10, when at most one input item is processed.
   */
  private int timer = 0;
  /**
   * 1 requests a craft. tick resets it to 0 after a finished craft and whenever a condition fails,
   * so each craft needs setCraft(1) again.
   */
  private int craft = 0;
  private int craftingTimer = 0;

  public DecobenchTileEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
    super(type, pos, state);
  }

  public DecobenchTileEntity(class_2338 pos, class_2680 state) {
    this(ModuleTileEntities.DECOBENCH, pos, state);
  }

  public static void tick(class_1937 world, class_2338 pos, class_2680 state, DecobenchTileEntity blockEntity) {
    // Only runs when world.method_8608() is false.
    if (!world.method_8608()) {
      DecobenchTileEntity be = blockEntity;
      be.timer++;
      // At most one input item is consumed every 10 ticks. E.g. red dye adds 12 red, so 21 dyes
      // reach 252 red over 210 ticks, and a 22nd (264) is refused.
      if (be.timer % 10 == 0) {
        be.timer = 0;
        class_1799 inputStack = be.input.method_5438(0);
      
        if (inputStack.method_7909() instanceof class_1769) {
          net.minecraft.class_1767 vanillaColor = ((class_1769) inputStack.method_7909()).method_7802();
          // BLACK doubles as the fallback and is rejected below, so black dye and unmatched names
          // are never consumed.
          Color color = Color.byName(vanillaColor.method_7792(), Color.BLACK);
          // A dye is only taken if no channel would exceed COLORS_MAX; a full channel blocks every
          // dye that adds to it.
          if (color != Color.BLACK && be.colorRed + color.getRed() <= COLORS_MAX && be.colorGreen + color.getGreen() <= COLORS_MAX && be.colorBlue + color.getBlue() <= COLORS_MAX) {
            inputStack.method_7939(inputStack.method_7947() - 1);
            be.input.method_5447(0, inputStack);
            be.colorRed += color.getRed();
            be.colorGreen += color.getGreen();
            be.colorBlue += color.getBlue();
            be.method_5431();
          }
        }
        else if (inputStack.method_7909() == ModuleItems.RAW_MATERIAL && be.rawMaterial + 1 <= RAW_MATERIAL_MAX) {
          // Raw material adds one unit per item, up to RAW_MATERIAL_MAX (128).
          inputStack.method_7939(inputStack.method_7947() - 1);
          be.input.method_5447(0, inputStack);
          be.rawMaterial += 1;
          be.method_5431();
        }
      }
      
      // Preia itemul din pending în current (indiferent dacă craftingul a început sau nu)
      if (be.currentCrafting == class_1799.field_8037 && be.pendingCrafting != class_1799.field_8037) {
        // The comparison is by identity with field_8037. pendingCrafting is never cleared here, so
        // after a craft or reset the same item is taken again on the next tick.
        be.currentCrafting = be.pendingCrafting;
      }

      // Verifică dacă există un item care poate fi craftat, dacă slotul de rezultat e gol și dacă există suficiente resurse
      if (be.craft == 1 && be.currentCrafting != class_1799.field_8037
          && be.currentCrafting.method_7909() instanceof DecoBlockItem blockItem
          && be.result.method_5438(0).method_7960()
          && blockItem.getRed() <= be.getColorRed()
          && blockItem.getGreen() <= be.getColorGreen()
          && blockItem.getBlue() <= be.getColorBlue()
          && blockItem.getMaterial() <= be.getRawMaterial()
          && blockItem.getRed() >= 0
          && blockItem.getGreen() >= 0
          && blockItem.getBlue() >= 0) {
            
        // Incrementează timerul de crafting
        be.craftingTimer++;
            
        // Dacă a trecut timpul necesar, finalizează craftingul
        if (be.craftingTimer >= CRAFTING_TIME) {
          // Scade resursele necesare pentru crafting
          be.colorRed -= blockItem.getRed();
          // Reached only after CRAFTING_TIME (40) consecutive ticks with every condition holding.
          // One failing tick, e.g. a filled result slot, goes to the else branch and restarts the
          // count. Resources are checked each tick but deducted only here.
          be.colorGreen -= blockItem.getGreen();
          be.colorBlue -= blockItem.getBlue();
          be.rawMaterial -= blockItem.getMaterial();
              
          // Resetează timerul și flag-ul de crafting
          be.craftingTimer = 0;
          be.craft = 0;
              
          // Pune itemul craftat direct în result slot
          class_1799 crafted = be.currentCrafting.method_7972();
          be.result.method_5447(0, crafted);
          System.out.println("DECOBENCH TICK: Crafted item placed in result slot: " + crafted);
          // Pregătește pentru următorul crafting
          be.currentCrafting = class_1799.field_8037;
          be.method_5431();
        }
      } else {
        // Also runs on every idle tick with craft 0, clearing the currentCrafting just taken from
        // pendingCrafting.
        be.currentCrafting = class_1799.field_8037;
        be.craftingTimer = 0;
        be.craft = 0;
      }
    }
  }

  @Override
  protected void method_11014(class_2487 nbt, class_7225.class_7874 registryLookup) {
    // Absent stack keys load as empty. pendingCrafting is not saved, so after loading it stays
    // empty until setPendingCrafting is called again.
    super.method_11014(nbt, registryLookup);
    colorRed = nbt.method_10550("color_red");
    colorGreen = nbt.method_10550("color_green");
    colorBlue = nbt.method_10550("color_blue");
    rawMaterial = nbt.method_10550("raw_material");
    craft = nbt.method_10550("craft");
    craftingTimer = nbt.method_10550("crafting_timer");
    if (nbt.method_10545("current_crafting")) {
      currentCrafting = class_1799.method_57360(
        registryLookup, nbt.method_10562("current_crafting")
      ).orElse(class_1799.field_8037);
    } else {
      currentCrafting = class_1799.field_8037;
    }
    if (nbt.method_10545("result")) {
      class_1799 loaded = class_1799.method_57360(
        registryLookup, nbt.method_10562("result")
      ).orElse(class_1799.field_8037);
      result.method_5447(0, loaded);
    } else {
      result.method_5447(0, class_1799.field_8037);
    }
    if (nbt.method_10545("input")) {
      input.method_5447(0, class_1799.method_57360(
        registryLookup, nbt.method_10562("input")
      ).orElse(class_1799.field_8037));
    } else {
      input.method_5447(0, class_1799.field_8037);
    }
  }

  @Override
  protected void method_11007(class_2487 nbt, class_7225.class_7874 registryLookup) {
    super.method_11007(nbt, registryLookup);
    saveNBTCustom(nbt, registryLookup);
  }

  @Override
  public class_2487 method_16887(class_7225.class_7874 registryLookup) {
    // Writes the same fields as method_11007 so both NBT forms carry the full state.
    class_2487 nbt = super.method_16887(registryLookup);
    saveNBTCustom(nbt, registryLookup);
    return nbt;
  }

  /**
   * An empty stack removes its key instead of writing it, so a reused compound carries no stale
   * stack and the loader reads the slot as empty.
   */
  private void saveNBTCustom(class_2487 nbt, class_7225.class_7874 registryLookup) {
    nbt.method_10569("color_red", colorRed);
    nbt.method_10569("color_green", colorGreen);
    nbt.method_10569("color_blue", colorBlue);
    nbt.method_10569("raw_material", rawMaterial);
    nbt.method_10569("craft", craft);
    nbt.method_10569("crafting_timer", craftingTimer);
    // Salvează currentCrafting doar dacă nu este EMPTY
    if (!currentCrafting.method_7960()) {
      nbt.method_10566("current_crafting", currentCrafting.method_57375(registryLookup));
    } else {
      nbt.method_10551("current_crafting");
    }
    // Salvează result doar dacă nu este gol
    if (!result.method_5438(0).method_7960()) {
      nbt.method_10566("result", result.method_5438(0).method_57375(registryLookup));
    } else {
      nbt.method_10551("result");
    }
    if (!input.method_5438(0).method_7960()) {
      nbt.method_10566("input", input.method_5438(0).method_57375(registryLookup));
    } else {
      nbt.method_10551("input");
    }
  }

  public int getColorRed() {
    return colorRed;
  }

  public int getColorGreen() {
    return colorGreen;
  }

  public int getColorBlue() {
    return colorBlue;
  }

  public int getRawMaterial() {
    return rawMaterial;
  }

  public class_1277 getInput() {
    return input;
  }

  public class_1277 getResult() {
    return result;
  }

  public void setResult(class_1799 result) {
    this.result.method_5447(0, result);
  }

  public int getCraft() {
    return craft;
  }

  public void setCraft(int craft) {
    this.craft = craft;
  }

  public int getCraftingTimer() {
    return craftingTimer;
  }

  /**
   * Setează itemul care va fi craftat
   */
  public void setPendingCrafting(class_1799 pendingItem) {
    // null is stored as field_8037 so the identity checks in tick still hold.
    this.pendingCrafting = pendingItem != null ? pendingItem : class_1799.field_8037;
  }
}
