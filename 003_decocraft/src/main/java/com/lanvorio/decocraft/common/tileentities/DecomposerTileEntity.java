package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.mods.Mods;

import java.util.Map;

import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1265;
import net.minecraft.class_1277;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_6862;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Machine with three one-slot inventories (input, result, fuel). While craft is 1 and fuel
 * remains, it turns input into BIO_MATERIAL.
 */
public class DecomposerTileEntity extends class_2586 implements class_1265 {
    /**
     * Ticks per produced batch, compared against the integer craftingTimer.
     */
    public static final float CRAFTING_TIME = 40.0F;
    public static final class_1799 DIRT = new class_1799(class_1802.field_8831);
    public static final class_1799 COBBLESTONE = new class_1799(class_1802.field_20412);
    public static final class_1799 BIO_MATERIAL = new class_1799(ModuleItems.RAW_MATERIAL);
    /**
     * Fuel cap. Fuel is accepted only if the new total stays at or below this.
     */
    public static final float FUEL_MAX = 16000.0F;

    private final class_1277 input;
    private final class_1277 result;
    private final class_1277 fuel;
    private int currentFuel;
    private long fuelTimer;
    private int craft;
    private int craftingTimer;

    public DecomposerTileEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
        this.input = new class_1277(1);
        this.result = new class_1277(1);
        this.fuel = new class_1277(1);
        this.currentFuel = 0;
        this.fuelTimer = 0L;
        this.craft = 0;
        this.craftingTimer = 0;
        
        // Registers as listener on all three inventories, so any slot change reaches method_5453
        // and marks this entity dirty.
        this.input.method_5489(this);
        this.result.method_5489(this);
        this.fuel.method_5489(this);
    }
    
    @Override
    public void method_5453(class_1263 sender) {
        this.method_5431();
    }
    
    public DecomposerTileEntity(class_2338 pos, class_2680 state) {
        this(ModuleTileEntities.DECOMPOSER, pos, state);
    }

    @Override
    public void method_5431() {
        super.method_5431();
        // Server only. The same state is passed as both old and new, so the block is unchanged and
        // only an update is sent.
        if (this.field_11863 != null && !this.field_11863.method_8608()) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    public static void tick(class_1937 world, class_2338 pos, class_2680 state, DecomposerTileEntity blockEntity) {
        DecomposerTileEntity be = blockEntity;
        
        be.fuelTimer += 1L;
        // fuelTimer resets only when fuel is taken, so at most one fuel item is consumed every 11
        // ticks.
        if (!be.fuel.method_5442() && be.fuelTimer > 10L) {
            if (be.currentFuel < FUEL_MAX) {
                class_1799 fuelStack = be.fuel.method_5438(0);
                
                // Fuel value of the item in the fuel slot
                int burnTime = 0;
                
                if (fuelStack.method_7909() == class_1802.field_8713 || fuelStack.method_7909() == class_1802.field_8665) {
                    burnTime = 1600;
                } else if (fuelStack.method_7909() == class_1802.field_8894) {
                    burnTime = 2400;
                } else if (fuelStack.method_7909() == class_1802.field_8187) { // Lava bucket
                    burnTime = 20000;
                } else if (fuelStack.method_7909() == class_1802.field_20412) { // Cobblestone
                    burnTime = 1600;
                } else if (fuelStack.method_31573(class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "logs")))) {
                    burnTime = 300;
                } else if (fuelStack.method_31573(class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "planks")))) {
                    burnTime = 300;
                } else if (fuelStack.method_7909() == class_1802.field_8317 ||
                           fuelStack.method_7909() == class_1802.field_8309 ||
                           fuelStack.method_7909() == class_1802.field_46250 ||
                           fuelStack.method_7909() == class_1802.field_46249 ||
                           fuelStack.method_7909() == class_1802.field_8567 ||
                           fuelStack.method_7909() == class_1802.field_8179 ||
                           fuelStack.method_7909() == class_1802.field_8116 ||
                           fuelStack.method_7909() == class_1802.field_17532 ||
                           fuelStack.method_7909() == class_1802.field_16998 ||
                           fuelStack.method_7909() == class_1802.field_28659) {
                    burnTime = 100;
                }
                
                // Fuel that would pass the cap is refused. Coal (1600) is taken at 14400 stored,
                // giving 16000, but refused at 14401.
                if (burnTime > 0 && be.currentFuel + burnTime <= FUEL_MAX) {
                    // An item with a recipe remainder is replaced by that remainder in the slot;
                    // otherwise one item is removed from the stack.
                    class_1799 container = fuelStack.getRecipeRemainder();
                    if (!container.method_7960()) {
                        be.fuel.method_5447(0, container);
                    } else {
                        be.fuel.method_5434(0, 1);
                    }
                    
                    be.fuelTimer = 0L;
                    be.currentFuel += burnTime;
                    be.method_5431();
                }
            }
        }
        
        // Crafting requires craft set to 1, room in result for one BIO_MATERIAL, and a filled
        // input. Otherwise the timer and craft are both reset.
        if (be.craft == 1 && canAddItem(be.result, BIO_MATERIAL) && be.input.method_5438(0) != class_1799.field_8037) {
            // Any DecoBlockItem is accepted. Other items must match an ingredient entry and hold
            // at least its required count.
            boolean found = be.input.method_5438(0).method_7909() instanceof DecoBlockItem;
            if (!found) {
                for (Map.Entry<String, Integer> entry : Mods.DECOMPOSER_INGREDIENTS.entrySet()) {
                    class_1799 inputStack = be.input.method_5438(0);
                    if (entry.getKey().startsWith("#")) {
                        // Handle tags
                        class_6862<class_1792> tag = class_6862.method_40092(class_7924.field_41197, class_2960.method_60654(entry.getKey().substring(1)));
                        if (inputStack.method_31573(tag) && inputStack.method_7947() >= entry.getValue()) {
                            found = true;
                            break;
                        }
                    } else {
                        // Handle direct items
                        class_1792 targetItem = class_7923.field_41178.method_10223(class_2960.method_60654(entry.getKey()));
                        if (inputStack.method_7909() == targetItem && inputStack.method_7947() >= entry.getValue()) {
                            found = true;
                            break;
                        }
                    }
                }
            }

            if (!found) {
                // Returning here leaves craft and craftingTimer as they are, so work resumes once
                // the input becomes valid.
                return;
            }
            
            if (be.input.method_5438(0).method_7909() instanceof DecoBlockItem) {
                DecoBlockItem decoBlockItem = (DecoBlockItem) be.input.method_5438(0).method_7909();
                
                // A DecoBlockItem yields getMaterial() units at once, so wait until they fit.
                // Example: material 8 onto 60 with a max of 64 gives 68, so it waits.
                if (decoBlockItem.getMaterial() + be.result.method_5438(0).method_7947() > BIO_MATERIAL.method_7914()) {
                    return;
                }
            }
            
            // With no fuel the timer does not advance, but craft stays set.
            if (be.currentFuel > 0) {
                be.craftingTimer++;
                if (be.craftingTimer >= CRAFTING_TIME) {
                    be.craftingTimer = 0;
                    if (!(be.input.method_5438(0).method_7909() instanceof DecoBlockItem)) {
                        // Find matching ingredient
                        for (Map.Entry<String, Integer> entry : Mods.DECOMPOSER_INGREDIENTS.entrySet()) {
                            class_1799 inputStack = be.input.method_5438(0);
                            boolean matches = false;
                            
                            if (entry.getKey().startsWith("#")) {
                                // Handle tags
                                class_6862<class_1792> tag = class_6862.method_40092(class_7924.field_41197, class_2960.method_60654(entry.getKey().substring(1)));
                                matches = inputStack.method_31573(tag);
                            } else {
                                // Handle direct items
                                class_1792 targetItem = class_7923.field_41178.method_10223(class_2960.method_60654(entry.getKey()));
                                matches = inputStack.method_7909() == targetItem;
                            }
                            
                            if (matches) {
                                be.input.method_5434(0, entry.getValue());
                                addItem(be.result, BIO_MATERIAL.method_7972());
                                break;
                            }
                        }
                    } else {
                        // One DecoBlockItem becomes getMaterial() BIO_MATERIAL.
                        class_1799 stack = BIO_MATERIAL.method_7972();
                        stack.method_7939(((DecoBlockItem)be.input.method_5438(0).method_7909()).getMaterial());
                        be.input.method_5434(0, 1);
                        addItem(be.result, stack);
                    }
                }
                // 10 fuel per active tick, clamped at 0. A full 16000 lasts 1600 ticks, which is
                // 40 crafting cycles.
                be.currentFuel -= 10;
                be.currentFuel = class_3532.method_15340(be.currentFuel, 0, Integer.MAX_VALUE);
                be.method_5431();
            }
        } else {
            be.craftingTimer = 0;
            be.craft = 0;
        }
    }

    @Override
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registryLookup) {
        super.method_11014(nbt, registryLookup);

        this.craft = nbt.method_10550("craft");
        this.craftingTimer = nbt.method_10550("crafting_timer");
        this.currentFuel = nbt.method_10550("current_fuel");

        // Each slot is stored as a one-element list under its own key. A missing key leaves that
        // slot as it is.
        class_2371<class_1799> inputList = class_2371.method_10213(1, class_1799.field_8037);
        if (nbt.method_10545("input")) {
            class_1262.method_5429(nbt.method_10562("input"), inputList, registryLookup);
            this.input.method_5447(0, inputList.get(0));
        }

        class_2371<class_1799> resultList = class_2371.method_10213(1, class_1799.field_8037);
        if (nbt.method_10545("result")) {
            class_1262.method_5429(nbt.method_10562("result"), resultList, registryLookup);
            this.result.method_5447(0, resultList.get(0));
        }

        class_2371<class_1799> fuelList = class_2371.method_10213(1, class_1799.field_8037);
        if (nbt.method_10545("fuel")) {
            class_1262.method_5429(nbt.method_10562("fuel"), fuelList, registryLookup);
            this.fuel.method_5447(0, fuelList.get(0));
        }
    }
    
    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registryLookup) {
        super.method_11007(nbt, registryLookup);

        saveNBTCustom(nbt, registryLookup);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registryLookup) {
        // The update tag reuses saveNBTCustom, so clients receive slot contents, fuel and
        // progress.
        class_2487 nbt = super.method_16887(registryLookup);

        saveNBTCustom(nbt, registryLookup);

        return nbt;
    }

    private void saveNBTCustom(class_2487 nbt, class_7225.class_7874 registryLookup) {
        nbt.method_10569("craft", this.craft);
        nbt.method_10569("crafting_timer", this.craftingTimer);
        nbt.method_10569("current_fuel", this.currentFuel);

        class_2371<class_1799> inputList = class_2371.method_10213(1, class_1799.field_8037);
        inputList.set(0, this.input.method_5438(0));
        class_2487 inputNbt = new class_2487();
        class_1262.method_5426(inputNbt, inputList, registryLookup);
        nbt.method_10566("input", inputNbt);

        class_2371<class_1799> resultList = class_2371.method_10213(1, class_1799.field_8037);
        resultList.set(0, this.result.method_5438(0));
        class_2487 resultNbt = new class_2487();
        class_1262.method_5426(resultNbt, resultList, registryLookup);
        nbt.method_10566("result", resultNbt);

        class_2371<class_1799> fuelList = class_2371.method_10213(1, class_1799.field_8037);
        fuelList.set(0, this.fuel.method_5438(0));
        class_2487 fuelNbt = new class_2487();
        class_1262.method_5426(fuelNbt, fuelList, registryLookup);
        nbt.method_10566("fuel", fuelNbt);
    }
    
    public class_1277 getInput() {
        return this.input;
    }

    public class_1277 getResult() {
        return this.result;
    }

    public class_1277 getFuel() {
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
    
    public int getCurrentFuel() {
        return this.currentFuel;
    }

    private static boolean canAddItem(class_1277 inventory, class_1799 stack) {
        class_1799 existing = inventory.method_5438(0);
        if (existing.method_7960()) return true;
        // A non-empty slot accepts only a stack that method_31577 matches, and only if the
        // combined count stays within the max stack size.
        return class_1799.method_31577(existing, stack) && existing.method_7947() + stack.method_7947() <= existing.method_7914();
    }

    /**
     * Callers check canAddItem first. A stack that does not match the existing one adds nothing.
     */
    private static void addItem(class_1277 inventory, class_1799 stack) {
        class_1799 existing = inventory.method_5438(0);
        if (existing.method_7960()) {
            inventory.method_5447(0, stack);
        } else if (class_1799.method_31577(existing, stack)) {
            existing.method_7933(stack.method_7947());
        }
    }
}
