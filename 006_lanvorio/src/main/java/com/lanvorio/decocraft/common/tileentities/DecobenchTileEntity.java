/*
 * Runs a crafting station only when func_201670_d() is false. Every 10 ticks it pulls one dye or
 * raw material item from the input slot into the color and material tallies. While craft is 1, it
 * spends CRAFTING_TIME ticks turning those tallies into the selected DecoBlockItem stack in the
 * result slot. The selection arrives through setPendingCrafting and the start flag through
 * setCraft. Any tick on which a requirement fails cancels the craft and clears craft, so it must
 * be set again.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.items.DecoBlockItem;

import net.minecraft.block.BlockState;
import net.minecraft.inventory.Inventory;
import net.minecraft.item.DyeItem;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tileentity.ITickableTileEntity;
import net.minecraft.tileentity.TileEntity;

public class DecobenchTileEntity extends TileEntity implements ITickableTileEntity {

    /**
     * This cap is checked after a dye's components are added. A dye is refused whole if any
     * channel would pass 256; it is never added partially.
     */
    public static final float COLORS_MAX = 256;
    /**
     * Upper bound on rawMaterial. Each accepted raw material item adds exactly 1.
     */
    public static final float RAW_MATERIAL_MAX = 128;
    /**
     * Number of consecutive ticks a craft must keep meeting its requirements before the result is
     * produced.
     */
    public static final float CRAFTING_TIME = 40;

    /**
     * Gives the red, green and blue amounts one dye item adds; for example, orange adds 6, 3 and
     * 1. Black has all zeros.
     */
    private enum Color {
        WHITE(0, "white", 4,4,4),
        GRAY(7, "gray", 2,2,2),
        LIGHT_GRAY(8, "light_gray", 1,1,1),
        BLACK(15, "black", 0,0,0),
        ORANGE(1, "orange", 6,3,1),
        MAGENTA(2, "magenta", 6,0,6),
        LIGHT_BLUE(3, "light_blue", 1,3,6),
        YELLOW(4, "yellow", 6,6,0),
        LIME(5, "lime", 1,6,0),
        PINK(6, "pink", 6,1,3),
        CYAN(9, "cyan", 0,6,6),
        PURPLE(10, "purple", 3,0,3),
        BROWN(12, "brown", 1,1,0),
        BLUE(11, "blue", 0,0,12),
        GREEN(13, "green", 0,12,0),
        RED(14, "red", 12,0,0);

        private final int id;
        private final String name;
        private final int red;
        private final int green;
        private final int blue;

        Color(int id, String name, int r, int g, int b) {
            this.id = id;
            this.name = name;
            this.red = r;
            this.green = g;
            this.blue = b;
        }

        /**
         * Searches the constants by name and returns fallback when none matches. The tick passes
         * BLACK as fallback, so an unknown name and black dye are both refused.
         */
        public static Color byName(String name, Color fallback) {
            for(Color color : values()) {
                if (color.name.equals(name)) {
                    return color;
                }
            }
            return fallback;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public int getRed() {
            return this.red;
        }

        public int getGreen() {
            return this.green;
        }

        public int getBlue() {
            return this.blue;
        }
    }

    /**
     * Single-slot inventories exposed through getInput and getResult. Only slot 0 is read or
     * written here.
     */
    private final Inventory result = new Inventory(1);
    private final Inventory input = new Inventory(1);

    /**
     * Holds the chosen stack. It stays set after a craft finishes, so setting craft to 1 again
     * repeats the same item.
     */
    private ItemStack pendingCrafting = ItemStack.field_190927_a;
    /**
     * Holds the stack in progress, where ItemStack.field_190927_a means none. It is compared by
     * reference, so only that exact instance counts as empty.
     */
    private ItemStack currentCrafting = ItemStack.field_190927_a;

    private int colorRed = 0;
    private int colorGreen = 0;
    private int colorBlue = 0;
    private int rawMaterial = 0;

    private int timer = 0;

    private int craft = 0;
    private int craftingTimer = 0;
    public DecobenchTileEntity() {
        super(ModuleTileEntities.DECOBENCH_TE.get());
    }

    @Override
    public void func_73660_a() {
        if (!field_145850_b.func_201670_d()) {
            this.timer++;

            // Intake runs once per 10 ticks, so a stack of 16 dye takes 160 ticks to absorb.
            if (this.timer % 10 == 0) {
                this.timer = 0;

                // Insert inputs

                ItemStack inputStack = this.input.func_70301_a(0);

                if (inputStack.func_77973_b() instanceof DyeItem) {
                    Color color = Color.byName(((DyeItem)inputStack.func_77973_b()).func_195962_g().func_176762_d(), Color.BLACK);
                    if (color != Color.BLACK) {
                        // All three channels must fit. For example, with colorRed at 252, an
                        // orange dye (red 6) gives 258, so the dye stays in the slot.
                        if (this.colorRed + color.red <= COLORS_MAX &&
                                this.colorGreen + color.green <= COLORS_MAX &&
                                this.colorBlue + color.blue <= COLORS_MAX) {
                            inputStack.func_190920_e(inputStack.func_190916_E() - 1);
                            this.input.func_70299_a(0, inputStack);

                            this.colorRed += color.red;
                            this.colorGreen += color.green;
                            this.colorBlue += color.blue;
                            this.func_70296_d();
                        }
                    }
                } else if (inputStack.func_77973_b() == ModuleItems.RAW_MATERIAL.get()) {
                    // Raw material goes in one item at a time. At 128, further items wait in the
                    // slot.
                    if (this.rawMaterial + 1 <= RAW_MATERIAL_MAX) {
                        inputStack.func_190920_e(inputStack.func_190916_E() - 1);
                        this.input.func_70299_a(0, inputStack);

                        this.rawMaterial += 1;
                        this.func_70296_d();
                    }
                }
            }


            // The pending selection is loaded only when nothing is in progress, so changing the
            // selection mid-craft leaves the current craft as it is.
            if (this.currentCrafting == ItemStack.field_190927_a && this.pendingCrafting != ItemStack.field_190927_a) {
                this.currentCrafting = this.pendingCrafting;
            }

            // Crafting process
            if (this.craft == 1 && this.currentCrafting != ItemStack.field_190927_a &&
                    this.currentCrafting.func_77973_b() instanceof DecoBlockItem &&
                    this.result.func_233541_b_(this.currentCrafting) &&
                    ((DecoBlockItem)this.currentCrafting.func_77973_b()).getRed() <= this.getColorRed() &&
                    ((DecoBlockItem)this.currentCrafting.func_77973_b()).getGreen() <= this.getColorGreen() &&
                    ((DecoBlockItem)this.currentCrafting.func_77973_b()).getBlue() <= this.getColorBlue() &&
                    ((DecoBlockItem)this.currentCrafting.func_77973_b()).getMaterial() <= this.getRawMaterial() &&
                    ((DecoBlockItem)this.currentCrafting.func_77973_b()).getRed() >= 0 &&
                    ((DecoBlockItem)this.currentCrafting.func_77973_b()).getGreen() >= 0 &&
                    ((DecoBlockItem)this.currentCrafting.func_77973_b()).getBlue() >= 0) {

                // Progress advances one per tick only while all of these hold: craft is 1;
                // func_233541_b_ of the result is true; the stored colors and raw material cover
                // the item's getRed, getGreen, getBlue and getMaterial; and none of the colors is
                // negative.
                this.craftingTimer++;

                // Costs are paid only on completion. For example, an item needing red 10 and
                // material 2, with colorRed 12 and rawMaterial 5, leaves 2 and 3 after tick 40.
                if (this.craftingTimer >= CRAFTING_TIME) {
                    this.colorRed -= ((DecoBlockItem)this.currentCrafting.func_77973_b()).getRed();
                    this.colorGreen -= ((DecoBlockItem)this.currentCrafting.func_77973_b()).getGreen();
                    this.colorBlue -= ((DecoBlockItem)this.currentCrafting.func_77973_b()).getBlue();
                    this.rawMaterial -= ((DecoBlockItem)this.currentCrafting.func_77973_b()).getMaterial();

                    this.craftingTimer = 0;
                    this.craft = 0;

                    // Clearing currentCrafting here makes the next craft reload from
                    // pendingCrafting.
                    this.result.func_174894_a(this.currentCrafting.func_77946_l());
                    this.currentCrafting = ItemStack.field_190927_a;
                    this.func_70296_d();
                }
            } else {
                // A failed requirement cancels outright: progress drops to 0 and craft is cleared.
                // Spent ticks are lost and nothing is consumed.
                this.currentCrafting = ItemStack.field_190927_a;
                this.craftingTimer = 0;
                this.craft = 0;
            }
        }
    }

    /**
     * Reads back the keys saveNBTCustom writes. pendingCrafting and timer are not among them,
     * while an in-progress craft resumes from the restored currentCrafting.
     */
    @Override
    public void func_230337_a_(BlockState blockState, CompoundNBT data) {
        super.func_230337_a_(blockState, data);
        this.colorRed = data.func_74762_e("color_red");
        this.colorGreen = data.func_74762_e("color_green");
        this.colorBlue = data.func_74762_e("color_blue");
        this.rawMaterial = data.func_74762_e("raw_material");
        this.craft = data.func_74762_e("craft");
        this.craftingTimer = data.func_74762_e("crafting_timer");
        this.currentCrafting = ItemStack.func_199557_a(data.func_74775_l("current_crafting"));
        this.result.func_70299_a(0, ItemStack.func_199557_a(data.func_74775_l("result")));
        this.input.func_70299_a(0, ItemStack.func_199557_a(data.func_74775_l("input")));
    }

    @Override
    public CompoundNBT func_189515_b(CompoundNBT data) {
        saveNBTCustom(data);
        return super.func_189515_b(data);
    }

    /**
     * Appends the same custom keys as the other save path, so both tags carry identical bench
     * state.
     */
    @Override
    public CompoundNBT func_189517_E_() {
        CompoundNBT data = super.func_189517_E_();
        saveNBTCustom(data);
        return data;
    }

    private void saveNBTCustom(CompoundNBT data) {
        data.func_74768_a("color_red", this.colorRed);
        data.func_74768_a("color_green", this.colorGreen);
        data.func_74768_a("color_blue", this.colorBlue);
        data.func_74768_a("raw_material", this.rawMaterial);
        data.func_74768_a("craft", this.craft);
        data.func_74768_a("crafting_timer", this.craftingTimer);

        // Each stack gets its own nested compound, matching the func_74775_l lookups in the load
        // method.
        CompoundNBT currentCraftingNBT = new CompoundNBT();
        this.currentCrafting.func_77955_b(currentCraftingNBT);
        CompoundNBT resultNBT = new CompoundNBT();
        this.result.func_70301_a(0).func_77955_b(resultNBT);
        CompoundNBT inputNBT = new CompoundNBT();
        this.input.func_70301_a(0).func_77955_b(inputNBT);
        data.func_218657_a("current_crafting", currentCraftingNBT);
        data.func_218657_a("result", resultNBT);
        data.func_218657_a("input", inputNBT);
    }

    public int getColorRed() {
        return this.colorRed;
    }

    public int getColorGreen() {
        return this.colorGreen;
    }

    public int getColorBlue() {
        return this.colorBlue;
    }

    public int getRawMaterial() {
        return this.rawMaterial;
    }

    public Inventory getInput() {
        return this.input;
    }

    public Inventory getResult() {
        return this.result;
    }

    /**
     * Overwrites slot 0 of the result, discarding whatever stack was there.
     */
    public void setResult(ItemStack result) {
        this.result.func_70299_a(0, result);
    }

    public int getCraft() {
        return this.craft;
    }

    public void setCraft(int craft) {
        this.craft = craft;
    }

    public int getCraftingTimer() {
        return this.craftingTimer;
    }

    /**
     * Null becomes ItemStack.field_190927_a so the reference checks in the tick treat it as no
     * selection.
     */
    public void setPendingCrafting(ItemStack pendingCrafting) {
        this.pendingCrafting = pendingCrafting == null ? ItemStack.field_190927_a : pendingCrafting;
    }
}
