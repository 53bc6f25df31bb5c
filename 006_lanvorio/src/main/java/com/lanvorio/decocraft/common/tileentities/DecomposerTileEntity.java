/*
 * Burns fuel to break items down into RAW_MATERIAL. Each tick it may load one fuel item into
 * currentFuel. While craft is 1, it checks the input against DecoBlockItem or
 * Mods.DECOMPOSER_INGREDIENTS and advances a CRAFTING_TIME timer when fuel is present. On
 * completion it removes input and adds raw material to the result slot. There is no side check, so
 * everything runs on every func_73660_a call.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.mods.Mods;

import java.util.Map;

import net.minecraft.block.BlockState;
import net.minecraft.inventory.Inventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tags.ItemTags;
import net.minecraft.tileentity.ITickableTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.registries.ForgeRegistries;

public class DecomposerTileEntity extends TileEntity implements ITickableTileEntity {
    /**
     * Ticks of fueled progress needed for one conversion.
     */
    public static final float CRAFTING_TIME = 40f;

    public static final ItemStack DIRT = new ItemStack(Items.field_221582_j);
    public static final ItemStack COBBLESTONE = new ItemStack(Items.field_221585_m);
    /**
     * Template stack for the output. It is used in the result check, added directly for
     * ingredients, and copied for deco item yields.
     */
    public static final ItemStack RAW_MATERIAL = new ItemStack(ModuleItems.RAW_MATERIAL.get());

    /**
     * Tank limit checked when loading fuel. currentFuel can still exceed it when an item is loaded
     * into an empty tank.
     */
    public static final float FUEL_MAX = 16000;

    private final Inventory input = new Inventory(1);
    private final Inventory result = new Inventory(1);
    private final Inventory fuel = new Inventory(1);

    private int currentFuel = 0;
    /**
     * Counts ticks since the last fuel intake. It is not persisted.
     */
    private long fuelTimer = 0;

    private int craft = 0;
    private int craftingTimer = 0;

    public DecomposerTileEntity() {
        super(ModuleTileEntities.DECOMPOSER_TE.get());
    }

    @Override
    public void func_73660_a() {
        this.fuelTimer++;

        // Insert fuel
        if (!this.fuel.func_191420_l() && this.fuelTimer > 10) {
            // Reached only when the fuel slot holds something and more than 10 ticks have passed
            // since the last intake.
            int burnTime = 0;

            if("".equals("")) {
                burnTime = ForgeHooks.getBurnTime(this.fuel.func_70301_a(0), null);
            } else {
                if (this.fuel.func_70301_a(0).func_77969_a(((Item) ForgeRegistries.ITEMS.getValue(new ResourceLocation("")))
                        .func_190903_i())) {
                    burnTime = 1600;
                } else {
                    return;
                }
            }

            // Accepts fuel if it fits under FUEL_MAX or the tank is empty. For example, at 15000
            // an item burning 1600 would reach 16600 and must wait, but at 0 any burn time is
            // taken.
            if (this.currentFuel + burnTime <= FUEL_MAX || this.currentFuel == 0) {
                // Items with a container item, such as a lava bucket, are swapped for that
                // container instead of shrinking the stack.
                if (this.fuel.func_70301_a(0).hasContainerItem()) {
                    ItemStack container = this.fuel.func_70301_a(0).getContainerItem();
                    this.fuel.func_70299_a(0, container);
                } else {
                    this.fuel.func_70298_a(0, 1);
                }

                this.fuelTimer = 0;
                this.currentFuel += burnTime;
                this.func_70296_d();
            }
        }

        // Crafting process
        if (this.craft == 1 && this.result.func_233541_b_(RAW_MATERIAL) &&
                this.input.func_70301_a(0) != ItemStack.field_190927_a) {
            boolean found = false;
            if(this.input.func_70301_a(0).func_77973_b() instanceof DecoBlockItem) {
                found = true;
            }

            if(!found) {
                for (Map.Entry<String, Integer> entry: Mods.DECOMPOSER_INGREDIENTS.entrySet()) {
                    {
                        // Each key is tried as an item id and as an item tag name. An unknown id
                        // falls back to Items.field_190931_a, and an IllegalStateException skips
                        // to the next entry.
                        Item item = (Item) ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.getKey()));

                        if (item == null) {
                            item = Items.field_190931_a;
                        }

                        try {
                            if (this.input.func_70301_a(0).func_77969_a(item.func_190903_i()) ||
                                    this.input.func_70301_a(0).func_77973_b().func_206844_a(ItemTags.func_199901_a(entry.getKey()))) {
                                // For example, an entry requiring 4 rejects an input of 3 and the
                                // search continues.
                                if (this.input.func_70301_a(0).func_190916_E() >= entry.getValue()) {
                                    found = true;
                                    break;
                                }
                            }
                        } catch (IllegalStateException e) {
                            continue;
                        }
                    }
                }
            }

            // Returning here skips both the fuel drain and the reset below, so craft stays 1 and
            // the timer keeps its value.
            if (!found) {
                return;
            }

            if(this.input.func_70301_a(0).func_77973_b() instanceof DecoBlockItem) {
                // A deco item is held back if its yield would push the result past RAW_MATERIAL's
                // max stack size. For example, a yield of 10 with 60 already present fails against
                // a limit of 64.
                if(((DecoBlockItem)this.input.func_70301_a(0).func_77973_b()).getMaterial() + this.result.func_70301_a(0)
                        .func_190916_E() > RAW_MATERIAL.func_77976_d()) {
                    return;
                }
            }

            // Without fuel the timer is frozen but not reset.
            if (this.currentFuel > 0) {
                this.craftingTimer++;

                if (this.craftingTimer >= CRAFTING_TIME) {
                    this.craftingTimer = 0;

                    // For an ingredient, the first matching entry removes its required count and
                    // adds one RAW_MATERIAL. For a deco item, one item is removed and getMaterial
                    // raw materials are added.
                    if (!(this.input.func_70301_a(0).func_77973_b() instanceof DecoBlockItem)) {
                        for (Map.Entry<String, Integer> entry: Mods.DECOMPOSER_INGREDIENTS.entrySet()) {
                            Item item = (Item)ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.getKey()));

                            if (item == null) {
                                item = Items.field_190931_a;
                            }

                            try {
                                if (this.input.func_70301_a(0).func_77969_a(item.func_190903_i()) ||
                                        this.input.func_70301_a(0).func_77973_b().func_206844_a(ItemTags.func_199901_a(entry.getKey()))) {
                                    this.input.func_70298_a(0, entry.getValue());
                                    this.result.func_174894_a(RAW_MATERIAL);
                                    break;
                                }
                            } catch (IllegalStateException e) {
                                continue;
                            }
                        }
                    } else {
                        ItemStack stack = RAW_MATERIAL.func_77946_l();
                        stack.func_190920_e(((DecoBlockItem)this.input.func_70301_a(0).func_77973_b()).getMaterial());
                        this.input.func_70298_a(0, 1);
                        this.result.func_174894_a(stack);
                    }
                }
            }

            // Fuel drains on every tick that gets this far and is clamped at 0. A full 16000 tank
            // therefore covers 1600 ticks, which is 40 conversions.
            this.currentFuel -= 10;
            this.currentFuel = MathHelper.func_76125_a(this.currentFuel, 0, Integer.MAX_VALUE);
            this.func_70296_d();
        } else {
            // Reached when craft is not 1, the result check fails, or the input is the empty
            // constant reference.
            this.craftingTimer = 0;
            this.craft = 0;
        }
    }

    /**
     * Restores the keys saveNBTCustom writes. fuelTimer is not among them.
     */
    @Override
    public void func_230337_a_(BlockState blockState, CompoundNBT data) {
        super.func_230337_a_(blockState, data);
        this.craft = data.func_74762_e("craft");
        this.craftingTimer = data.func_74762_e("crafting_timer");
        this.currentFuel = data.func_74762_e("current_fuel");
        this.result.func_70299_a(0, ItemStack.func_199557_a(data.func_74775_l("result")));
        this.input.func_70299_a(0, ItemStack.func_199557_a(data.func_74775_l("input")));
        this.fuel.func_70299_a(0, ItemStack.func_199557_a(data.func_74775_l("fuel")));
    }

    @Override
    public CompoundNBT func_189515_b(CompoundNBT data) {
        saveNBTCustom(data);
        return super.func_189515_b(data);
    }

    @Override
    public CompoundNBT func_189517_E_() {
        CompoundNBT data = super.func_189517_E_();
        saveNBTCustom(data);
        return data;
    }

    /**
     * Each stack goes into its own nested compound under result, input and fuel, which the load
     * method reads back with func_74775_l.
     */
    private void saveNBTCustom(CompoundNBT data) {
        data.func_74768_a("craft", this.craft);
        data.func_74768_a("crafting_timer", this.craftingTimer);
        data.func_74768_a("current_fuel", this.currentFuel);
        CompoundNBT resultNBT = new CompoundNBT();
        this.result.func_70301_a(0).func_77955_b(resultNBT);
        CompoundNBT inputNBT = new CompoundNBT();
        this.input.func_70301_a(0).func_77955_b(inputNBT);
        CompoundNBT fuelNBT = new CompoundNBT();
        this.fuel.func_70301_a(0).func_77955_b(fuelNBT);
        data.func_218657_a("result", resultNBT);
        data.func_218657_a("input", inputNBT);
        data.func_218657_a("fuel",  fuelNBT);
    }

    public Inventory getInput() {
        return this.input;
    }

    public Inventory getResult() {
        return this.result;
    }

    public Inventory getFuel() {
        return this.fuel;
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

    public int getCurrentFuel() {return this.currentFuel;}
}
